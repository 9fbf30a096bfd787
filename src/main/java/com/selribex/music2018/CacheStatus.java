package com.selribex.music2018;

/**
 * The states of a cached item. The service broadcasts them by name().
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
