package com.selribex.music2018;

/**
 * A store of cached audio items, each found by the uri it was downloaded from
 */
public interface CacheStore {

    CacheStatus getStatus(String fileUri);

    boolean hasItem(String fileUri);

    boolean isCached(String fileUri);

    CacheItem getItem(String fileUri);

    String getPath(String fileUri);

    String getCacheDirectory();

    String getFileName(String fileUri);

    String getTempPath(String fileUri);

    void setListener(CacheListener listener);

    void setFilePath(String from, String to);

    void setStatus(String id, CacheStatus state);

    void setProgress(String id, int percentComplete);

    void setFlag(String id, boolean flag);

    void setItem(String from, int percentComplete, CacheStatus state);
}
