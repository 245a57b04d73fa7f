/*
 * Keeps a per-URL record of downloaded audio files in an AudioCache map and drives the work around
 * it by starting other services and listening for their broadcasts. download and deleteItem change
 * item state and hand the transfer to FileDownloader or a FileDeleteTask. Three inner receivers
 * turn results from FileDownloader, AudioCacheLoader and AudioCacheSaver back into item state and
 * into this service's own AudioCache broadcasts. Loading and saving of the whole map are tracked
 * through the loading and saving fields and their file names. requestCache saves the loaded map
 * before a different one is loaded, using pendingFileName. Every accessor falls back to an empty
 * value while cache is null, which it is after onDestroy.
 */
package com.pelvedex.unofficial;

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
 * Implements AudioCache by delegating each accessor and setter to the wrapped cache, so a bound
 * client can use the service itself as the cache.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Starts as an empty map, is replaced by the map delivered in a LOADED broadcast, and is set
     * to null in onDestroy, which is why each delegate checks for null.
     */
    private AudioCache cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Outside observer told of status changes after the STATUS_CHANGE broadcast has gone out;
     * while null, only the broadcast is sent.
     */
    private CacheListener listener;
    /**
     * Name of the cache file whose map is currently held, empty until a load succeeds;
     * requestCache compares against it and onDestroy saves under it.
     */
    private String loadedFileName = "";
    /**
     * Cache file name requested while a different one was loaded; it is loaded once the current
     * save reports SAVED, CANCELLED or ERROR, then cleared.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save starts; savingFileName keeps a second save of the same file from starting
     * and lets the saver receiver ignore results for other names.
     */
    private boolean saving;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same scheme as saving, for AudioCacheLoader: loadingFileName filters loader results and
     * blocks a repeated load of the same name.
     */
    private boolean loading;
    private String loadingFileName;

    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String fileUri) {
        // Returns CacheItem.empty() rather than null when the cache has been discarded.
        return this.cache != null ? this.cache.getItem(fileUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fileUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fileUri, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(fileUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(fileUri, status);
        }
    }

    @Override
    public final void setFilePath(String fileUri, String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(fileUri, filePath);
        }
    }

    @Override
    public final void setComplete(String fileUri, boolean isComplete) {
        if (this.cache != null) {
            this.cache.setComplete(fileUri, isComplete);
        }
    }

    /**
     * Returns true when the file is already cached and on disk, in which case ALREADY_IN_CACHE is
     * broadcast at once, or when a FileDownloader job was started. Returns false for a null or
     * empty URL, a missing cache or no network. force skips the cache check so the file is fetched
     * again.
     */
    public final boolean download(String fromUri, boolean force, boolean playOnComplete) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // The complete flag alone is not enough: if the file has been removed from disk, this
        // falls through to a fresh download.
        if (!force && this.cache.isComplete(fromUri)) {
            final String filePath = this.cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                this.cache.setStatus(fromUri, CacheItem.Status.READY);
                final Intent intent = new Intent();
                intent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelvedex.unofficial.extra.TO_PATH", filePath);
                intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", playOnComplete);
                sendBroadcast(intent);
                return true;
            }
        }

        // With no network, nothing is changed and false is returned.
        if (NetworkUtil.isOnline()) {
            this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The cache directory is created before the path is built so the downloader has
            // somewhere to write; mkdirs just returns false when the directory already exists.
            final File dir = new File(this.cache.getCacheDirPath());
            dir.mkdirs();
            // The path is stored in the item and read back for TO_PATH, so the downloader writes
            // exactly where later getFilePath calls will look.
            final String filePath = this.cache.buildFilePath(fromUri);
            this.cache.setFilePath(fromUri, filePath);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
            intent.putExtra("com.pelvedex.unofficial.extra.TO_PATH", this.cache.getFilePath(fromUri));
            // Audio is requested through the Accept header, and text/html is listed as
            // unacceptable so an HTML page returned in place of audio can be refused.
            intent.putExtra("com.pelvedex.unofficial.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", playOnComplete);
            intent.putExtra("com.pelvedex.unofficial.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.pelvedex.unofficial.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The outcome arrives later through FileDownloaderReceiver; true here only means the
            // job was handed over.
            startService(intent);
            return true;
        }

        return false;
    }

    /**
     * Generic error with an empty FILE extra, used where no specific message is available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvedex.unofficial.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver can rebuild it with Status.valueOf.
     */
    final void broadcastStatus(String fileUri, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvedex.unofficial.extra.STATUS", status.name());
        intent.putExtra("com.pelvedex.unofficial.extra.FILE", fileUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fileUri) {
        return this.cache != null && this.cache.hasItem(fileUri);
    }

    @Override
    public final boolean isComplete(String fileUri) {
        return this.cache != null && this.cache.isComplete(fileUri);
    }

    @Override
    public final int getProgress(String fileUri) {
        // Returns -1 when the cache has been discarded.
        return this.cache != null ? this.cache.getProgress(fileUri) : -1;
    }

    @Override
    public final CacheItem.Status getStatus(String fileUri) {
        return this.cache != null ? this.cache.getStatus(fileUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fileUri) {
        return this.cache != null ? this.cache.getFilePath(fileUri) : "";
    }

    @Override
    public final String getFileName(String fileUri) {
        return this.cache != null ? this.cache.getFileName(fileUri) : "";
    }

    @Override
    public final String buildFilePath(String fileUri) {
        return this.cache != null ? this.cache.buildFilePath(fileUri) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map in the intent. Nothing happens for a null or empty
     * name, a missing cache, or a save already running under the same name. A save to a different
     * name does start; savingFileName then names the newer file, so the receiver ignores the older
     * save's result.
     */
    final void saveCache(String cacheFileName) {
        if (cacheFileName != null
                && cacheFileName.length() > 0
                && this.cache != null
                && !cacheFileName.equals(this.savingFileName)) {

            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast means only an AudioCacheMap can be saved; any other AudioCache held here
            // would throw ClassCastException.
            intent.putExtra("com.pelvedex.unofficial.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.pelvedex.unofficial.extra.FILENAME", cacheFileName);
            this.saving = true;
            this.savingFileName = cacheFileName;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader under the same guards as saveCache. The loaded map replaces cache
     * only when AudioCacheLoaderReceiver gets LOADED for the name still held in loadingFileName.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null
                && cacheFileName.length() > 0
                && this.cache != null
                && !cacheFileName.equals(this.loadingFileName)) {

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvedex.unofficial.extra.FILENAME", cacheFileName);
            this.loading = true;
            this.loadingFileName = cacheFileName;
            startService(intent);

            // A load that was waiting as pending is now under way, so the pending slot is cleared.
            if (cacheFileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Example: with "a.dat" loaded, requestCache("b.dat") stores "b.dat" as pending and saves
     * "a.dat"; when the saver reports back, its receiver calls loadCache("b.dat"). Requesting
     * "a.dat" again only clears any pending name. With nothing loaded, the file is loaded straight
     * away. An empty name does nothing.
     */
    public final void requestCache(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (this.loadedFileName != null && this.loadedFileName.length() != 0) {
                if (!cacheFileName.equals(this.loadedFileName)) {
                    // Save the loaded cache first; the pending one is loaded once saving finishes.
                    this.pendingFileName = cacheFileName;
                    saveCache(this.loadedFileName);
                    return;
                }
                this.pendingFileName = "";
            } else {
                loadCache(cacheFileName);
            }
        }
    }

    public final void cancelDownload(String fileUri) {

        if (this.cache == null || fileUri == null || fileUri.length() <= 0) {
            return;
        }

        // A cancel request is sent only for an item in DOWNLOADING state; a QUEUED item or one in
        // any other state is left alone.
        final CacheItem.Status status = this.cache.getStatus(fileUri);
        if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
            // The CANCEL action goes to FileDownloader; its CANCELLED broadcast is what sets the
            // item to CANCELLED in FileDownloaderReceiver.
            final Intent intent = new Intent("com.pelvedex.unofficial.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fileUri);
            startService(intent);
        }
    }

    /**
     * Returns false unless the cache exists, the URL is non-empty, the device is online and the
     * item is complete. An item with no stored path counts as deleted. If the file is already
     * gone, the item is reset to not complete and READY. Otherwise a FileDeleteTask removes the
     * file, and true is returned before it finishes.
     */
    public final boolean deleteItem(String fileUri) {
        if (this.cache != null && fileUri != null && fileUri.length() > 0 && NetworkUtil.isOnline()
                && this.cache.isComplete(fileUri)) {

            final String filePath = this.cache.getFilePath(fileUri);
            if (filePath == null || filePath.length() <= 0) {
                return true;
            }

            if (new File(filePath).exists()) {

                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean success) {

                        Intent intent;
                        AudioCacheService cacheService = AudioCacheService.this;

                        // On success the item goes back to not complete and READY, so a later
                        // download fetches it again, and DELETED carries both the URL and the
                        // former path.
                        if (success) {
                            cacheService.setComplete(fileUri, false);
                            cacheService.setStatus(fileUri, CacheItem.Status.READY);
                            intent = new Intent();
                            intent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fileUri);
                            intent.putExtra("com.pelvedex.unofficial.extra.TO_PATH", filePath);
                        } else {
                            // On failure the item state is left unchanged, and an ERROR broadcast
                            // carries a localised message naming the path.
                            final String message = cacheService.getString(R.string.unable_to_delete_file, filePath);
                            intent = new Intent();
                            intent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE", message);
                            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fileUri);
                        }
                        cacheService.sendBroadcast(intent);
                    }
                }).execute(filePath);
                return true;
            }
            this.cache.setComplete(fileUri, false);
            this.cache.setStatus(fileUri, CacheItem.Status.READY);
            return true;
        }
        return false;
    }

    /**
     * Used by both the loader and the saver receivers; FILENAME here is a cache file name, not an
     * audio URL.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvedex.unofficial.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. Each branch acts only when FILENAME matches
     * loadingFileName, so results from a superseded load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvedex.unofficial.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = fileName;
                    // The loaded map replaces the current one wholesale, and the listener attached
                    // in onCreate stays on the old map, so a new forwarding listener is attached
                    // below.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.pelvedex.unofficial.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // Same forwarding as in onCreate: broadcast STATUS_CHANGE first, then tell the
                    // outside listener if one is set.
                    AudioCacheService.this.cache.setListener(new CacheListener() {

                        @Override
                        public void onStatusChanged(String fileUri, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(fileUri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fileUri, status);
                            }
                        }
                    });
                    // Re-announces the result under the AudioCache action with the same file name.
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.pelvedex.unofficial.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.pelvedex.unofficial.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.pelvedex.unofficial.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName. Whatever the outcome (SAVED,
     * CANCELLED or ERROR), a pending cache file is loaded afterwards, so a failed save does not
     * block switching caches.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvedex.unofficial.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pelvedex.unofficial.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when the names match; the clear
                        // on the next line also covers the case where loadCache ignored the call.
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.pelvedex.unofficial.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.pelvedex.unofficial.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader results to item state, only for URLs that already have an item;
     * broadcasts for other URLs are ignored. DOWNLOADING is tested in its own if, then DOWNLOADED,
     * CANCELLED and ERROR in an else-if chain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromFileUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                if (fromFileUri != null && fromFileUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromFileUri)) {
                    final String toFilePath = intent.getStringExtra("com.pelvedex.unofficial.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromFileUri, CacheItem.Status.DOWNLOADING);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromFileUri);
                    downloadingIntent.putExtra("com.pelvedex.unofficial.extra.TO_PATH", toFilePath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromFileUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                if (fromFileUri != null && fromFileUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromFileUri)) {
                    final String toFilePath = intent.getStringExtra("com.pelvedex.unofficial.extra.TO_PATH");
                    // The item is flagged complete and then set to DOWNLOADED; download later
                    // relies on this flag, together with the file's existence, to skip a refetch.
                    AudioCacheService.this.cache.setComplete(fromFileUri, true);
                    AudioCacheService.this.cache.setStatus(fromFileUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY is read from the downloader's broadcast, defaulting to false when
                    // absent, and passed on unchanged.
                    final boolean playOnComplete = intent.getBooleanExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false);

                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromFileUri);
                    downloadedIntent.putExtra("com.pelvedex.unofficial.extra.TO_PATH", toFilePath);
                    downloadedIntent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", playOnComplete);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.pelvedex.unofficial.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromFileUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                if (fromFileUri != null && fromFileUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromFileUri)) {
                    AudioCacheService.this.cache.setStatus(fromFileUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.pelvedex.unofficial.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromFileUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                if (fromFileUri != null && fromFileUri.length() > 0 && AudioCacheService.this.cache.hasItem(fromFileUri)) {
                    AudioCacheService.this.cache.setStatus(fromFileUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pelvedex.unofficial.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The screens read the url from FROM_URI and the message from
                        // ERROR_MESSAGE. Without a message, broadcastError sends FILE as an empty string.
                        errorIntent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromFileUri);
                        errorIntent.putExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // The field initialiser already creates a map, so in practice this replaces the shared
        // EMPTY instance if cache was set to it.
        if (this.cache == null
                || this.cache == AudioCacheMap.EMPTY) {

            this.cache = new AudioCacheMap();
        }

        // Each status change reported by the map is broadcast as STATUS_CHANGE and then passed to
        // the outside listener, if any.
        this.cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromFileUri, CacheItem.Status status) {
                broadcastStatus(fromFileUri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromFileUri, status);
                }
            }
        });

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (this.downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelvedex.unofficial.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelvedex.unofficial.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.pelvedex.unofficial.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelvedex.unofficial.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelvedex.unofficial.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, saverFilter);
                // Save tracking starts clear together with the receiver that ends it.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.pelvedex.unofficial.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelvedex.unofficial.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelvedex.unofficial.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU), a receiver registered for non-system broadcasts must state
     * whether it is exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older
     * versions take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's SAVED, CANCELLED or
        // ERROR result is not handled by this service.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Saves under the loaded name; if nothing was loaded the name is empty and saveCache does
        // nothing. This must run before cache is set to null, because saveCache skips a null
        // cache.
        saveCache(this.loadedFileName);

        if (this.cache != null) {
            // The listener is detached so the old map no longer calls back into this service.
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM do nothing here; the start itself creates the service, running
        // onCreate and registering its receivers.
        if (action.equals("com.pelvedex.unofficial.AudioCache.action.START")) {

        } else if (action.equals("com.pelvedex.unofficial.AudioCache.action.SAVE_CACHE")) {
            final String extraFileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, and
            // LOAD_CACHE uses the same default, so both address the same file.
            final String fileName = extraFileName == null || extraFileName.length() == 0 ? "com.pelvedex.unofficial_cache.dat" : extraFileName;
            saveCache(fileName);

        } else if (action.equals("com.pelvedex.unofficial.AudioCache.action.LOAD_CACHE")) {
            final String extraFileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
            final String fileName = extraFileName == null || extraFileName.length() == 0 ? "com.pelvedex.unofficial_cache.dat" : extraFileName;
            loadCache(fileName);

        } else if (action.equals("com.pelvedex.unofficial.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pelvedex.unofficial.AudioCache.action.DOWNLOAD")) {
            // The intent's OVERWRITE extra becomes download's force flag, so OVERWRITE true
            // refetches even a cached file.
            download(intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelvedex.unofficial.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false));
        } else if (action.equals("com.pelvedex.unofficial.AudioCache.action.DELETE")) {
            // The delete outcome arrives as a DELETED or ERROR broadcast; the return value is not
            // used.
            deleteItem(intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, if the process is killed the system does not recreate the service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }

}
