/*
 * Keeps the download state of each audio item by its source uri and tells one optional listener
 * whenever a status is set. Readers return a fresh empty item for an unknown uri without storing
 * it, while every setter stores the entry first, so only writes grow the map. The map goes to the
 * saver and comes back from the loader as a flat Parcel of its entries; the listener is left out
 * and must be set again after reading.
 */
package com.selribex.music2018;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache: every item by the uri it was downloaded from. It travels to the AudioCacheSaver
 * and back from the AudioCacheLoader as a Parcelable; its listener never does.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A shared empty cache, which AudioCacheService replaces with a new map before use
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * HashMap order is not kept, so a written parcel lists entries in any order; reading rebuilds
     * the same contents.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * @return CacheItem the entry for the uri, made when the uri has none
     */
    private CacheItem item(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileUri, item);
        }
        return item;
    }

    private void statusChanged(String fileUri, CacheStatus state) {
        if (listener != null) {
            listener.onStatusChange(fileUri, state);
        }
    }

    @Override public CacheStatus getStatus(String fileUri) {
        return getItem(fileUri).status;
    }

    @Override public boolean hasItem(String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override public boolean isCached(String fileUri) {
        return getItem(fileUri).cached;
    }

    @Override public CacheItem getItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override public String getPath(String fileUri) {
        return getItem(fileUri).path;
    }

    /**
     * java.io.tmpdir is the app's cache folder on Android, and needs no Context
     */
    @Override public String getCacheDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    @Override public String getFileName(String fileUri) {
        return fileUri.substring(fileUri.lastIndexOf('/') + 1);
    }

    @Override public String getTempPath(String fileUri) {
        return new File(getCacheDirectory(), getFileName(fileUri)).getPath();
    }

    @Override public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override public void setFilePath(String from, String to) {
        item(from).path = to;
    }

    @Override public void setStatus(String id, CacheStatus state) {
        item(id).status = state;
        // Only status changes reach the listener; path, progress and flag updates are silent.
        statusChanged(id, state);
    }

    @Override public void setProgress(String id, int percentComplete) {
        item(id).progress = percentComplete;
    }

    @Override public void setFlag(String id, boolean flag) {
        item(id).cached = flag;
    }

    @Override public void setItem(String from, int percentComplete, CacheStatus state) {
        // Progress is stored first, so a listener told of the new status already sees the new
        // progress.
        setProgress(from, percentComplete);
        setStatus(from, state);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            // Status travels by name and is read back with valueOf, so renaming or removing a
            // CacheStatus constant makes earlier saved files fail to load.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The count written first bounds the loop, and each entry's fields are read in the
            // order writeToParcel wrote them.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
