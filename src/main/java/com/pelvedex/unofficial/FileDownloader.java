/*
 * Downloads one URI to a file path per queued intent on the IntentService worker thread and
 * reports each step as a broadcast: downloading, progress, downloaded, error or cancelled. Cancel
 * requests come through onStartCommand on the main thread while a download may still be running.
 * They set the volatile cancelled flags on the service and on the current progress listener, and
 * the transfer reads those flags through the listener's return value. onHandleIntent checks the
 * flags once downloadFile returns to pick between a CANCELLED and a DOWNLOADED broadcast. fromUri,
 * cancelled and progressListener are the state the two threads share.
 */
package com.pelvedex.unofficial;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
     * to match cancel requests; volatile makes the latest value visible to both.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy and checked after the download returns; nothing
     * here resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Progress callback for a single download; it keeps its own copy of the URI, so its broadcasts
     * name the download it was made for.
     */
    private final class DownloadProgressListener implements HttpTransfer.ProgressCallback {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Sends progress only while not cancelled and gives the flag back to HttpTransfer as the
         * return value. Example: after addBytes(1000) and addBytes(500), onProgress(700)
         * broadcasts 700 of 1500.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes);
            return cancelled;
        }

        @Override
        public final void addBytes(long n) {
            totalBytes += n;
        }
    }

    /**
     * Replaced for each download so that a cancel and onDestroy can flag the listener of the
     * running transfer.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or the existing file when clobber is false, or null on null
     * arguments or an I/O failure; the IllegalArgumentException for a name that can't be guessed
     * is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean clobber) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File actualFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in song.mp3 is
        // saved as song.mp3 inside that directory.
        if (actualFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            actualFile = new File(actualFile, fileName);
        }

        if (!clobber && actualFile.exists()) {
            // file exists, and we don't want to clobber it
            return actualFile;
        }

        // get a wifi lock, to keep the Wi-Fi radio awake during the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock can't be acquired, the failure is logged and the download goes
                    // on without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            String target = actualFile.getAbsolutePath();
            // DOWNLOADING goes out before the connection opens, so receivers see it even when the
            // request then fails.
            broadcastDownloading(fromUri, target);

            progressListener = new DownloadProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // The content type is checked before any bytes are written; its
                // FileNotFoundException is an IOException, so it lands in the catch below as an
                // ERROR broadcast.
                if (unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpTransfer.downloadToFile(conn, actualFile, progressListener);
            }
            // This line is also reached when openConnection returned null, in which case the file
            // comes back with nothing downloaded.
            return actualFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // Runs on every exit, thrown exceptions included, so the lock is never held past the
            // call.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Sets both flags so that a transfer still running on the worker thread sees the stop.
        this.cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; it carries no TO_PATH and is no download.
        if ("com.pelvedex.unofficial.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.pelvedex.unofficial.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelvedex.unofficial.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelvedex.unofficial.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean clobber = intent.getBooleanExtra("com.pelvedex.unofficial.extra.OVERWRITE", true);

        if (this.fromUri == null || toPath == null) {
            // A missing URI or path is reported as an error, and nothing is downloaded.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, clobber);
        // Checked after the download returns, so a cancel sends CANCELLED instead of DOWNLOADED
        // even when a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        }
        if (f != null) {
            boolean autoplay = intent.getBooleanExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false);
            broadcastDownloaded(fromUri, f.getAbsolutePath(), autoplay);
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect here
     * right away instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.pelvedex.unofficial.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                // A null URI cancels whatever is running; a non-empty URI cancels only when it
                // equals the current download; an empty string cancels nothing.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri)) {
                    this.cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to the queue, and onHandleIntent skips
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The broadcast helpers send implicit intents in the default category; receivers match on the
     * action and read FROM_URI to tell downloads apart.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
        i.putExtra("com.pelvedex.unofficial.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent i = new Intent();
        i.setAction("com.pelvedex.unofficial.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
        i.putExtra("com.pelvedex.unofficial.extra.PROGRESS_BYTES", progressBytes);
        i.putExtra("com.pelvedex.unofficial.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
        i.putExtra("com.pelvedex.unofficial.extra.TO_PATH", toPath);
        i.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", autoplay);
        sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String error) {
        Intent i = new Intent();
        i.setAction("com.pelvedex.unofficial.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
        i.putExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE", error);
        sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri) {
        Intent i = new Intent();
        i.setAction("com.pelvedex.unofficial.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.pelvedex.unofficial.extra.FROM_URI", fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }
}
