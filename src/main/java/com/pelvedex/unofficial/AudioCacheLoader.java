package com.pelvedex.unofficial;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads the map saved by AudioCacheSaver from FILENAME in the app's files directory, one intent
 * at a time on a worker thread, and answers with LOADED (FILENAME and AUDIO_CACHE), CANCELLED
 * (the service was stopped before the answer) or ERROR (FILENAME).
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
        // The system creates the app's external cache directory, where AudioCacheMap puts the
        // downloads, on this call; from Android 11 the app cannot create it by itself.
        getExternalCacheDir();
        String action = "com.pelvedex.unofficial.AudioCacheLoader.broadcast.ERROR";
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            try {
                try {
                    final byte[] data = new AtomicFile(new File(getFilesDir(), fileName)).readFully();
                    cache = AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
                } catch (FileNotFoundException e) {
                    // Nothing saved yet (the first start): an empty cache is loaded, so the cache
                    // service knows its file name and saves the index under it later.
                    cache = new AudioCacheMap();
                }
                action = this.cancelled ? "com.pelvedex.unofficial.AudioCacheLoader.broadcast.CANCELLED" : "com.pelvedex.unofficial.AudioCacheLoader.broadcast.LOADED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelvedex.unofficial.extra.FILENAME", fileName);
        if ("com.pelvedex.unofficial.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            reply.putExtra("com.pelvedex.unofficial.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(reply);
    }
}
