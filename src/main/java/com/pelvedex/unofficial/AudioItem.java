package com.pelvedex.unofficial;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: a remote file, a stream, a local file or an asset of the playlist's
 * audio folder (a url without a scheme). duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /**
     * How the item is played: FILE can be downloaded, ON_DEMAND and LIVE are only streamed.
     */
    public enum Stream {
        FILE,
        ON_DEMAND,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", null, null, null, null, null, 0, Stream.FILE, null);

    public final String url;
    public final String title;
    public final String artist;
    public final String album;
    public final String description;
    public final String pubDate;
    public final int duration;
    public final Stream stream;
    public final String mimeType;

    public AudioItem(String url, String title, String artist, String album, String description, String pubDate, int duration, Stream stream, String mimeType) {
        this.url = url;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.description = description;
        this.pubDate = pubDate;
        this.duration = duration;
        this.stream = stream != null ? stream : Stream.FILE;
        this.mimeType = mimeType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe isSameAs: false when either item is null.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * The same track: the urls are equal (the other fields may differ, e.g. after a refresh).
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && this.url != null && this.url.equals(other.url);
    }

    public boolean isLive() {
        return this.stream.isLive();
    }

    public boolean isStreamed() {
        return this.stream != Stream.FILE;
    }

    private boolean isRemote() {
        return this.url != null && (this.url.regionMatches(true, 0, "http://", 0, 7) || this.url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A remote file that the cache can download.
     */
    public boolean isDownloadable() {
        return this.stream == Stream.FILE && this.isRemote();
    }

    /**
     * On this device: an asset, a file path or a file:/content: uri.
     */
    public boolean isLocalFile() {
        return this.url != null && this.url.length() > 0 && !this.isRemote();
    }

    /**
     * A path relative to the playlist's audio folder in the app's assets.
     */
    public boolean isAsset() {
        return this.isLocalFile() && !this.url.startsWith("/") && !this.url.contains(":");
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if(!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem)o;
        return this.duration == other.duration && this.stream == other.stream
                && ObjectUtils.areEqual(this.url, other.url) && ObjectUtils.areEqual(this.title, other.title)
                && ObjectUtils.areEqual(this.artist, other.artist) && ObjectUtils.areEqual(this.album, other.album)
                && ObjectUtils.areEqual(this.description, other.description) && ObjectUtils.areEqual(this.pubDate, other.pubDate)
                && ObjectUtils.areEqual(this.mimeType, other.mimeType);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.url, this.title, this.artist, this.album, this.description, this.pubDate, this.duration, this.stream, this.mimeType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.description);
        dest.writeString(this.pubDate);
        dest.writeInt(this.duration);
        dest.writeString(this.stream.name());
        dest.writeString(this.mimeType);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), Stream.valueOf(in.readString()), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
