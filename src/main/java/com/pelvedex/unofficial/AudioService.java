package com.pelvedex.unofficial;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist the screens hand over with setPlaylist. PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT arrive as intents; the state is broadcast with category DEFAULT and kept in
 * the playlist's playbackState. Positions and durations are milliseconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "com.pelvedex.unofficial.audio.action.";
    private static final String BROADCAST = "com.pelvedex.unofficial.broadcast.";
    private static final String EXTRA = "com.pelvedex.unofficial.extra.";

    /**
     * The screen type that drives the service, sent back with every STATE_CHANGED.
     */
    public int playerType;
    /**
     * Index of the current track in the playlist, -1 when it holds none.
     */
    public int trackNumber = -1;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    /**
     * Position to seek to once the player is prepared; 0 or less starts at the beginning.
     */
    private int pendingSeek;
    private boolean cacheEnabled;
    private boolean playbackEnabled = true;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioService.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheService = null;
        }
    };

    public static String getPlayAction() {
        return ACTION + "PLAY";
    }

    public static String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public static String getStopAction() {
        return ACTION + "STOP";
    }

    public static String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public static String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The playlist that TRACK_INDEX of the next PLAY refers to. The current track keeps playing;
     * trackNumber becomes its index in the new playlist (-1 when absent).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.trackNumber = playlist != null ? playlist.indexOf(this.currentItem.url) : -1;
        if(playlist != null) {
            playlist.playbackState = this.trackNumber != -1 ? this.playbackState : PlaybackState.Stopped;
        }
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    /**
     * True while the current track plays from its url rather than a local or cached file.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    /**
     * True while the current track plays from the cache's complete copy.
     */
    public boolean isFromCache() {
        return this.fromCache;
    }

    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if(this.prepared) {
            this.player.seekTo(position);
        } else {
            this.pendingSeek = position;
        }

        this.broadcastPosition(position);
    }

    /**
     * Never null: AudioItem.empty() without a current track.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public boolean hasCurrentTrack() {
        return this.currentItem != AudioItem.empty();
    }

    public String getNowPlayingText() {
        if(!this.hasCurrentTrack()) {
            return this.getString(R.string.no_track);
        }

        return this.currentItem.title != null && this.currentItem.title.length() > 0 ? this.currentItem.title : this.currentItem.url;
    }

    public Playlist.Order getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleOrder : Playlist.Order.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.Repeat mode) {
        if(this.playlist != null) {
            this.playlist.repeat = mode;
        }
    }

    /**
     * With the cache enabled, a track whose download is complete plays from the cached file.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    /**
     * False makes the service ignore PLAY until it is enabled again.
     */
    public void setPlaybackEnabled(boolean enabled) {
        this.playbackEnabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.bindService(new Intent("com.pelvedex.unofficial.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if(action == null) {
            return Service.START_NOT_STICKY;
        }

        if(intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        }

        if(action.equals(getPlayAction())) {
            if(this.playbackEnabled) {
                this.play(intent.getIntExtra(EXTRA + "TRACK_INDEX", this.trackNumber), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
            }
        } else if(action.equals(getPauseAction())) {
            this.pause();
        } else if(action.equals(getStopAction())) {
            this.stop();
        } else if(action.equals(getPreviousAction())) {
            this.advance(false);
        } else if(action.equals(getNextAction())) {
            this.advance(true);
        }

        // START needs only the service to exist.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.unbindService(this.cacheConnection);
        super.onDestroy();
    }

    /**
     * Starts track index of the playlist at seekTo (ms; below 0 keeps the position). The
     * current track, once prepared, resumes instead of being prepared again.
     */
    private void play(int index, int seekTo) {
        if(this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        this.playlist.setCurrentIndex(index);
        if(this.prepared && index == this.trackNumber && item.isSameAs(this.currentItem)) {
            if(seekTo >= 0) {
                this.player.seekTo(seekTo);
            }

            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }

        // The track left behind keeps its position; no Stopped comes between the two tracks.
        if(this.prepared) {
            this.broadcastPosition(this.player.getCurrentPosition());
        }

        this.releasePlayer();
        boolean trackChanged = index != this.trackNumber || !item.isSameAs(this.currentItem);
        if(trackChanged) {
            this.setCacheStatus(CacheItem.Status.STOPPED);
        }

        this.trackNumber = index;
        this.currentItem = item;
        this.pendingSeek = seekTo;
        this.setState(PlaybackState.Preparing);
        if(trackChanged) {
            this.sendBroadcast(this.newBroadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            this.sendBroadcast(this.newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        }

        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if(item.isAsset()) {
                String folder = this.playlist.audioFolder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if(this.cacheEnabled && this.cacheService != null && this.cacheService.isComplete(item.url)) {
                this.player.setDataSource(this.cacheService.getFilePath(item.url));
                this.fromCache = true;
            } else {
                this.player.setDataSource(item.url);
                this.streaming = !item.isLocalFile();
            }

            this.player.prepareAsync();
        } catch (Exception e) {
            this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if(this.playbackState == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
            this.broadcastPosition(this.player.getCurrentPosition());
        } else if(this.playbackState == PlaybackState.Preparing) {
            // onPrepared leaves a paused track unstarted.
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if(this.prepared) {
            this.broadcastPosition(this.player.getCurrentPosition());
        }

        this.releasePlayer();
        if(this.playbackState != PlaybackState.Stopped) {
            this.setState(PlaybackState.Stopped);
        }
    }

    /**
     * The user's previous or next: plays the track the playlist moves to, if any.
     */
    private void advance(boolean forward) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(this.trackNumber);
            int index = forward ? this.playlist.next(Playlist.Trigger.MANUAL) : this.playlist.previous();
            if(index != -1) {
                this.play(index, 0);
            }
        }
    }

    private void releasePlayer() {
        if(this.player != null) {
            this.player.release();
            this.player = null;
        }

        this.prepared = false;
        this.streaming = false;
        this.fromCache = false;
    }

    private void setState(PlaybackState state) {
        this.playbackState = state;
        if(this.playlist != null && this.trackNumber != -1) {
            this.playlist.playbackState = state;
        }

        // The list shows the current track's play status from the cache.
        if(state != PlaybackState.Preparing) {
            this.setCacheStatus(state == PlaybackState.Playing ? (this.streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING)
                    : state == PlaybackState.Paused ? CacheItem.Status.PAUSED : CacheItem.Status.STOPPED);
        }

        this.sendBroadcast(this.newBroadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", this.playerType).putExtra(EXTRA + "CURRENT_ITEM", this.currentItem));
    }

    private void setCacheStatus(CacheItem.Status status) {
        if(this.cacheService != null && this.hasCurrentTrack()) {
            this.cacheService.setStatus(this.currentItem.url, status);
        }
    }

    private void broadcastPosition(int position) {
        this.sendBroadcast(this.newBroadcast("POSITION_CHANGED").putExtra(EXTRA + "FILE", this.currentItem.url)
                .putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        if(this.pendingSeek > 0) {
            mp.seekTo(this.pendingSeek);
        }

        if(this.playbackState == PlaybackState.Preparing) {
            mp.start();
            this.setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks what follows: the same track (ONE_TRACK), the next one, wrapping with
     * ALL_TRACKS, or none (-1), which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track starts over next time.
        this.broadcastPosition(0);
        this.releasePlayer();
        int index = -1;
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(this.trackNumber);
            index = this.playlist.next(Playlist.Trigger.AUTOMATIC);
        }

        if(index != -1) {
            this.play(index, 0);
        } else {
            this.setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.sendBroadcast(this.newBroadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", this.getString(R.string.error_playing_audio)));
        return true;
    }
}
