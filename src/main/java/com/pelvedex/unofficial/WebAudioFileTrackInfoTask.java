package com.pelvedex.unofficial;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of an audio file in the app's assets. A file has no stream status, so the result is
 * StreamInfo.empty(); the descriptor the caller opened is closed here.
 */
public class WebAudioFileTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public WebAudioFileTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        for(AssetFileDescriptor file : files) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return StreamInfo.empty();
    }
}
