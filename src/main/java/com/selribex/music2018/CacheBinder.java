package com.selribex.music2018;

import android.os.Binder;

/**
 * The Binder that hands a bound client the AudioCacheService
 */
public class CacheBinder extends Binder {

    private final AudioCacheService service;

    public CacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
