/*
 * Downloads a uri over HTTP to a local path on one new thread per request and reports by
 * broadcast: DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or ERROR. A
 * CANCEL start sets the flag that the running download for that uri checks between reads, through
 * the shared running map. An existing file is kept and reported as DOWNLOADED with no request
 * unless overwrite is set, and a partly written file is deleted on cancel or error.
 */
package com.selribex.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This Service downloads FROM_URI over HTTP into TO_PATH, off the main thread, and tells how
 * it went by broadcast
 */
public class FileDownloader extends Service {

    /**
     * The running downloads by uri, each with the flag that cancels it
     */
    static final Map<String, AtomicBoolean> running = new ConcurrentHashMap<String, AtomicBoolean>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        final String from = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");

        if ("com.selribex.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Handled here on the main thread, so it reaches the running download at once
            AtomicBoolean cancelled = running.get(from);
            if (cancelled != null) {
                cancelled.set(true);
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final String to = intent.getStringExtra("com.selribex.music2018.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.selribex.music2018.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.selribex.music2018.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.selribex.music2018.extra.OVERWRITE", false);
        final List<String> unacceptable = intent.getStringArrayListExtra("com.selribex.music2018.extra.UNACCEPTABLE_MIME_TYPES");
        final AtomicBoolean cancelled = new AtomicBoolean();
        // A second download of the same uri replaces the first one's entry, so a later cancel
        // reaches only the newer download.
        running.put(from, cancelled);

        new Thread(() -> {
            download(from, to, accept, autoplay, overwrite, unacceptable, cancelled);
            // The two-argument remove drops the entry only if it still holds this download's flag,
            // so a newer download of the same uri stays cancellable.
            running.remove(from, cancelled);
            stopSelf(startId);
        }).start();

        return START_NOT_STICKY;
    }

    private void download(String from, String to, String accept, boolean autoplay, boolean overwrite,
                          List<String> unacceptable, AtomicBoolean cancelled) {

        File file = new File(to);
        Intent result = new Intent("com.selribex.music2018.FileDownloader.broadcast.DOWNLOADED");
        result.putExtra("com.selribex.music2018.extra.FROM_URI", from);
        result.putExtra("com.selribex.music2018.extra.TO_PATH", to);
        result.putExtra("com.selribex.music2018.extra.AUTOPLAY", autoplay);

        // With an existing file and no overwrite nothing is fetched, and the DOWNLOADED intent
        // built above is sent as it is.
        if (overwrite || !file.exists()) {
            boolean writing = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status outside 200 to 299, e.g. 404, is thrown as an IOException so the
                // download ends as ERROR.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Only the media type before any parameters is compared: "text/html;
                // charset=utf-8" becomes "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable Content-Type " + type);
                }

                Intent downloading = new Intent("com.selribex.music2018.FileDownloader.broadcast.DOWNLOADING");
                downloading.putExtra("com.selribex.music2018.extra.FROM_URI", from);
                downloading.putExtra("com.selribex.music2018.extra.TO_PATH", to);
                send(downloading);

                // Set just before FileOutputStream creates or empties the file, so an error before
                // this point leaves any existing file alone.
                writing = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel stops the copy at the next
                    // read; a read already waiting finishes and is written first.
                    for (int count; !cancelled.get() && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                // A cancelled copy leaves the loop normally, not by exception, so it is handled
                // here and CANCELLED replaces DOWNLOADED.
                if (cancelled.get()) {
                    file.delete();
                    result = new Intent("com.selribex.music2018.FileDownloader.broadcast.CANCELLED");
                    result.putExtra("com.selribex.music2018.extra.FROM_URI", from);
                }
            } catch (IOException e) {
                // No half file is kept
                if (writing) {
                    file.delete();
                }
                result = new Intent("com.selribex.music2018.FileDownloader.broadcast.ERROR");
                result.putExtra("com.selribex.music2018.extra.FROM_URI", from);
                // String.valueOf turns a null message into "null", so the extra is always present.
                result.putExtra("com.selribex.music2018.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        send(result);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
