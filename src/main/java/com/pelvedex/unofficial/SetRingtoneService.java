/*
 * On the worker thread of an IntentService, reads the item, folder and type extras and copies the
 * audio, from the app's assets or from its URL, into the external files folder for that sound
 * type. It then registers the copy in MediaStore with the matching IS_ flag and points the system
 * default for the type at the new row.
 */
package com.pelvedex.unofficial;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio to app storage and makes it the ringtone (type 1), notification sound (2)
 * or alarm sound (4), as RINGTONE_TYPE says. Broadcasts RINGTONE_SET, or ERROR when any step
 * fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra keys read by this service.
     */
    public static final String AUDIO_ITEM = "com.pelvedex.unofficial.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.pelvedex.unofficial.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.pelvedex.unofficial.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the result broadcast, which is sent with CATEGORY_DEFAULT and no extras.
     */
    public static final String RINGTONE_SET = "com.pelvedex.unofficial.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.pelvedex.unofficial.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = RINGTONE_SET;
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the URL's path: a path of /shows/ep1.mp3 gives
            // ep1.mp3, so items with the same file name write over the same file.
            File file = new File(getExternalFilesDir(directory), new File(Uri.parse(item.url).getPath()).getName());
            // Asset items live under the playlist's audio folder, as in the track info look-up.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies 8 KB at a time until read returns -1; out is closed before in.
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Uses audio/mpeg when the item has no MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, item.mimeType != null ? item.mimeType : "audio/mpeg");
            // Each flag is true only for its own type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Catching Exception also covers a missing item extra, whose null fails at item.url.
            action = ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
