/*
 * Reads a cache file from the app's private storage on a background thread, rebuilds an
 * AudioCacheMap from its Parcel bytes and broadcasts LOADED with the map and file name, or ERROR
 * with only the file name if any step throws.
 */
package com.selribex.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * This Service reads the app's private file FILENAME into an AudioCacheMap
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        final String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");

        new Thread(() -> {
            Intent broadcast = new Intent("com.selribex.music2018.AudioCacheLoader.broadcast.LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.selribex.music2018.extra.FILENAME", filename);
            try {
                // A file that was never saved gives a new empty cache.
                AudioCacheMap cache = new AudioCacheMap();
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    Parcel parcel = Parcel.obtain();
                    // unmarshall leaves the read position at the end of the data, so it is reset
                    // to 0 before createFromParcel reads the entries.
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                }
                broadcast.putExtra("com.selribex.music2018.extra.AUDIO_CACHE", cache);
            } catch (Exception e) {
                // Only the action changes, so the FILENAME extra still tells the receiver which
                // load failed.
                broadcast.setAction("com.selribex.music2018.AudioCacheLoader.broadcast.ERROR");
            }
            sendBroadcast(broadcast);
            // Each start stops only its own start id, so a load that finishes early does not end a
            // later one still running.
            stopSelf(startId);
        }).start();

        return START_NOT_STICKY;
    }
}
