/*
 * Checks AudioCacheService end to end through the AudioCacheRun host, with a local HTTP server to
 * download from. Each test gets a fresh bound service and a server on a free port, issues
 * commands, then inspects the service's cache, the files left behind and the broadcasts the host
 * recorded. The tests cover registration, download, refusal of HTML and empty uris, cancel,
 * delete, saving and loading, queueing of cache files, item updates and the map's parcel form.
 */
package com.selribex.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Sent for every audio path; the tests compare the downloaded file with these bytes.
     */
    static final byte[] AUDIO = "ID3 not really audio".getBytes();

    final AudioCacheRun host = new AudioCacheRun();
    /**
     * Bound while the test object is built, before serve runs, so each test has its service from
     * the start.
     */
    final AudioCacheService service = host.bind();
    HttpServer server;

    /**
     * Serves AUDIO as audio/mpeg, or as text/html for a path ending in .html; a path with
     * "slow" in it sends it a hundred times, a tenth of a second apart
     */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Length 0 makes the response chunked, so the body streams in pieces and a cancel can
            // land in the middle of the slow path.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = path.contains("slow") ? 100 : 1; i > 0; i--) {
                    out.write(AUDIO);
                    out.flush();
                    Thread.sleep(path.contains("slow") ? 100 : 0);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A thread pool lets a slow response run while other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * @return String a uri on the local server whose file name no other test or run uses
     */
    String uri(String name) {
        // nanoTime makes each name new, e.g. /123456789a.mp3, so no file left by an earlier test
        // or run shares it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + name;
    }

    /**
     * Runs one command of the start, then waits for all that it started
     */
    void run(String... words) {
        host.command(words);
        host.settle(true);
    }

    @Test
    public void startRegistersTheReceiversAndBindingHandsOnTheService() {
        run("START");
        // The object the controller created must be the same one that binding handed back.
        assertSame(host.controller.get(), service);
        for (String sender : new String[]{"FileDownloader", "AudioCacheSaver", "AudioCacheLoader"}) {
            Intent error = new Intent("com.selribex.music2018." + sender + ".broadcast.ERROR");
            // Each helper's ERROR action must reach exactly one receiver after START.
            assertEquals(sender, 1, shadowOf(host.app).getReceiversForIntent(error).size());
        }
    }

    @Test
    public void downloadCachesTheFileAndASecondRequestFindsItInTheCache() throws IOException {
        String uri = uri("a.mp3");
        run("DOWNLOAD", uri);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals(uri, host.sent("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.selribex.music2018.extra.FROM_URI"));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(service.getPath(uri)).toPath())));

        // The second request finds the cached file and is answered with ALREADY_IN_CACHE, leaving
        // the status READY.
        run("DOWNLOAD", uri);
        assertNotNull(host.sent("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        String uri = uri("page.html");
        run("DOWNLOAD", uri);
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertNotNull(host.sent("AudioCache.broadcast.ERROR"));
        assertFalse(service.isCached(uri));
        // The Content-Type check fails before any file is written, so nothing exists at the item's
        // path.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void anEmptyUriIsRefused() {
        assertFalse(service.download("", false, false));
        // The refusal comes before any service is asked to start.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        String uri = uri("slow.mp3");
        host.command("DOWNLOAD", uri);
        // Waits without settle, which would block until the slow download ends, about ten seconds
        // for a hundred sends a tenth of a second apart.
        host.until(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);
        run("CANCEL", uri);
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheItem() {
        String uri = uri("b.mp3");
        run("DOWNLOAD", uri);
        String path = service.getPath(uri);
        run("DELETE", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(uri, host.sent("AudioCache.broadcast.DELETED").getStringExtra("com.selribex.music2018.extra.FROM_URI"));
    }

    @Test
    public void loadBringsBackWhatWasSaved() {
        service.setItem("u", 40, CacheStatus.READY);
        run("SAVE_CACHE");
        // SAVE_CACHE with no name is answered with this default file name.
        assertEquals("com.selribex.music2018_cache.dat",
                host.sent("AudioCache.broadcast.SAVED").getStringExtra("com.selribex.music2018.extra.FILENAME"));

        // Changed after saving, so the loaded values can be told from the current ones: 40 and
        // READY must come back, not 90 and ERROR.
        service.setItem("u", 90, CacheStatus.ERROR);
        run("LOAD_CACHE");
        assertNotNull(host.sent("AudioCache.broadcast.LOADED"));
        assertEquals(40, service.getItem("u").progress);
        assertEquals(CacheStatus.READY, service.getStatus("u"));

        // The loaded cache reports its status changes too
        service.setStatus("u", CacheStatus.QUEUED);
        assertEquals("QUEUED", host.sent("AudioCache.broadcast.STATUS_CHANGE").getStringExtra("com.selribex.music2018.extra.STATUS"));
    }

    @Test
    public void queueSavesTheCurrentCacheThenLoadsTheQueuedOne() {
        run("QUEUE", "first.dat");
        // Set while first.dat is the queued file, so it belongs to that cache.
        service.setItem("u", 10, CacheStatus.READY);

        // Queueing a new file saves the current cache as first.dat and loads second.dat, which has
        // no item u.
        run("QUEUE", "second.dat");
        assertTrue(host.app.getFileStreamPath("first.dat").exists());
        assertEquals("second.dat", service.cacheFileName);
        assertFalse(service.hasItem("u"));

        // Queueing first.dat again loads the saved file, bringing u back.
        run("QUEUE", "first.dat");
        assertTrue(service.hasItem("u"));
    }

    @Test
    public void setItemChangesTheItemAndTellsTheBroadcastAndTheListener() {
        List<String> heard = new ArrayList<String>();
        service.setListener((fileUri, status) -> heard.add(fileUri + " " + status));
        // The listener must hear the change once, and the broadcast must carry the uri under FILE
        // and the status name under STATUS.
        host.command("SET_ITEM", "u", "75", "DOWNLOADING");
        assertEquals(75, service.getItem("u").progress);
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus("u"));
        Intent change = host.sent("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("u", change.getStringExtra("com.selribex.music2018.extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra("com.selribex.music2018.extra.STATUS"));
        assertEquals("[u DOWNLOADING]", heard.toString());
    }

    @Test
    public void stopSavesUnderTheLoadedFile() {
        run("LOAD_CACHE", "songs.dat");
        service.setItem("u", 5, CacheStatus.READY);
        // Destroying the service saves the cache under the name last loaded, songs.dat, not the
        // default.
        run("STOP");
        assertEquals("songs.dat", host.sent("AudioCacheSaver.broadcast.SAVED").getStringExtra("com.selribex.music2018.extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("songs.dat").length() > 0);
    }

    @Test
    public void theMapSurvivesAParcelWithoutItsListener() {
        AudioCacheMap map = new AudioCacheMap();
        map.setListener((fileUri, status) -> { });
        map.setFilePath("u", "/tmp/u.mp3");
        map.setItem("u", 60, CacheStatus.DOWNLOADED);
        map.setFlag("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Reset before reading, since writing left the position at the end of the data.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem("u");
        assertEquals("/tmp/u.mp3 DOWNLOADED 60 true", item.path + " " + item.status + " " + item.progress + " " + item.cached);
        // The listener is not written to the parcel, so a map read back has none until one is set.
        assertNull(copy.listener);
    }
}
