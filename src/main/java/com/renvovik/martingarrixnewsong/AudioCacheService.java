/*
 * Keeps the app's audio cache map in a bound service and runs saving, loading, downloading and
 * deleting through other services and broadcasts. Callers reach it through intents handled in
 * onStartCommand or through the AudioCacheStore methods, which pass through to the held cache.
 * Three receivers take replies from the saver, loader and downloader services, update the shared
 * state, and send matching AudioCache broadcasts to the rest of the app. The loading and saving
 * flags, their filenames and pendingLoadFilename stop duplicate work, and a load asked for during
 * a save waits until the saver replies. onCreate must run first, because it sets up the listener
 * and the receivers that all replies depend on.
 */
package com.renvovik.martingarrixnewsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.renvovik.martingarrixnewsong.AudioCacheStore.CacheStatusListener;
import com.renvovik.martingarrixnewsong.CacheItem.CacheStatus;
import com.renvovik.martingarrixnewsong.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method passes through to the held cache. When onDestroy has set the cache
 * to null, queries return neutral values (empty item, empty string, false, NONE) and setters do
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Handles the loader's replies. Only a reply whose FILENAME equals loadingFilename is acted
     * on, so replies for a load that a later loadCache call has replaced are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.loadedFilename = filename;
                    // The parceled map from the loader becomes the live cache. It must be an
                    // AudioCacheMap, because saveCache later casts the cache back to that type.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.martingarrixnewsong.extra.AUDIO_CACHE");
                    // If the same file was also waiting as a pending load, that request is cleared
                    // here so a later saver reply does not load the file a second time.
                    if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                    // The new map has no listener of its own, so the same forwarding listener that
                    // onCreate attaches is attached here. Without it, status changes after a load
                    // would reach neither the broadcasts nor statusListener.
                    AudioCacheService.this.cache.setStatusListener(new CacheStatusListener() {
                        @Override
                        public void onStatusChanged(String path, CacheStatus status) {
                            AudioCacheService.this.broadcastStatus(path, status);
                            if (AudioCacheService.this.statusListener != null) {
                                AudioCacheService.this.statusListener.onStatusChanged(path, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    loadedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // Clearing the loading state after the broadcast lets the same filename be
                    // loaded again later, since loadCache ignores a filename equal to
                    // loadingFilename.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Loader and saver cancels share one AudioCache CANCELLED action. Only the
                    // FILENAME extra tells them apart.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // A failed load leaves the current cache and loadedFilename as they were. It
                    // only sends the generic error with an empty FILE extra.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies. All three outcomes clear the saving state and then start any
     * pending load, because loadCache only defers a load while saving is true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    // saving must be false before loadCache runs below. Otherwise loadCache would
                    // store the filename as pending again and return without starting the load.
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        // This clears the pending name even when loadCache ignored it, for example
                        // when that file is already loading.
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies, keyed by the FROM_URI extra. A URI with no entry in the
     * cache is ignored, so the cache only tracks downloads for URIs it already knows.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH");
                    // Sets the entry to DOWNLOADING and sends an AudioCache DOWNLOADING broadcast
                    // with the same URI and target path.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH");
                    // The cached flag is set before the DOWNLOADED status. The outgoing broadcast
                    // passes on the downloader's AUTOPLAY flag, which defaults to false when the
                    // extra is missing.
                    AudioCacheService.this.cache.setCached(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory("android.intent.category.DEFAULT");
                    downloadedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasEntry(fromUri)) {
                    // A cancelled download only changes the entry's status. No AudioCache
                    // broadcast is sent for it here.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.hasEntry(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.ERROR_MESSAGE");
                    // With no message or an empty one, the generic error is sent with an empty
                    // FILE extra. Otherwise the downloader's message goes in the FILE extra, not
                    // in ERROR_MESSAGE.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FILE", errorMessage);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from the moment loadCache starts the loader until the loader reports loaded, cancelled
     * or error.
     */
    private boolean loading;
    /**
     * Name of the file whose load reply is awaited. It is null until onCreate sets it to empty,
     * and empty means no load is running.
     */
    private String loadingFilename;
    /**
     * Set only when a load succeeds. onDestroy saves back to this name, and it stays empty if
     * nothing was ever loaded, in which case saveCache does nothing.
     */
    String loadedFilename = "";
    /**
     * A load asked for while a save runs. Only the latest request is kept, and empty means none.
     */
    String pendingLoadFilename = "";
    /**
     * The live store. A successful load replaces it and onDestroy sets it to null. Loads replace
     * it with the parceled map, and saveCache casts it to AudioCacheMap.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from the moment saveCache starts the saver until one of the saver's replies clears it.
     * While it is true, loadCache defers instead of starting.
     */
    private boolean saving;
    /**
     * Only a saver reply carrying this filename is acted on. Empty means no save is running.
     */
    private String savingFilename;
    /**
     * One external listener that is told of each status change, on top of the STATUS_CHANGE
     * broadcast.
     */
    private CacheStatusListener statusListener;

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string, which tells receivers that there is no message or file to
     * show for this error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.martingarrixnewsong.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheStatus.valueOf. The path goes in the FILE extra.
     */
    final void broadcastStatus(String path, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.martingarrixnewsong.extra.STATUS", status.name());
        intent.putExtra("com.renvovik.martingarrixnewsong.extra.FILE", path);
        sendBroadcast(intent);
    }

    /**
     * From Android 13 (API 33) on, the receiver is registered as not exported, so broadcasts from
     * other apps do not reach it. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives clients in the same process a LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The comparison is by reference. A shared EMPTY instance is swapped for a fresh map so
        // that changes never land in it.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setStatusListener(new CacheStatusListener() {
            @Override
            public void onStatusChanged(String path, CacheStatus status) {
                AudioCacheService.this.broadcastStatus(path, status);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(path, status);
                }
            }
        });
        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // instance cannot register it twice. The saving and loading states are reset together with
        // their receivers.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renvovik.martingarrixnewsong.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(this.saverReceiver, filter);
            this.saving = false;
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(this.loaderReceiver, filter);
            this.loading = false;
            this.loadingFilename = "";
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late reply can change state or touch the
        // cache while it is being dropped.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFilename = "";
        }
        // This runs after the saving state is reset and before the cache is set to null, because
        // saveCache needs a non-null cache and a filename different from savingFilename. The
        // saver's reply is never handled, because the receiver is already gone.
        saveCache(this.loadedFilename);
        if (this.cache != null) {
            // The listener is detached so the dropped map no longer calls back into this service.
            this.cache.setStatusListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched exactly. START and SET_ITEM do nothing here, and unknown actions
        // fall through without effect.
        String action = intent.getAction();
        if (!action.equals("com.renvovik.martingarrixnewsong.AudioCache.action.START")) {
            if (action.equals("com.renvovik.martingarrixnewsong.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                // A missing or empty FILENAME falls back to the default cache file name, so
                // SAVE_CACHE and LOAD_CACHE without extras use the same file.
                if (filename == null || filename.length() == 0) {
                    filename = "com.renvovik.martingarrixnewsong_cache.dat";
                }
                saveCache(filename);
            } else if (action.equals("com.renvovik.martingarrixnewsong.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = "com.renvovik.martingarrixnewsong_cache.dat";
                }
                loadCache(filename);
            } else if (!action.equals("com.renvovik.martingarrixnewsong.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.renvovik.martingarrixnewsong.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI"),
                            intent.getBooleanExtra("com.renvovik.martingarrixnewsong.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", false));
                } else if (action.equals("com.renvovik.martingarrixnewsong.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * A request is ignored when the filename is empty, the cache is null, or the same file is
     * already being saved. Example: while a.dat saves, saveCache("b.dat") sets savingFilename to
     * b.dat, so the saver's reply for a.dat is dropped and saving stays true until b.dat reports.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.renvovik.martingarrixnewsong.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            saveIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
            this.saving = true;
            this.savingFilename = filename;
            startService(saveIntent);
        }
    }

    final void loadCache(String filename) {
        // As with saves, a second load of the file already loading is ignored. A load asked for
        // while a save runs waits in pendingLoadFilename, and the saver's reply starts it. The
        // loading state is set before the loader service is started, so its reply finds a
        // matching loadingFilename.
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFilename)) {
            // Only the most recent deferred name survives. Example: asking to load x.dat and then
            // y.dat during one save leaves y.dat pending, and only y.dat loads once the saver
            // replies.
            if (this.saving) {
                this.pendingLoadFilename = filename;
                return;
            }
            Intent saveIntent = new Intent(this, AudioCacheLoader.class);
            saveIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
            this.loading = true;
            // Starting a load of another file while one is running replaces loadingFilename, so
            // the earlier file's reply no longer matches and is ignored.
            this.loadingFilename = filename;
            startService(saveIntent);
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (this.cache == null) {
            return CacheItem.empty();
        }
        return this.cache.getItem(fromUri);
    }

    @Override
    public final String resolveCacheDir() {
        if (this.cache == null) {
            return "";
        }
        return this.cache.resolveCacheDir();
    }

    @Override
    public final void setStatusListener(CacheStatusListener statusListener) {
        // The external listener is stored on the service, not on the cache. The forwarding
        // listener set in onCreate and after each load calls it.
        this.statusListener = statusListener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (this.cache != null) {
            this.cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(fromUri, cached);
        }
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        if (this.cache == null) {
            return false;
        }
        return this.cache.hasEntry(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (this.cache == null) {
            return false;
        }
        return this.cache.isCached(fromUri);
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        if (this.cache == null) {
            return CacheStatus.NONE;
        }
        return this.cache.getStatus(fromUri);
    }

    @Override
    public final String getPath(String fromUri) {
        if (this.cache == null) {
            return "";
        }
        return this.cache.getPath(fromUri);
    }

    @Override
    public final String getFileName(String fromUri) {
        if (this.cache == null) {
            return "";
        }
        return this.cache.getFileName(fromUri);
    }

    @Override
    public final String makePath(String fromUri) {
        if (this.cache == null) {
            return "";
        }
        return this.cache.makePath(fromUri);
    }

    /**
     * Returns true when the file is already on disk or a download service was started. It returns
     * false for a null cache, a missing or empty URI, or no network connection.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached flag alone is not enough: if the recorded file no longer exists, the code falls
        // through and downloads it again.
        if (!overwrite && this.cache.isCached(fromUri)) {
            String destPath = this.cache.getPath(fromUri);
            if (new File(destPath).exists()) {
                this.cache.setStatus(fromUri, CacheStatus.READY);
                Intent alreadyDownloaded = new Intent();
                alreadyDownloaded.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyDownloaded.addCategory("android.intent.category.DEFAULT");
                alreadyDownloaded.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", fromUri);
                alreadyDownloaded.putExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH", destPath);
                alreadyDownloaded.putExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", autoplay);
                sendBroadcast(alreadyDownloaded);
                return true;
            }
        }
        // Only this path needs a network connection. An existing cached file is reported above
        // even when offline.
        if (NetworkUtils.isConnected()) {
            this.cache.setStatus(fromUri, CacheStatus.QUEUED);
            // The cache directory is created if needed, and the result of mkdirs is not checked.
            new File(this.cache.resolveCacheDir()).mkdirs();
            // The path is worked out with makePath and stored in the entry first, so the getPath
            // call just below reads the new target path.
            this.cache.setPath(fromUri, this.cache.makePath(fromUri));
            Intent downloadService = new Intent(this, FileDownloader.class);
            downloadService.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", fromUri);
            downloadService.putExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH", this.cache.getPath(fromUri));
            downloadService.putExtra("com.renvovik.martingarrixnewsong.extra.ACCEPT_HEADER", "audio/*");
            downloadService.putExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", autoplay);
            downloadService.putExtra("com.renvovik.martingarrixnewsong.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            downloadService.putStringArrayListExtra("com.renvovik.martingarrixnewsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(downloadService);
            return true;
        }
        return false;
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false without doing anything if the cache is null, the URI is missing or empty,
        // there is no network connection, or the entry is not marked cached.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isConnected() || !this.cache.isCached(fromUri)) {
            return false;
        }
        final String destPath = this.cache.getPath(fromUri);
        // An entry marked cached but with no path returns true with no change and no broadcast.
        if (destPath == null || destPath.length() <= 0) {
            return true;
        }
        if (new File(destPath).exists()) {
            // The file is deleted through FileDeleteTask with destPath as its argument, and the
            // callback reports the result. This method returns true before that result is known.
            new FileDeleteTask(new DeleteCallback() {
                @Override
                public void onComplete(boolean status) {
                    if (status) {
                        // After a successful delete the entry is kept with status READY, so the
                        // URI stays known to the cache but is no longer marked cached. The
                        // service's setters do nothing once onDestroy has dropped the cache.
                        AudioCacheService.this.setCached(fromUri, false);
                        AudioCacheService.this.setStatus(fromUri, CacheStatus.READY);
                        Intent deletedIntent = new Intent();
                        deletedIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.DELETED");
                        deletedIntent.addCategory("android.intent.category.DEFAULT");
                        deletedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", fromUri);
                        deletedIntent.putExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH", destPath);
                        AudioCacheService.this.sendBroadcast(deletedIntent);
                        return;
                    }
                    // A failed delete sends an ERROR broadcast with a localized message that
                    // includes the path in ERROR_MESSAGE, and the URI in FILE.
                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, destPath);
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.renvovik.martingarrixnewsong.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory("android.intent.category.DEFAULT");
                    errorIntent.putExtra("com.renvovik.martingarrixnewsong.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.renvovik.martingarrixnewsong.extra.FILE", fromUri);
                    AudioCacheService.this.sendBroadcast(errorIntent);
                }
            }).execute(destPath);
        } else {
            // The file is already gone, so the entry is reset right away and no DELETED broadcast
            // is sent.
            this.cache.setCached(fromUri, false);
            this.cache.setStatus(fromUri, CacheStatus.READY);
        }
        return true;
    }
}
