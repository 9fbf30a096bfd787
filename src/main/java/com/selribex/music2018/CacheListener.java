package com.selribex.music2018;

/**
 * Told of every status change in a CacheStore
 */
public interface CacheListener {

    void onStatusChange(String fileUri, CacheStatus status);
}
