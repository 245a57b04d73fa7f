package com.pelvedex.unofficial;

import android.text.Html;

/**
 * A live stream's status as its server reports it. empty() is the one instance that stands for
 * "no status"; callers compare against it by identity.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    private StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a SHOUTcast-style status page (/7.html): an HTML body holding
     * "current,status,peak,max,unique,bitrate,title", where the title may hold commas. Anything
     * else gives empty().
     */
    public static StreamInfo parse(String answer) {
        if(answer == null) {
            return EMPTY;
        }

        // Drops the tags and decodes entities in the title.
        String[] values = Html.fromHtml(answer).toString().trim().split(",", 7);
        if(values.length < 7) {
            return EMPTY;
        }

        try {
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /**
     * The title now playing, "" when there is none.
     */
    public String getStreamTitle() {
        return this.streamTitle;
    }
}
