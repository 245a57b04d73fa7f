package com.pelvedex.unofficial;

public interface TrackInfoListener {
    /**
     * Called on the main thread with the lookup's result, StreamInfo.empty() when there is none.
     */
    void onTrackInfo(StreamInfo info);
}
