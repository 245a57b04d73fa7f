/*
 * The map has two serial forms holding the same four fields per url. toJson and fromJson serve the
 * index file that AudioCacheSaver writes and AudioCacheLoader reads. writeToParcel and CREATOR
 * carry the map in intents to and from those services. Reads of an unknown url fall back to
 * CacheItem.empty() without adding it, while every setter adds the item through obtain.
 */
package com.pelvedex.unofficial;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: a CacheItem per url. Setting a value for an unknown url adds an item for it.
 * The listener hears every change of an item's status. The methods are synchronized, because the
 * saver's worker thread and the screens' background tasks use the map too.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by url and guarded by this object's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Read under the lock but called outside it, in setStatus.
     */
    private CacheListener listener;

    /**
     * Not synchronized itself: synchronized callers hold the lock, and fromJson and
     * createFromParcel fill a map no other thread has yet.
     */
    private CacheItem obtain(String fileUri) {
        CacheItem item = this.items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fileUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileUri) {
        final CacheItem item = this.items.get(fileUri);
        // An unknown url is not added, so hasItem stays false after a read.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache directory on external storage (where Context.getExternalCacheDir points).
     */
    @Override
    public String getCacheDirPath() {
        // Built from the external storage root and a fixed package name, not from a Context.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelvedex.unofficial/cache").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileUri, int progress) {
        obtain(fileUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fileUri, int progress, CacheItem.Status status) {
        // The two calls take the lock separately, so another thread can see the new progress
        // before the new status; only the status change reaches the listener.
        setProgress(fileUri, progress);
        setStatus(fileUri, status);
    }

    @Override
    public void setStatus(String fileUri, CacheItem.Status status) {
        final CacheListener listener;
        synchronized (this) {
            final CacheItem item = obtain(fileUri);
            // A repeated status returns before the listener is called, so listeners hear real
            // changes only.
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = this.listener;
        }
        // Calling outside the synchronized block means a listener that calls back into the map, or
        // works slowly, does not hold the lock.
        if (listener != null) {
            listener.onStatusChanged(fileUri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fileUri, String filePath) {
        obtain(fileUri).filePath = filePath;
    }

    @Override
    public synchronized void setComplete(String fileUri, boolean isComplete) {
        obtain(fileUri).complete = isComplete;
    }

    @Override
    public synchronized boolean hasItem(String fileUri) {
        return this.items.containsKey(fileUri);
    }

    @Override
    public boolean isComplete(String fileUri) {
        // An unknown url reads the default values of CacheItem.empty().
        return getItem(fileUri).complete;
    }

    @Override
    public int getProgress(String fileUri) {
        return getItem(fileUri).progress;
    }

    @Override
    public CacheItem.Status getStatus(String fileUri) {
        return getItem(fileUri).status;
    }

    @Override
    public String getFilePath(String fileUri) {
        return getItem(fileUri).filePath;
    }

    @Override
    public String getFileName(String fileUri) {
        final String filePath = getFilePath(fileUri);
        // Gives an empty string when no path is stored; for example, a stored path ending in
        // /cache/ep1.mp3 gives ep1.mp3.
        return filePath != null && filePath.length() > 0 ? new File(filePath).getName() : "";
    }

    /**
     * The file for a url in the cache directory, named by the url's last path segment without its
     * query string, e.g. http://host/ep1.mp3?id=2 gives ep1.mp3. A url without a path segment gets
     * a name made from the url's hash.
     */
    @Override
    public String buildFilePath(String fileUri) {
        String fileName = Uri.parse(fileUri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = "audio_" + Integer.toHexString(fileUri.hashCode());
        }
        return new File(getCacheDirPath(), fileName).getAbsolutePath();
    }

    /**
     * Each url maps to an object with status (the enum's name), complete, progress and filePath,
     * and fromJson reads those same four keys.
     */
    synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("complete", item.complete)
                    .put("progress", item.progress)
                    .put("filePath", item.filePath));
        }
        return json;
    }

    /**
     * A download that was running when the index was saved is not running in this process, so its
     * item comes back QUEUED, which the list screen's cache sync restarts when online.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        final Iterator<String> urls = json.keys();
        while (urls.hasNext()) {
            final String url = urls.next();
            final JSONObject entry = json.getJSONObject(url);
            final CacheItem item = map.obtain(url);
            // An unknown status name makes valueOf throw IllegalArgumentException; the loader
            // catches it as an Exception and answers ERROR.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.complete = entry.getBoolean("complete");
            item.progress = entry.getInt("progress");
            item.filePath = entry.getString("filePath");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first, so createFromParcel knows how many records follow.
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            // Each record is written in the order url, status, complete, progress, filePath, and
            // createFromParcel must read it back in that order.
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            // The boolean travels as 1 or 0; any nonzero value reads back as true.
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // The loop runs count times; a count of 0 or less yields an empty map.
            for (int count = source.readInt(); count > 0; count--) {
                // obtain creates the item for the url read first, and the next reads fill its
                // fields in their written order.
                final CacheItem item = map.obtain(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.complete = source.readInt() != 0;
                item.progress = source.readInt();
                item.filePath = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
