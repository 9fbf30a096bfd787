package com.selribex.music2018;

/**
 * One entry of the cache
 */
public class CacheItem {

    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /**
     * true once the file at path holds the whole download
     */
    boolean cached;

    /**
     * @return CacheItem a new item with no path, status NONE, progress 0 and not cached
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
