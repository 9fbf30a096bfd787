/*
 * Runs after CacheFileReadTask's deletion, on the main thread as onPostExecute does, marking the
 * item not cached and READY, then broadcasting DELETED with its uri and path.
 */
package com.selribex.music2018;

/**
 * Marks an item deleted once CacheFileReadTask has removed its file
 */
public class CacheReadCallback {

    final AudioCacheService service;
    final String fileUri;
    final String path;

    public CacheReadCallback(AudioCacheService service, String fileUri, String path) {
        this.service = service;
        this.fileUri = fileUri;
        this.path = path;
    }

    void onDeleted() {
        service.setFlag(fileUri, false);
        service.setStatus(fileUri, CacheStatus.READY);
        service.broadcastDeleted(fileUri, path);
    }
}
