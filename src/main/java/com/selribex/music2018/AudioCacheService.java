/*
 * Android service that keeps one in-memory audio cache and answers CacheStore calls by delegating
 * to it. Downloads, cache file saves and cache file loads run in three helper services, and each
 * reports back by broadcast. onCreate registers one receiver per helper. Each receiver updates the
 * shared cache, the loading and saving flags and the file names on the service, then rebroadcasts
 * an AudioCache event. Switching cache files goes through queueItem: the current cache is saved
 * first, and the pending file name is loaded once the save reports saved, cancelled or error.
 */
package com.selribex.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This Service Downloads files, Saves the Cache to file and Loads the Cache from File
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * The cache that all CacheStore calls of this service are passed on to
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * The listener set through setListener()
     */
    CacheListener listener;

    /**
     * The filename whose cache is currently Loaded
     */
    String cacheFileName = "";

    /**
     * The filename whose cache is to be Loaded and is Pending
     * <p>
     * If the Cache is already associated with another filename, that Cache is saved first
     * and the cache for this PendingFileName is loaded once saving has finished.
     */
    String pendingFileName = "";

    /**
     * The BroadcastReceiver for the FileDownloader
     */
    private FileDownloaderReceiver downloaderReceiver = null;

    /**
     * The BroadcastReceiver for the AudioCacheLoader
     */
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * The BroadcastReceiver for the AudioCacheSaver
     */
    private AudioCacheSaverReceiver saverReceiver = null;

    private final Handler handler = new Handler();

    /**
     * We bind to this service using a CacheBinder
     *
     * @param intent A Intent
     * @return IBinder The Binder that exposes this Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder(this);
    }

    /**
     * onUnbind is called whenever a client stops listening to the Service
     *
     * @param intent the Intent (which we dont use)
     * @return boolean always true
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    /**
     * onCreate initialises the cache and registers the receivers.
     */
    @Override
    public void onCreate() {

        // Initialise ServiceCache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initialiser already creates a map, so this only replaces a cache that is
            // null or equal to AudioCacheMap.EMPTY.
            cache = new AudioCacheMap();
        }
        // The listener is attached to the map chosen here; when the loader receiver later swaps in
        // a loaded map, it sets a listener on that map itself.
        cache.setListener(new CacheStoreListener(this));


        // Set up downloader receiver
        if (downloaderReceiver == null) {
            // One filter collects all four FileDownloader broadcasts so a single receiver can
            // switch on the action.
            IntentFilter idownloaded = new IntentFilter("com.selribex.music2018.FileDownloader.broadcast.DOWNLOADED");
            idownloaded.addAction("com.selribex.music2018.FileDownloader.broadcast.DOWNLOADING");
            idownloaded.addAction("com.selribex.music2018.FileDownloader.broadcast.CANCELLED");
            idownloaded.addAction("com.selribex.music2018.FileDownloader.broadcast.ERROR");
            idownloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, idownloaded);
            }
        }

        // Register our saver receiver
        if (saverReceiver == null) {
            IntentFilter isaved = new IntentFilter("com.selribex.music2018.AudioCacheSaver.broadcast.SAVED");
            isaved.addAction("com.selribex.music2018.AudioCacheSaver.broadcast.CANCELLED");
            isaved.addAction("com.selribex.music2018.AudioCacheSaver.broadcast.ERROR");
            isaved.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, isaved);
                // Resets the save bookkeeping so no save counts as in progress; the saver receiver
                // only reacts to results for the name held in savingFile.
                saving = false;
                savingFile = "";
            }
        }

        // Register our loader receiver
        if (loaderReceiver == null) {
            IntentFilter iloaded = new IntentFilter("com.selribex.music2018.AudioCacheLoader.broadcast.LOADED");
            iloaded.addAction("com.selribex.music2018.AudioCacheLoader.broadcast.CANCELLED");
            iloaded.addAction("com.selribex.music2018.AudioCacheLoader.broadcast.ERROR");
            iloaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, iloaded);
                // As with saving, the loader receiver acts on a LOADED, CANCELLED or ERROR
                // broadcast only when its name matches loadingFile, which loadCache sets.
                loading = false;
                loadingFile = "";
            }
        }

    }

    /**
     * Registers a receiver for broadcasts sent by this application only.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level TIRAMISU the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
        // out of these receivers; older levels use the two-argument register call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called when Service is shutting down.
     */
    @Override
    public void onDestroy() {

        // Unregister our downloader receiver
        if (downloaderReceiver != null) {
            // Each receiver is unregistered and its field cleared, and the save and load
            // bookkeeping is reset along with it.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister our save receiver
        if (saverReceiver != null) {
            // Clearing savingFile here also keeps the final saveCache call below from being
            // dropped as a repeat of a save already under way.
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        // Unregister our loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the current Cache before shutting down.
        saveCache(cacheFileName);

        // saveCache has already put the map into its Intent, so the listener can now be detached
        // and the cache dropped; afterwards the CacheStore methods return defaults or do nothing.
        // No final save starts when no cache file was ever loaded, because cacheFileName is then
        // empty.
        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * onStartCommand is called when startService(Intent) is called
     *
     * @param intent  the intent with a action that we interpret.
     * @param flags   (ignored)
     * @param startId (ignored)
     * @return int indicating that Don't restart service if killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action string selects one operation. File name extras fall back to a default name
        // when missing or empty, while download and deleteItem check their URI extras themselves.
        String action = intent.getAction();

        if (action.equals("com.selribex.music2018.AudioCache.action.START")) {

            // Nothing to do, starting the service is enough

        } else if (action.equals("com.selribex.music2018.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Example: a SAVE_CACHE intent without a FILENAME extra saves to this default
                // name, the same default LOAD_CACHE uses, so the two actions pair up without any
                // extra.
                filename = "com.selribex.music2018_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals("com.selribex.music2018.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.selribex.music2018_cache.dat";
            }
            loadCache(filename);

        } else if (action.equals("com.selribex.music2018.AudioCache.action.SET_ITEM")) {

            String from = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
            int progress = intent.getIntExtra("com.selribex.music2018.extra.PROGRESS", 0);
            String status = intent.getStringExtra("com.selribex.music2018.extra.STATUS");
            // STATUS must be the exact name of a CacheStatus constant, as broadcastStatusChange
            // sends it, because Enum.valueOf accepts no other string; PROGRESS is 0 when absent.
            setItem(from, progress, CacheStatus.valueOf(status));

        } else if (action.equals("com.selribex.music2018.AudioCache.action.DOWNLOAD")) {

            String from = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selribex.music2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selribex.music2018.extra.AUTOPLAY", false);
            // OVERWRITE and AUTOPLAY default to false, so a plain DOWNLOAD intent reuses a cached
            // file when one is present on disk.
            download(from, overwrite, autoplay);

        } else if (action.equals("com.selribex.music2018.AudioCache.action.DELETE")) {

            String from = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
            deleteItem(from);
        }

        //NOTES: START_NOT_STICKY - Do not restart service if killed
        return START_NOT_STICKY;
    }

    //
    // Loading and Saving Cache - Entry Point
    //

    boolean saving;
    /**
     * Name of the cache file whose save was last started, or empty when none is awaited; saver
     * broadcasts for any other name are ignored.
     */
    String savingFile;

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra and records the name so the
     * saver receiver can match the result. The result arrives later, and the in-memory cache keeps
     * serving calls meanwhile.
     */
    private void saveCache(String filename) {

        if (filename == null || filename.length() <= 0 || cache == null) return;
        // Example: with X loaded, queueItem(A) then queueItem(B) both call saveCache(X). The
        // second call returns here, and pendingFileName, now B, is loaded when that single save of
        // X finishes.
        if (filename.equals(savingFile)) return;

        Intent savecache = new Intent(this, AudioCacheSaver.class);
        // The cast requires the current cache to be an AudioCacheMap instance.
        savecache.putExtra("com.selribex.music2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        savecache.putExtra("com.selribex.music2018.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(savecache);
    }

    boolean loading;
    /**
     * Name of the cache file whose load was last started, or empty; only a loader broadcast
     * carrying this name is applied.
     */
    String loadingFile;

    /**
     * Only starts AudioCacheLoader. The cache itself is replaced later by AudioCacheLoaderReceiver
     * on LOADED, and a request for the name already loading is dropped.
     */
    final void loadCache(String filename) {

        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (filename.equals(loadingFile)) return;

        Intent loadcache = new Intent(this, AudioCacheLoader.class);
        loadcache.putExtra("com.selribex.music2018.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(loadcache);
        // Once the pending name's load has started it is no longer pending, so a later save result
        // does not start it again.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * This will ask the service to load the cache for the given filename
     *
     * @param filename String
     */
    public final void queueItem(String filename) {

        if (filename == null) return;
        if (filename.length() <= 0) return;

        //Case 1 : No cache filename is in use yet, so just load the new one
        if (cacheFileName == null || cacheFileName.length() == 0) {
            // cacheFileName is set only when LOADED arrives, so until then further calls also land
            // here. loadCache drops a repeat of the same name; a different name starts a second
            // load, and only the one matching loadingFile is applied.
            loadCache(filename);
            return;
        }

        //Case 2 : Another cache filename is in use, so save that cache first
        //Case 2 : and load the pendingFileName once saving has finished.
        if (!filename.equals(cacheFileName)) {
            // Only the most recent request waits, since pendingFileName is overwritten. The saver
            // receiver loads it after SAVED, CANCELLED or ERROR, so even a failed save still leads
            // to the switch.
            pendingFileName = filename;
            saveCache(cacheFileName);
        }

        //Case 3 : The filename is already in use, nothing is pending
        else {
            // Asking for the file already loaded clears any earlier pending switch; a save already
            // started still runs.
            pendingFileName = "";
        }
    }

    //
    // Normal Operations
    //

    @Override public final CacheStatus getStatus(String fileUri) {
        // The read methods forward to the current cache and fall back to NONE, false,
        // CacheItem.empty() or an empty string while the cache is null, as it is after onDestroy.
        if (cache != null) return cache.getStatus(fileUri);
        else return CacheStatus.NONE;
    }

    @Override public final boolean hasItem(String fileUri) {
        return (cache != null && cache.hasItem(fileUri));
    }

    @Override public final boolean isCached(String fileUri) {
        return (cache != null && cache.isCached(fileUri));
    }

    @Override public final CacheItem getItem(String fileUri) {
        if (cache!=null) { return cache.getItem(fileUri); }
        else return CacheItem.empty();
    }


    @Override public final String getPath(String fileUri) {
        if (cache!=null) { return cache.getPath(fileUri); }
        else return "";
    }

    @Override public final String getCacheDirectory() {
        if (cache!=null) { return cache.getCacheDirectory(); }
        else return "";
    }

    @Override public final String getFileName(String fileUri) {
        if (cache!=null) { return cache.getFileName(fileUri); }
        else return "";
    }

    @Override public final String getTempPath(String fileUri) {
        if (cache!=null) { return cache.getTempPath(fileUri); }
        else return "";
    }

    /**
     * Starts a cached download
     *
     * @param from      The full URL of the file to be downloaded.
     * @param overwrite if an old download should be overwritten
     * @param autoplay  if autoplay should be done
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {

        if (cache == null) return false;

        if (from == null || from.length() <= 0) {
            return false;
        }

        // Without overwrite, an item the cache reports as cached whose file still exists is
        // reused: its status becomes READY, ALREADY_IN_CACHE is broadcast with its path and the
        // autoplay flag, and true is returned without checking the network. If the file is gone,
        // the method goes on to download it again.
        if (!overwrite) {
            if (cache.isCached(from)) {
                String to = cache.getPath(from);
                File cached = new File(to);
                if (cached.exists()) {
                    cache.setStatus(from, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selribex.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selribex.music2018.extra.FROM_URI", from);
                    intent.putExtra("com.selribex.music2018.extra.TO_PATH", to);
                    intent.putExtra("com.selribex.music2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }

        // Return if no Internet Connection
        // When offline the item's status is left as it was and false is returned.
        if (!NetworkUtils.isConnected()) {
            return false;
        }

        // Set file state to Queued, the file downloader may start only after a while
        cache.setStatus(from, CacheStatus.QUEUED);

        // The cache directory, with any missing parents, is created before the downloader is
        // started.
        String dirname = cache.getCacheDirectory();
        (new File(dirname)).mkdirs();

        // The item's path is set to its temp path before the intent is built; TO_PATH below is
        // read through getPath after this call.
        String to = cache.getTempPath(from);
        cache.setFilePath(from, to);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selribex.music2018.extra.FROM_URI", from);
        intent.putExtra("com.selribex.music2018.extra.TO_PATH", cache.getPath(from));
        // The downloader accepts audio types and rejects text/html responses. It always gets
        // OVERWRITE false, because this method's overwrite argument only affects the reuse check
        // above.
        intent.putExtra("com.selribex.music2018.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selribex.music2018.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.selribex.music2018.extra.OVERWRITE", false);
        ArrayList<String> rejections = new ArrayList<String>();
        rejections.add("text/html");
        intent.putStringArrayListExtra("com.selribex.music2018.extra.UNACCEPTABLE_MIME_TYPES", rejections);
        startService(intent);

        // true means the job was handed to FileDownloader, not that it finished; completion comes
        // as a DOWNLOADED broadcast handled by FileDownloaderReceiver.
        return true;
    }

    /**
     * Cancels file download
     *
     * @param fileUri The absolute file-uri of the item that was cached.
     */
    public final void cancelDownload(String fileUri) {

        if (cache == null) return;

        if (fileUri == null || fileUri.length() <= 0) {
            return;
        }

        // A cancel request goes out only for an item whose status is DOWNLOADING; null, QUEUED and
        // every other status return here. The downloader's CANCELLED broadcast later sets the
        // status through FileDownloaderReceiver.
        CacheStatus status = cache.getStatus(fileUri);
        if (status == null ||
                status == CacheStatus.QUEUED ||
                status != CacheStatus.DOWNLOADING) {
            // Cancel Downloads only when they are actually downloading.
            return;
        }

        Intent intent = new Intent("com.selribex.music2018.FileDownloader.action.CANCEL");
        intent.setClass(this, FileDownloader.class);
        intent.putExtra("com.selribex.music2018.extra.FROM_URI", fileUri);
        startService(intent);
    }

    /**
     * Delete item from cache meaning delete Cache File and File
     *
     * @param fileUri The absolute file-uri of the item that was cached.
     * @return boolean if it succeeded.
     */
    public final boolean deleteItem(String fileUri) {

        // false is returned when there is no cache, the URI is empty, the device is offline or the
        // item is not cached. Otherwise true is returned, even though the file work runs later in
        // CacheFileReadTask.
        if (cache == null || fileUri == null || fileUri.length() <= 0 || !NetworkUtils.isConnected() || !cache.isCached(fileUri)) {
            return false; //ERROR - return fast
        } else {

            String path = cache.getPath(fileUri);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {

                    // For an existing file, the work is passed to CacheFileReadTask, run on the
                    // path, with a CacheReadCallback holding this service, the URI and the path.
                    new CacheFileReadTask(new CacheReadCallback(this, fileUri, path)).execute(path);

                } else {
                    // When the path names no file, the item is only marked not cached and READY.
                    // An empty path leaves the item untouched, yet true is still returned.
                    cache.setFlag(fileUri, false);
                    cache.setStatus(fileUri, CacheStatus.READY);
                }
            }
        }

        return true;
    }

    /**
     * Receives the broadcasts of the FileDownloader
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The receivers read and write the service's package-private cache and bookkeeping fields
         * directly.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Each branch acts only for a URI the cache already holds (hasItem), so broadcasts for
            // other items are ignored.
            if ("com.selribex.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fileUri = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {

                    String fileName = intent.getStringExtra("com.selribex.music2018.extra.TO_PATH");
                    service.cache.setStatus(fileUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fileUri, fileName);
                }
            }

            // DOWNLOADING is tested on its own and this chain starts afresh. An Intent carries one
            // action, so at most one branch runs.
            if ("com.selribex.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fileUri = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {

                    String fileName = intent.getStringExtra("com.selribex.music2018.extra.TO_PATH");

                    // Marks the item as cached and DOWNLOADED, then rebroadcasts with the
                    // downloader's TO_PATH and its autoplay flag, which defaults to false.
                    service.cache.setFlag(fileUri, true);
                    service.cache.setStatus(fileUri, CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.selribex.music2018.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fileUri, fileName, autoplay);
                }

            } else if ("com.selribex.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fileUri = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
                    service.cache.setStatus(fileUri, CacheStatus.CANCELLED);
                }

            } else if ("com.selribex.music2018.FileDownloader.broadcast.ERROR".equals(action)) {

                String fileUri = intent.getStringExtra("com.selribex.music2018.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
                    // The status becomes ERROR. The rebroadcast carries the URI and message when
                    // the downloader sent a non-empty message, and is otherwise the generic error.
                    service.cache.setStatus(fileUri, CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.selribex.music2018.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        service.broadcastErrorMessage(fileUri, error);
                    } else {
                        service.broadcastError();
                    }
                }

            }

        }

    }

    /**
     * Receives the broadcasts of the AudioCacheLoader
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selribex.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
                // Only the load last started by loadCache is applied; a LOADED for any other name,
                // such as an earlier load replaced by a newer one, is dropped.
                if (filename != null && filename.equals(service.loadingFile)) {

                    service.cacheFileName = filename;

                    // The map from the extra replaces the whole in-memory cache object, and
                    // cacheFileName now names this file, so later queueItem calls treat it as
                    // current.
                    service.cache = intent.getParcelableExtra("com.selribex.music2018.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingFileName)) {
                        service.pendingFileName = "";
                    }

                    // The new map gets its own listener, here a CacheLoadListener built around
                    // this receiver rather than the CacheStoreListener set in onCreate.
                    service.cache.setListener(new CacheLoadListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }

            } else if ("com.selribex.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {

                    // On cancel the cache and cacheFileName stay as they were; only the load state
                    // is cleared, so the same name can be requested again.
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }

            } else if ("com.selribex.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile)) {

                    // An error is handled like a cancel apart from the generic error rebroadcast.
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the AudioCacheSaver
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selribex.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
                // Results for names other than savingFile are ignored. On a match the save state
                // is cleared before loadCache runs, so later saves of the same name are not
                // dropped as repeats.
                if (filename != null && filename.equals(service.savingFile)) {

                    service.broadcastSaved(filename);

                    service.saving = false;
                    service.savingFile = "";

                    // Example: with X loaded, queueItem(Y) set pendingFileName to Y and saved X.
                    // This SAVED for X starts the load of Y, and LOADED for Y later makes Y the
                    // cache file name.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }

            } else if ("com.selribex.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {

                    // A cancelled save still lets the pending load go ahead, so the switch to the
                    // new file happens either way.
                    service.broadcastCancelled(filename);

                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }

            } else if ("com.selribex.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.selribex.music2018.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile)) {

                    // An error is handled like a cancel apart from the rebroadcast: the save state
                    // is cleared and any pending file is loaded.
                    service.broadcastError();

                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    //
    // Broadcasts
    //

    final void broadcastDownloading(String from, String to) {
        // Each broadcast method builds a fresh Intent with an AudioCache action and the default
        // category and sends it with sendBroadcast; listeners tell events apart by the action
        // string.
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FROM_URI", from);
        intent.putExtra("com.selribex.music2018.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FROM_URI", from);
        intent.putExtra("com.selribex.music2018.extra.TO_PATH", to);
        intent.putExtra("com.selribex.music2018.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FROM_URI", from);
        intent.putExtra("com.selribex.music2018.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is an empty string and ERROR_MESSAGE is absent, unlike
     * broadcastErrorMessage, which uses the same action.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.selribex.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selribex.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.selribex.music2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //NOTES: The status is sent by its name, together with the item it belongs to.
        intent.putExtra("com.selribex.music2018.extra.STATUS", status.name());
        intent.putExtra("com.selribex.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The listener is only stored on the service; the inner cache keeps the listener set in
        // onCreate or on load.
        this.listener = listener;
    }

    @Override
    public final void setFilePath(String from, String to) {
        // The write methods forward to the current cache and do nothing while it is null.
        if (cache != null) {
            cache.setFilePath(from, to);
        }
    }

    @Override
    public final void setStatus(String id, CacheStatus state) {
        if (cache != null) {
            cache.setStatus(id, state);
        }
    }

    @Override
    public final void setProgress(String id, int percentComplete) {
        if (cache != null) {
            cache.setProgress(id, percentComplete);
        }
    }

    @Override
    public final void setFlag(String id, boolean flag) {
        if (cache != null) {
            cache.setFlag(id, flag);
        }
    }

    @Override
    public final void setItem(String from, int percentComplete, CacheStatus state) {
        if (cache != null) {
            cache.setItem(from, percentComplete, state);
        }
    }

}
