/*
 * Holds the state of one cached audio track: a Status whose getText looks up its display text in
 * the given context's resources, a completion flag, a saved position and a file path.
 */
package com.pelvedex.unofficial;

import android.content.Context;

/**
 * One entry of the audio cache. progress is the saved playback position in milliseconds.
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * String resource id for this status; getText resolves it through the context passed in.
         */
        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        public String getText(Context context) {
            return context.getString(this.textId);
        }
    }

    /**
     * A new entry starts at NONE with an empty, non-null file path.
     */
    public Status status = Status.NONE;
    public boolean complete;
    public int progress;
    public String filePath = "";

    /**
     * Returns a fresh instance on each call, so a caller may change it without touching other
     * entries.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
