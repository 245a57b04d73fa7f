package com.pelvedex.unofficial;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with their play settings. The current index is -1 until a track is
 * chosen. The playlist is identified by itemsUri ("folder/id"): the folder holds its asset audio,
 * and a refreshed copy of the same feed matches the old one.
 */
public class Playlist {

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * What happens when a track ends with repeat OFF: MANUAL stops, AUTOMATIC plays the next one.
     */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    public enum Repeat {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Who asks for the next track: the user (MANUAL) or the end of the current one (AUTOMATIC).
     */
    public enum Trigger {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The type in Podcast32911_track_types that names a podcast feed.
     */
    static final String TYPE_PODCAST = "podcast";

    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String itemsUri;
    public String audioFolder;
    /**
     * The screen class that shows one item, and its simple name.
     */
    public String className;
    public String classNameFragment;
    public Order shuffleOrder;
    public Advance advanceMode;
    public Repeat repeat;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * When the items were built (ms), so the manager can tell a saved playlist's age.
     */
    long created = System.currentTimeMillis();
    private int currentIndex = -1;

    Playlist(String itemsUri, String className, Order shuffleOrder, Advance advanceMode, Repeat repeat) {
        this.itemsUri = itemsUri;
        if(itemsUri != null) {
            int slash = itemsUri.lastIndexOf('/');
            this.id = itemsUri.substring(slash + 1);
            this.audioFolder = slash > 0 ? itemsUri.substring(0, slash) : "";
        }

        this.className = className;
        this.classNameFragment = className != null ? className.substring(className.lastIndexOf('.') + 1) : "";
        this.shuffleOrder = shuffleOrder != null ? shuffleOrder : Order.SEQUENTIAL;
        this.advanceMode = advanceMode != null ? advanceMode : Advance.MANUAL;
        this.repeat = repeat != null ? repeat : Repeat.OFF;
    }

    /**
     * True when Podcast32911_track_types names a podcast feed, which the manager must expand.
     */
    public static boolean isExpandable(Context context) {
        for(String type : context.getResources().getStringArray(R.array.Podcast32911_track_types)) {
            if(TYPE_PODCAST.equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Nothing needs preparing before playlists are compared; kept for the callers.
     */
    public static void prepare() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * @return the item, or null for an invalid index
     */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * @return the first index whose item has this url, or -1
     */
    public int indexOf(String url) {
        for(int i = 0; i < this.items.size(); i++) {
            if(ObjectUtils.areEqual(url, this.items.get(i).url)) {
                return i;
            }
        }

        return -1;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An invalid index clears the selection (-1).
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == this.currentIndex;
    }

    /**
     * The same playlist (not necessarily the same items): same itemsUri and item class.
     */
    public boolean matches(Playlist other) {
        return other != null && (other == this
                || ObjectUtils.areEqual(this.itemsUri, other.itemsUri) && ObjectUtils.areEqual(this.className, other.className));
    }

    /**
     * Moves to the next track. A MANUAL trigger always moves (wrapping only with ALL_TRACKS); at
     * the end of a track (AUTOMATIC) ONE_TRACK keeps the track, ALL_TRACKS moves and wraps, and
     * with OFF the advance mode decides (MANUAL stops). SHUFFLE picks another track at random.
     *
     * @return the new current index, or -1 when playback should stop (the index is unchanged)
     */
    public int next(Trigger trigger) {
        int size = this.items.size();
        if(trigger == Trigger.AUTOMATIC) {
            if(this.repeat == Repeat.ONE_TRACK) {
                return this.isValidIndex(this.currentIndex) ? this.currentIndex : -1;
            }

            if(this.repeat == Repeat.OFF && this.advanceMode == Advance.MANUAL) {
                return -1;
            }
        }

        int index;
        if(this.shuffleOrder == Order.SHUFFLE && size > 1) {
            index = (this.currentIndex + 1 + random.nextInt(size - 1)) % size;
        } else {
            index = this.currentIndex + 1;
        }

        if(index >= size) {
            if(this.repeat != Repeat.ALL_TRACKS || size == 0) {
                return -1;
            }

            index = 0;
        }

        this.currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous track, wrapping to the last only with ALL_TRACKS. Without a current
     * track it goes to the first.
     *
     * @return the new current index, or -1 when there is none (the index is unchanged)
     */
    public int previous() {
        int size = this.items.size();
        if(size == 0) {
            return -1;
        }

        int index = this.currentIndex == -1 ? 0 : this.currentIndex - 1;
        if(index < 0) {
            if(this.repeat != Repeat.ALL_TRACKS) {
                return -1;
            }

            index = size - 1;
        }

        this.currentIndex = index;
        return index;
    }

    /**
     * Makes playlists for the screens. build() fills the items from the Podcast32911_track_*
     * arrays unless they name a feed; then the manager's EXPAND fills them.
     */
    public static class Builder {
        public String itemsUri;
        public String itemClassName;
        public Order shuffleMode = Order.SEQUENTIAL;
        public Advance advanceMode = Advance.MANUAL;
        public Repeat repeatMode = Repeat.OFF;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(this.itemsUri, this.itemClassName, this.shuffleMode, this.advanceMode, this.repeatMode);
            if(this.context != null && !isExpandable(this.context)) {
                try {
                    playlist.items = Podcast32911_PlaylistManager.readItems(this.context, R.array.Podcast32911_track_files,
                            R.array.Podcast32911_track_titles, R.array.Podcast32911_track_descriptions, R.array.Podcast32911_track_types, playlist);
                } catch (IOException e) {
                    // Only fetching a feed throws, and these arrays name none.
                }
            }

            return playlist;
        }
    }
}
