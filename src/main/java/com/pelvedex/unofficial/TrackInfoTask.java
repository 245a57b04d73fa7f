package com.pelvedex.unofficial;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The lookup runs in doInBackground; its StreamInfo reaches the
 * listener on the main thread. A cancelled task (cancel, as AsyncTask has it) calls no listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if(this.listener != null) {
            this.listener.onTrackInfo(info);
        }
    }
}
