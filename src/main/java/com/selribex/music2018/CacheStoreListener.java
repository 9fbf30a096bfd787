package com.selribex.music2018;

/**
 * Broadcasts each status change of the service's cache and passes it on to the service's listener
 */
public class CacheStoreListener implements CacheListener {

    final AudioCacheService service;

    public CacheStoreListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fileUri, CacheStatus status) {
        service.broadcastStatusChange(fileUri, status);
        if (service.listener != null) {
            service.listener.onStatusChange(fileUri, status);
        }
    }
}
