/*
 * Writes an AudioCacheMap from the start intent to a private app file and broadcasts SAVED or
 * ERROR with the file name. The map is flattened to bytes before the thread starts, and only the
 * file write runs in the background.
 */
package com.selribex.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This Service writes the AudioCacheMap of AUDIO_CACHE to the app's private file FILENAME
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        final String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.selribex.music2018.extra.AUDIO_CACHE");

        // The map is parcelled here, on the main thread, where its owner changes it.
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        final byte[] data = parcel.marshall();
        parcel.recycle();

        new Thread(() -> {
            String result = "SAVED";
            // MODE_PRIVATE replaces any earlier content, so each save holds the whole cache rather
            // than adding to the last one.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException e) {
                result = "ERROR";
            }
            // The map itself is not sent back; only the file name tells the receiver which save
            // finished.
            Intent broadcast = new Intent("com.selribex.music2018.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.selribex.music2018.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            stopSelf(startId);
        }).start();

        return START_NOT_STICKY;
    }
}
