package com.selribex.music2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then hands on to its CacheReadCallback
 */
public class CacheFileReadTask extends AsyncTask<String, Void, Void> {

    private final CacheReadCallback callback;

    public CacheFileReadTask(CacheReadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... paths) {
        for (String path : paths) {
            new File(path).delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onDeleted();
    }
}
