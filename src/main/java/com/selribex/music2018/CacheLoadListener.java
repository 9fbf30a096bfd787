package com.selribex.music2018;

/**
 * The CacheStoreListener of a cache that the AudioCacheLoader brought in
 */
public class CacheLoadListener extends CacheStoreListener {

    public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
