package com.pelvedex.unofficial;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The preferences screen, built from res/xml/podcast_preferences.xml.
 */
public class PodcastPreferences extends PreferenceActivity {

    /** Key of the stream mode preference; its values are the StreamMode names. */
    public static final String KEY_STREAM_MODE = "stream_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * Returns the stored stream mode, STREAM when none is stored.
     */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_MODE, StreamMode.STREAM.name()));
    }
}
