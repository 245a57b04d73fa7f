package com.pelvedex.unofficial;

/**
 * Track info of a remote file (an episode's url). A file has no stream status, so the result is
 * StreamInfo.empty() and the dialog shows the item's title and description.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {

    public HtmlTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        return StreamInfo.empty();
    }
}
