package com.pelvedex.unofficial;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME in the app's files directory, one intent at a
 * time on a worker thread, and answers with SAVED, CANCELLED (the service was stopped before the
 * write) or ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.pelvedex.unofficial.extra.AUDIO_CACHE");
        String action = "com.pelvedex.unofficial.AudioCacheSaver.broadcast.ERROR";
        if (fileName != null && fileName.length() > 0 && cache != null) {
            final AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
            FileOutputStream out = null;
            try {
                final byte[] data = cache.toJson().toString().getBytes("UTF-8");
                if (this.cancelled) {
                    action = "com.pelvedex.unofficial.AudioCacheSaver.broadcast.CANCELLED";
                } else {
                    out = file.startWrite();
                    out.write(data);
                    file.finishWrite(out);
                    action = "com.pelvedex.unofficial.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelvedex.unofficial.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
