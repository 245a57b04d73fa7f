package com.pelvedex.unofficial;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedex.unofficial.AudioService.PlaybackState;

import java.util.Date;

/**
 * Displays a single audio episode from a podcast.
 *
 * Key Features:
 * - Loads playlist from Podcast32911_PlaylistManager
 * - Streams audio via AudioService
 */
public class Podcast32911_Episode extends AndromoActivity
{

    // Static Variables

    /** Enable download/caching feature for audio files */
    private static boolean downloadEnabled             = true;

    /** Shared navigation helper instance */
    private static ParentChecker navigationHelper  = new ParentChecker();


    // Instance Variables

    int classIndex = -1; // Index of this class in strings.xml arrays

    private boolean blinkOn;                               // True if the current time label is shown on the next blink

    private int toolbarColor;                              // Background color of toolbar

    private int textColor = 0xDFFFFFFF;                    // Text color of the controls

    /**
     * -1 means no track is shown; getCurrentUri then returns an empty URI.
     */
    private int trackIndex = -1;                           // Index of current track in playlist

    private boolean shareEnabled = true;                   // True if the share menu item is shown

    /**
     * Refreshed from the preferences in every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;     // Play locally cached files or download and play decision

    private Playlist playlist;                             // Current Playlist object

    /**
     * Created on the thread that builds the activity, the main thread, so delayed runnables may
     * touch views.
     */
    private final Handler handler = new Handler();         // Handler for delayed status updates

    private AudioService audioService;                     // Audio service (null if not bound)

    private AudioCacheService audioCacheService;           // Audio cache service (null if not bound)

    private boolean audioBound;                            // Audio service bound/unbound state

    /**
     * True from bindService until onStop, so onStart and startAudioService never bind twice while
     * a connection is pending.
     */
    private boolean audioBindRequested;

    private boolean cacheBound;                            // Audio cache service bound/unbound state

    /**
     * Same rule as audioBindRequested, for the cache service.
     */
    private boolean cacheBindRequested;

    private AudioServiceReceiver audioReceiver;            // Broadcast listener for AudioService

    private FileDownloaderReceiver downloadReceiver;       // Broadcast listener for the file downloader

    private AudioCacheServiceReceiver cacheReceiver;       // Broadcast listener for AudioCacheService

    private ImageButton playButton;                        // Play button object

    private ImageButton pauseButton;                       // Pause button object

    private TextView statusText;                           // Status display

    private SeekBar seekBar;                               // Seek bar object

    private TextView currentTimeText;                      // Current playback time display

    private TextView totalTimeText;                        // Total duration display

    private View buttonsView;                              // Container of the play/pause buttons

    private MenuItem gotoTrackItem;                        // "Go To The Current Track" toolbar menu item

    private MenuItem downloadItem;                         // "Download" menu item

    private MenuItem cancelDownloadItem;                   // "Cancel Download" menu item

    private MenuItem deleteItem;                           // "Delete Downloaded File" menu item

    private ProgressBar downloadProgress;                  // Progress bar for download in progress


    // Listener Classes

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service and we know its internal class.
            // Use the binder's reference to get the service.
            LocalBinder localBinder = (LocalBinder) service;
            // If the binder's reference yields null, the connection is ignored and audioBound
            // stays false; onStop still unbinds it, as it was requested.
            audioService = (AudioService) localBinder.serviceReference.get();

            if (audioService == null)
                return;

            audioBound = true;

            // If the audio service is already running we'll want to update the UI
            updateSeekBar();

            // If we have a Playlist...
            if (playlist != null)
            {
                // Get the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // Reconciles the two playlists. If the service has none, or an empty one, it gets
                // ours. If it holds the same tracks, the service's instance is adopted, so the
                // current index and playback state read later come from the object the service
                // updates. If it holds a different playlist that is preparing, playing or paused,
                // it is left alone so opening this screen does not interrupt it.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // If the playlist from the service has the same tracks...
                    if (playlist.matches(servicePlaylist))
                        playlist = servicePlaylist;

                    // Otherwise the service has another playlist...
                    else
                    {
                        PlaybackState ps = servicePlaylist.playbackState;

                        if ((ps == PlaybackState.Preparing) ||
                            (ps == PlaybackState.Playing)   ||
                            (ps == PlaybackState.Paused))
                        {
                            // Nothing to do, leave the service's playlist as is
                        }

                        // Otherwise if the service playlist is idle or stopped...
                        else
                        {
                            // Give the service our playlist and player type
                            audioService.setPlaylist(playlist);
                            // The value 2 must match the PLAYER_TYPE extra sent with the START and
                            // PLAY intents and the value checked in AudioServiceReceiver. With any
                            // other value, every STATE_CHANGED broadcast would look foreign and
                            // the controls would be reset to idle.
                            audioService.playerType = 2;
                        }
                    }
                }

                // Otherwise if the service doesn't have a playlist yet...
                else
                {
                    // Give the service our playlist and player type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto and download items depend on the service's playlist, so the menu is
                // rebuilt once the connection is known.
                supportInvalidateOptionsMenu();

                // If the audio service is in the paused state...
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getPlaybackState() == PlaybackState.Paused))
                {
                    // Get the item
                    AudioItem item = playlist.getCurrentItem();

                    // If the item is the current track...
                    if ((item != null) && (item.isSameAs(audioService.getCurrentItem())))
                    {
                        // Start the blinking
                        startBlinking();
                    }
                }
            }

            // Otherwise the Playlist is missing...
            else
            {
                // Get the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has a playlist and uses our player type...
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    // If the service playlist matches the current activity...
                    String activityClassName = Podcast32911_Episode.this.getClass().getName();

                    // Without a local playlist, the screen adopts the service's playlist only if
                    // its recorded class name or name fragment identifies this activity and it
                    // uses player type 2. The screen then shows the service's current track.
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment))
                    {
                        // Get the current track index
                        playlist = servicePlaylist;
                        // loadTrack also sets trackIndex, so afterwards isCurrentTrackActive is
                        // true for the track the service is on.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service and we know its internal class.
            // Use the binder's reference to get the service.
            LocalBinder localBinder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            // Unlike the audio connection, cacheBound is set even when the reference is null, so
            // onStop still unbinds this connection. The cache index is requested under the same
            // file name that onStop passes to saveCache and to the SAVE_CACHE intent, and that the
            // LOADED check compares against; the names must stay identical.
            cacheBound = true;

            // If the cache service was found...
            if (audioCacheService != null)
            {
                // Request the cache index be sent from the service
                audioCacheService.requestCache("Podcast32911_cache.dat");

                // If we have a Playlist...
                if (playlist != null)
                {
                    // Get the current track
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        // Update the status
                        updateCacheStatus(item.url);

                        // If the audio service isn't on this track...
                        boolean trackActive = (audioService != null) && playlist.matches(audioService.getPlaylist()) &&
                                (audioService.trackNumber == trackIndex);

                        // When the service is already on this track, the bar belongs to the live
                        // position, so the saved cache position is shown only for an inactive
                        // track.
                        if (!trackActive)
                        {
                            // Show the saved position
                            showSavedPosition(item.url);
                        }
                    }

                    // Update the menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // The label is visible on ticks where blinkOn was true and hidden on the others.
                // blinkOn starts false, so the first tick hides the label.
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        // The updater posts itself again every 1000 ms, but only while the service is playing. On
        // pause or stop the chain ends, and only updateSeekBar starts it again.
        @Override
        public void run()
        {
            // If the seek bar is visible and the media player is playing/paused...
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                // If the audio service is playing our playlist ...
                boolean correctTrack = (playlist != null) && (playlist.matches(audioService.getPlaylist()) &&
                        (audioService.trackNumber == trackIndex));

                // If we're on the same playlist and the current track is on display...
                if (correctTrack)
                {
                    // Get the current time
                    int position = audioService.getPosition();

                    // If we got the time...
                    if (position > 0)
                    {
                        // Update the progress bar and current time text
                        seekBar.setProgress(position);
                        // A position is written only while the service is on this playlist and
                        // track; otherwise another episode's time would appear on this bar.
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }

                    // Otherwise no answer...
                    else
                    {
                        // Reset the progress bar
                        seekBar.setProgress(0);
                        // A position of 0 or less, including no answer from the player, shows
                        // 0:00.
                        setCurrentTimeText("0:00");
                    }
                }

                // If the player is playing audio...
                if (audioService.isPlaying())
                {
                    // Queue the next progress update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    // Getters and Setters

    private SeekBar getSeekBar()
    {
        // onStop clears seekBar, so after a restart the view is looked up again on first use.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }


    // Methods

    /**
     * Loads the specified track into the UI without playing it
     *
     * @param trackIndex    Index of the track to load
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // trackIndex changes only when the index yields an item. An out-of-range index
                // leaves the previous track on screen.
                this.trackIndex = trackIndex;

                String text;

                String title = item.title;
                String description = item.description;
                String pubDate = "";

                // If there's a publication date...
                if ((item.pubDate != null) && (item.pubDate.length() > 0))
                {
                    Date date = DateParser.parse(item.pubDate);

                    Date now = new Date();

                    // An unparsable date falls back to the raw feed text rather than being hidden.
                    // Parsed dates become text relative to now, with minute granularity and
                    // abbreviated month names.
                    if (date != null)
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        pubDate = item.pubDate;
                }

                // Update the title
                TextView titleTextView = (TextView) findViewById(R.id.title_text);

                if (titleTextView != null)
                    titleTextView.setText(title);

                // If a track is selected in the playlist...
                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                if ((trackIndex != -1) && (playlist != null))
                {
                    // The display is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12
                    // to the x_of_y string.
                    int trackNum = trackIndex + 1;
                    text = getString(R.string.x_of_y, trackNum, playlist.size());

                    if (trackTextView != null)
                    {
                        trackTextView.setText(text);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Otherwise no track is selected...
                else
                {
                    if (trackTextView != null)
                        trackTextView.setVisibility(View.GONE);
                }

                // If we have a publication date...
                TextView dateTextView = (TextView)findViewById(R.id.date_text);

                if ((pubDate != null) && (pubDate.length() > 0))
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(pubDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Otherwise no publication should be shown...
                else
                {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                // If we have a description...
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

                if (descriptionTextView != null)
                {
                    // Only null is replaced by the placeholder; an empty description is shown as
                    // empty.
                    if (description == null)
                        description = getString(R.string.no_description);

                    descriptionTextView.setText(description);
                }

                // Update the artist
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistTextView != null)
                    {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Update the cache status
                updateCacheStatus(item.url);

                // Show the saved position
                showSavedPosition(item.url);

                // Set the duration and optionally update the seek bar
                if (item.duration > 0)
                {
                    // Set the duration
                    text = FormatUtils.formatDuration(item.duration);
                    setTotalTimeText(text);

                    SeekBar seekBar = getSeekBar();

                    // The seek bar max is item.duration * 1000, so a duration of 1800 gives
                    // 1800000. The bar also receives service and cache positions, so they must
                    // share this scale. The int product overflows for durations above 2147483.
                    // updateSeekBar replaces this max with the service's own duration once the
                    // track is prepared and active.
                    if (seekBar != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // The menu updates run after trackIndex is set, because they read the new track
                // through getCurrentUri.
                updateGotoItem();
                updateMenuItems();

                // If the audio service is available...
                if (audioService != null)
                {
                    // The buttons first follow the service's playing state, whichever track it is
                    // on. updateSeekBar narrows this to the active track when the state is
                    // Playing.
                    updatePlayButtons(audioService.isPlaying());

                    PlaybackState ps = audioService.getPlaybackState();

                    // If audio is playing...
                    if (ps == PlaybackState.Playing)
                    {
                        updateSeekBar();

                        stopBlinking();

                        // The cache status wins over PLAYING, so for example a STREAMING or
                        // DOWNLOADING status stays on screen. PLAYING is shown only when the cache
                        // is unbound or knows nothing of the file (NONE).
                        CacheItem.Status status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING);
                        showStatus(status);
                    }

                    // Otherwise if we're paused...
                    else if (ps == PlaybackState.Paused)
                    {
                        // PAUSED is shown whatever the cache status is, and the time label blinks
                        // while paused.
                        startBlinking();

                        showStatus(CacheItem.Status.PAUSED);
                    }

                    // Otherwise if we're stopped...
                    else if (ps == PlaybackState.Stopped)
                    {
                        // Stopped clears the bar to 0 even if the cache holds a saved position.
                        resetProgress();
                        stopBlinking();

                        CacheItem.Status status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED);
                        showStatus(status);
                    }

                    // Otherwise if we're preparing audio for playback...
                    else if (ps == PlaybackState.Preparing)
                    {
                        // Stop blinking, the status will be set in the broadcast receiver
                        stopBlinking();

                        // If a playlist is loaded...
                        if (playlist != null)
                        {
                            // Get the current track
                            AudioItem playlistItem = playlist.getItem(trackIndex);

                            // If the item is downloadable and it's not in the cache yet...
                            if ((playlistItem != null) && playlistItem.isDownloadable() &&
                                    ((audioCacheService == null) || !audioCacheService.isComplete(playlistItem.url)))
                            {
                                // Tell the user we're buffering
                                String message = getString(R.string.buffering);

                                // The buffering text appears only for downloadable items not yet
                                // complete in the cache, or when the cache is unbound; a complete
                                // file starts without it.
                                showStatusMessage(message);
                            }
                        }
                    }
                }

                // Build the analytics labels (results are not used)
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityLabels.getLabel(this, classIndex)).append(")");
            }
        }
    }

    /**
     * Returns whether the playlist is active
     * @return  True if the playlist is active, false if not
     */
    private boolean isPlaylistActive()
    {
        boolean active = false;

        // If we have the audio service and the current playlist...
        if ((audioService != null) && (playlist != null))
        {
            // If the audio service is from this playlist...
            Playlist servicePlaylist = audioService.getPlaylist();

            // Active here means only that the service holds a playlist matching ours; the service
            // may be on a different track.
            if (playlist.matches(servicePlaylist))
            {
                // The playlist is active
                active = true;
            }
        }

        return active;
    }

    /**
     * Returns true if the current track is active, meaning it's the audio service's track
     * @return  True if the track is active, false if not
     */
    private boolean isCurrentTrackActive()
    {
        boolean active = false;

        // If we have the audio service and the current playlist...
        if ((audioService != null) && (playlist != null))
        {
            // If the audio service is from this playlist...
            Playlist servicePlaylist = audioService.getPlaylist();

            // Stricter than isPlaylistActive: the service must also be on the displayed
            // trackIndex.
            if (playlist.matches(servicePlaylist) && (audioService.trackNumber == trackIndex))
                active = true;
        }

        return active;
    }

    /**
     * Returns true if the current file is the file specified
     * @param file  File path to check for
     * @return  True if the file is the file currently on display
     */
    private boolean isCurrentFile(String file)
    {
        boolean currentFile = false;

        // If the passed file is valid...
        if ((file != null) && (file.length() > 0))
        {
            // Get the original URI
            String currentUri = getCurrentUri();

            // A null or empty file never matches, so the empty URI that getCurrentUri returns when
            // no track is shown can never be taken for a broadcast file.
            if (file.equals(currentUri))
                currentFile = true;
        }

        return currentFile;
    }

    /**
     * Returns true if the specified file is queued or being downloaded
     * @param uri   Full URL of the audio file
     * @return  True if the file is queued or downloading, false if not
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        boolean downloading = false;

        if (audioCacheService != null)
        {
            CacheItem.Status status = audioCacheService.getStatus(uri);

            // A null status, for example for a file the cache does not know, counts as not
            // downloading.
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                downloading = true;
        }

        return downloading;
    }

    /**
     * Returns true if the file can be downloaded
     * @param uri   URL of the file to check
     * @return  True if the file can be downloaded, false if not
     */
    private boolean canDownload(String uri)
    {
        // If we don't have the cache...
        if (audioCacheService == null)
        {
            // Disallow the download
            return false;
        }

        // Get the item's status
        CacheItem.Status status = audioCacheService.getStatus(uri);

        // Allow the download if the episode is not queued, is not downloading, downloaded or playing
        return (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) &&
            (status != CacheItem.Status.PLAYING);
    }

    /**
     * Hides the download progress bar
     */
    private void hideDownloadProgress()
    {
        // Only hides the download progress bar. The bar is looked up on first use and then kept.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Updates the UI menu item based on current status
     */
    private void updateMenuItems()
    {
        // Items are null until onCreateOptionsMenu has run. Each item is touched only when its
        // visibility is wrong, so the menu is invalidated at most once per call and not at all
        // when nothing changed.
        boolean invalidate = false;

        // If we have the cache and playlist...
        if ((audioCacheService != null) && (playlist != null))
        {
            // Get the current item
            String uri = getCurrentUri();

            // If the current item is downloadable and not in the cache...
            AudioItem item = playlist.getItem(trackIndex);
            // downloadable already requires that the file is not complete in the cache.
            boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isComplete(uri);

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                // canDownload refuses QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; any other
                // status allows it, including null for an unknown URI or a cache that is unbound.
                boolean download = downloadable && canDownload(uri);

                // If the visible state is wrong...
                if (visible != download)
                {
                    // Update the visible state
                    downloadItem.setVisible(download);
                    invalidate = true;
                }
            }

            // Update the cancel download menu item
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean cancellable = downloadable && ((audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING));

                // If the visible state is wrong...
                if (visible != cancellable)
                {
                    // Update the visible state
                    cancelDownloadItem.setVisible(cancellable);
                    invalidate = true;
                }
            }

            // Update the Delete Downloaded File menu item
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean deletable = (item != null) && item.isDownloadable() && audioCacheService.isComplete(getCurrentUri());

                // If the visible state is wrong...
                if (visible != deletable)
                {
                    // Update the visible state
                    deleteItem.setVisible(deletable);
                    invalidate = true;
                }
            }
        }

        // Otherwise we don't have the needed objects...
        else
        {
            // If the download item is visible...
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                // Hide it
                downloadItem.setVisible(false);
                // Without the cache service or a playlist, no download action can work, so all
                // three items are hidden.
                invalidate = true;
            }

            // If the cancel download item is visible...
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                // Hide it
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            // If the delete item is visible...
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                // Hide it
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        // If the menu needs to be redrawn...
        if (invalidate)
        {
            // Redraw the menu
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the status
     * @param status Current status constant from CacheItem.Status
     */
    private void showStatus(CacheItem.Status status)
    {
        // If the status view wasn't found yet...
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        // STOPPED and READY clear the text; every other status shows its own label, so stopping
        // does not leave a stale "Playing".
        if (statusText != null)
        {
            // If we're not displaying a status message...
            if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY))
                statusText.setText("");
            else
                statusText.setText(status.getText(this));
        }
    }

    /**
     * Shows a status message
     * @param text  Text to show in the status
     */
    private void showStatusMessage(String text)
    {
        // If the status view wasn't found yet...
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Sets the current time text to the specified value
     * In the UI, this is the time found just below the progress bar on the left
     *
     * @param text  Time to display
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Sets the total time text to the specified value
     * In the UI, this is the time found just below the progress bar on the right
     *
     * @param text  Time to display
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Resets the seek bar and the current time display
     */
    private void resetProgress()
    {
        // Set the seek bar to 0 and update the time display
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Returns the current URI for this track from the playlist
     * @return  Current URI for this track
     */
    private String getCurrentUri()
    {
        String uri = "";

        // If the playlist is available...
        if (playlist != null)
        {
            // Return the currently selected track
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
                uri = item.url;
        }

        return uri;
    }

    /**
     * Returns the current value of the seek bar or 0 if it can't be obtained
     * @return  Current value of the seek bar or 0 if it can't be obtained
     */
    private int getSeekPosition()
    {
        int position = 0;

        SeekBar seekBar = getSeekBar();

        if (seekBar != null)
            position = seekBar.getProgress();

        return position;
    }

    /**
     * Updates the seek bar and current time display from the current audio service's player position
     */
    private void updateSeekBar()
    {
        // Unlike getSeekBar, this always looks the view up again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // If the seek bar was found and the audio service is available...
        if ((seekBar != null) && (audioService != null))
        {
            // If this track is active...
            boolean trackActive = (playlist != null) && playlist.matches(audioService.getPlaylist()) && (audioService.trackNumber == trackIndex);

            // If audio is prepared and the active track is this track...
            if (audioService.isPrepared() && trackActive)
            {
                // Get the position in the audio

                seekBar.setMax(audioService.getDuration());

                // Once prepared, the service's duration replaces the max that loadTrack set from
                // item.duration. A position of 0 or less, including a failed read, shows 0:00
                // rather than a negative time.
                int position = audioService.getPosition();

                // If we got a position...
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }

                // Otherwise no position is available...
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Get the duration from the audio service
                int duration = audioService.getDuration();

                String totalTime = (duration > 0) ? FormatUtils.formatTime(duration) : "0:00";
                setTotalTimeText(totalTime);

                // If the player is playing audio...
                if (audioService.isPlaying())
                {
                    // Queue the next progress update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            // Otherwise if the player isn't prepared or this isn't the active track...
            else
            {
                // When the service is not on this track, the bar shows the position saved in the
                // cache, so a reopened episode shows where it was left.
                AudioItem item = null;

                // If a playlist is loaded...
                if (playlist != null)
                {
                    // Get the current track
                    item = playlist.getItem(trackIndex);
                }

                // If the cache is available and an item is found...
                if ((audioCacheService != null) && (item != null))
                {
                    // Get the saved position
                    int position = audioCacheService.getProgress(item.url);

                    // If we got a position...
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }

                    // Otherwise no position is available...
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Otherwise no position is available...
                else
                {
                    // With no cache or item, the bar is reset but the time label keeps its
                    // previous text.
                    seekBar.setProgress(0);
                }
            }

            // The listener is re-attached on every call. fromUser filters out the setProgress
            // calls made by this code, which would otherwise seek the player to the position it
            // had just reported.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // If we should update the audio...
                    if (fromUser && (audioService != null))
                    {
                        // If the player is on this track...
                        boolean trackActive = (playlist != null) && playlist.matches(audioService.getPlaylist()) && (audioService.trackNumber == trackIndex);

                        // Seeking only reaches the player when the service is on this playlist and
                        // track. For any other track, a drag just moves the bar and stores the
                        // position in the cache. playWithMode later reads that value through
                        // getSeekPosition as the start point.
                        if (trackActive)
                            audioService.seekTo(progress);

                        // Update the time display
                        setCurrentTimeText(FormatUtils.formatTime(progress));

                        // Update the cache progress
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Draw the buttons in the correct state
            updatePlayButtons(audioService.isPlaying() && trackActive);
        }
    }

    /**
     * Updates the play/pause button
     * @param playing   True if audio is playing
     */
    private void updatePlayButtons(boolean playing)
    {
        // If the play button isn't cached yet, cache it now
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        // If the pause button isn't cached yet, cache it now
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        // If the buttons view isn't cached yet, cache it now
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // The whole buttons area acts as one toggle, so its listener is swapped together with the
        // visible icon.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the blinking
     */
    private void startBlinking()
    {
        // Start the current time label blinking
        if (blinker != null)
        {
            // If the blinker isn't running yet...
            if (!blinker.running)
            {
                // The running flag keeps repeated calls from queuing a second tick chain.
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops the blinking
     */
    private void stopBlinking()
    {
        // Stop the current time label blinking
        if ((blinker != null) && (currentTimeText != null))
        {
            // Both steps require currentTimeText to have been looked up; before that, this call
            // changes nothing.
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            // The label is forced visible because the last tick may have left it hidden.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an array of possible class names for the parent activity
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates whether the current activity is used to display details (true) vs. content (false)
     * @return  True if the current activity displays details, false if not
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Indicates whether the activity has a reachable parent
     * @return  True if the activity has a reachable parent, false if not
     */
    @Override
    protected boolean isParentReachable()
    {
        // The parent is offered only when the navigation helper reports it reachable for the
        // "material" layout.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Sets the layout used by this activity
     */
    @Override
    protected void setContentView()
    {
        // Draw the layout
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Returns true if this activity should handle the window background itself instead of allowing the theme to decide
     * @return  True if this activity should handle the window color, false if not
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns true if toolbar is supposed to be enabled for this activity
     * @return  True if the toolbar is enabled for this activity
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns the title of the activity
     * @return  Title of the activity for use in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Return the activity title
        return getString(R.string.Podcast32911_activity_title);
    }

    /**
     * Returns the activity type of the activity
     * @return  Type of the activity for use in analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Return the activity type
        return "Podcast Episode";
    }

    /**
     * Updates the visibility of the goto item
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null)
        {
            // Show the goto item if the playlist is active and another track is the current one
            boolean visible = gotoTrackItem.isVisible();
            // The goto item shows only when the service is on this playlist and a track is shown,
            // and the playlist's current track is not the one on screen.
            boolean enable = (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
                    ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));

            // If the icon visibility has changed...
            if (visible != enable)
            {
                // Show or hide the menu
                gotoTrackItem.setVisible(enable);

                // The menu is rebuilt only when visibility actually changed.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Called when the toolbar color swatch is ready
     * @param color     One of the colors on the toolbar image
     * @param textColor Text color to use for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // If a valid color was passed...
        if (color != -1)
        {
            // Update the toolbar color
            toolbarColor = color;

            // If the music controls were found...
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            // Reached only when color is not -1, the value meaning no swatch color. As an int, -1
            // is 0xFFFFFFFF, so that exact color can never be applied to the backgrounds this way.
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            // If the episode header was found...
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // Update the text color
        this.applyTextColor(textColor);
    }

    /**
     * Applies the text color to the controls
     */
    private void applyTextColor(int textColor)
    {
        // If the theme should determine the text color...
        if (textColor == -1)
        {
            // Get the text color for this theme
            final int toolbarThemeAttrRes = ThemeUtils.getThemeAttrValue(this, R.attr.toolbar_theme);

            // If the toolbar theme was found...
            if (toolbarThemeAttrRes != 0)
            {
                // Reached only when textColor is -1 and the theme defines toolbar_theme. A theme
                // without it keeps the previous textColor, which starts as 0xDFFFFFFF.
                int toolbarThemeRes = ThemeUtils.resolveThemeRef(this, toolbarThemeAttrRes);
                textColor = ThemeUtils.getColorFromRef(toolbarThemeRes);

                // Update the current text color for the controls
                this.textColor = textColor;
            }
        }

        // Otherwise the text color is already decided...
        else
        {
            // Update the current text color for the controls
            this.textColor = textColor;
        }

        // If the play and pause buttons were found...
        ImageView playButton = (ImageView) findViewById(R.id.play);

        // SRC_IN replaces the icon's colour and keeps its alpha, so the icons take the text color
        // without losing their shape.
        if (playButton != null)
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        // If the current time label was found...
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(this.textColor);

        // If the status label was found...
        TextView statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null)
            statusTextView.setTextColor(this.textColor);

        // If the total time label was found...
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(this.textColor);

        // If the track text label was found...
        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if (trackTextView != null)
            trackTextView.setTextColor(this.textColor);

        // If the date text label was found...
        TextView dateTextView = (TextView) findViewById(R.id.date_text);

        if (dateTextView != null)
            dateTextView.setTextColor(this.textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu - this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The item references are refreshed on every inflate, because MenuItem objects from an
        // earlier menu no longer belong to the toolbar.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem  = menu.findItem(R.id.goto_current_track);

        downloadItem   = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem     = menu.findItem(R.id.delete);

        // If sharing is enabled...
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            // Show it as a button in the Toolbar
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the share icon
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // Otherwise there's no share item...
        else
        {
            // Remove it from the menu
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles an item selected from the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String itemText = "";

                // The activity title is the share text when there is no playlist; with a playlist
                // it is always replaced.
                String activityName = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        String title = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.pubDate;

                        boolean artistSet = (artist != null) && (artist.length() > 0);
                        boolean albumSet = (album != null) && (album.length() > 0);
                        boolean pubDateSet = (pubDate != null) && (pubDate.length() > 0);

                        // Start with just the title
                        itemText = title;

                        // If at least one of the artist, album or date is set...
                        if (artistSet || albumSet || pubDateSet)
                        {
                            // For example, title "T" with artist "A", album "B" and a parsable
                            // date gives "T (A, B, <date>) <uri>"; with only the album it gives "T
                            // (B) <uri>".
                            itemText += " (";

                            // If the author is present...
                            if (artistSet)
                            {
                                // Add the artist
                                itemText += artist;

                                // If the album is set...
                                if (albumSet)
                                    itemText += ", " + album;

                                // If the pub date is set...
                                if (pubDateSet)
                                {
                                    // An unparsable date is left out. If the date was the only
                                    // field set, the parentheses stay empty, as in "T () <uri>".
                                    Date date = DateParser.parse(pubDate);

                                    if (date != null)
                                        itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            // Otherwise if the album is set...
                            else if (albumSet)
                            {
                                itemText += album;

                                // If the pub date is set...
                                if (pubDateSet)
                                {
                                    Date date = DateParser.parse(pubDate);

                                    if (date != null)
                                        itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            // Otherwise the pub date is set...
                            else if (pubDateSet)
                            {
                                Date date = DateParser.parse(pubDate);

                                if (date != null)
                                    itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            itemText += ")";
                        }

                        itemText += " ";

                        // Add the episode URI
                        itemText += audioItem.url;
                    }

                    // With a playlist but no item at trackIndex, itemText is still empty, so the
                    // share text is built from an empty string rather than the title.
                    activityName = itemText;
                }

                // Send an intent to share this activity
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is passed as the argument of the listening_to string.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, activityName));
                startActivity(intent);

                return true;
            }

            // Respond to a click on the "Preferences" menu item
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }

            // Respond to a click on the "Go To The Current Track" menu item
            case R.id.goto_current_track:
            {
                // If a playlist exists...
                if (playlist != null)
                {
                    // Get the index of the playlist's current track
                    int trackIndex = playlist.getCurrentIndex();

                    // If the current track index is valid...
                    if (trackIndex != -1)
                        loadTrack(trackIndex);

                    // Otherwise the current track index is invalid...
                    else
                    {
                        // Tell the user
                        String message = getString(R.string.no_current_track);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }

                // Otherwise no playlist exists...
                else
                {
                    // Tell the user no current playlist is available
                    String message = getString(R.string.error_no_playlist);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            // Respond to a click on the "Download" menu item
            case R.id.download:
            {
                // If the audio cache is available...
                if (audioCacheService != null)
                {
                    // Download the file but don't start playback
                    audioCacheService.download(getCurrentUri(), false, false);

                    return true;
                }

                // Otherwise start the cache service
                intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                // Without a bound cache service, the DOWNLOAD intent starts the service with the
                // same URI and autoplay off, so the menu still works before the binding completes.
                intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false);
                startService(intent);

                return true;
            }

            // Respond to a click on the "Cancel Download" menu item
            case R.id.cancel_download:
            {
                // If the audio cache is available...
                if (audioCacheService != null)
                {
                    // Cancel the current download
                    audioCacheService.cancelDownload(getCurrentUri());

                    // Cancel needs the bound service; without it nothing is sent.
                    return true;
                }

                // Otherwise there's no cache service...

                return true;
            }

            // Respond to a click on the "Delete Downloaded File" menu item
            case R.id.delete:
            {
                // If the audio cache is available...
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());

                    return true;
                }

                // Otherwise start the cache service
                intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", getCurrentUri());
                startService(intent);

                return true;
            }

            // Respond to a click on the "Rewind" menu item
            case R.id.rewind:
            {
                // If the audio player has a playlist...
                if (isPlaylistActive())
                {
                    // Seek to the beginning of the track
                    audioService.seekTo(0);

                    // Update the cache
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        // Get the current track
                        AudioItem audioItem = playlist.getCurrentItem();

                        // Rewind seeks the service's current track, and the cache progress is
                        // cleared for the playlist's current item. Both may differ from the track
                        // on screen.
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.url, 0);
                    }

                    // If the seek bar was found and the current track is active...
                    if ((getSeekBar() != null) && isCurrentTrackActive())
                    {
                        // Reset the seek bar and current time display
                        seekBar.setProgress(0);
                        // The bar and time label are reset only when the shown track is the one
                        // that was rewound.
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            // Respond to a click on the "Stop" menu item
            case R.id.stop:
            {
                // If it makes sense to stop audio playback...
                if (isPlaylistActive())
                {
                    // Send the Stop action to the audio service
                    intent = new Intent("com.pelvedex.unofficial.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    // Stop is sent as an intent to the service rather than as a direct call, so it
                    // is delivered whether or not the service is bound.
                    startService(intent);
                }

                return true;
            }
        }

        // Pass on to the parent class
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the menu items before the menu is shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the goto item only if another track of this playlist is the current one
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean matches = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                // The goto item shows when this playlist is the service's and its current index is
                // neither -1 nor the shown track.
                gotoTrackItem.setVisible(matches && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else
                gotoTrackItem.setVisible(false);
        }

        // If downloading is enabled and we have the cache and playlist...
        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            // downloadEnabled gates these items here, and also the download entries in the context
            // menu.
            String uri = getCurrentUri();

            // If the current item is downloadable and not in the cache...
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isComplete(uri);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(uri));

            // Here Cancel is shown for queued as well as running downloads.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));

            if (deleteItem != null)
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isComplete(getCurrentUri()));
        }

        // Otherwise hide the download related items...
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when one of the context menu items is clicked
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // Ids 11 to 19 must match the ids passed to addMenuItem in onCreateContextMenu.
        switch (item.getItemId())
        {
            // Download and play
            case 11:
            {
                // If we have the audio cache service...
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false, true);
                else
                {
                    // Start the cache service
                    intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", getCurrentUri());
                    // AUTOPLAY true asks the cache service to start playback once the file is
                    // downloaded; entry 12 sends false.
                    intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", true);
                    startService(intent);
                }

                break;
            }

            // Download only
            case 12:
            {
                // If we have the audio cache service...
                if (audioCacheService != null)
                {
                    // Download the file to the device only
                    audioCacheService.download(getCurrentUri(), false, false);

                    return true;
                }

                // Otherwise start the cache service
                intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false);
                startService(intent);

                return true;
            }

            // Cancel download
            case 13:
            {
                // If we have the audio cache service...
                if (audioCacheService != null)
                {
                    // Cancel the current download
                    audioCacheService.cancelDownload(getCurrentUri());

                    return true;
                }

                // Otherwise there's no cache service...

                return true;
            }

            // Stream
            case 14:
            {
                // Stream always streams whatever the preference says; Play (15) uses the
                // streamMode read in onStart.
                playWithMode(StreamMode.STREAM);

                break;
            }

            // Play
            case 15:
            {
                playWithMode(streamMode);

                break;
            }

            // Pause
            case 16:
            {
                // If audio is playing...
                if (isCurrentTrackActive())
                {
                    // Pause playback
                    pausePlayback();

                    return true;
                }

                return true;
            }

            // Stop
            case 17:
            {
                // If audio is playing or paused...
                if (isPlaylistActive())
                {
                    // Stop the playback
                    intent = new Intent("com.pelvedex.unofficial.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);

                    return true;
                }

                return true;
            }

            // Rewind
            case 18:
            {
                // If the audio player has a playlist...
                if (isPlaylistActive())
                {
                    // Seek to the beginning of the track
                    audioService.seekTo(0);

                    // Update the cache
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        // Get the current track
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.url, 0);
                    }

                    // If the seek bar was found and the current track is active...
                    if ((getSeekBar() != null) && isCurrentTrackActive())
                    {
                        // Reset the seek bar and current time display
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            // Delete
            case 19:
            {
                // If we have the audio cache service...
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentUri());

                    return true;
                }

                // Otherwise start the cache service
                intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", getCurrentUri());
                startService(intent);

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by cases that break, that is 11, 14 and 15; the other cases return
        // directly.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Handles the Back button
     */
    @Override
    public void onBackPressed()
    {
        // Finish this activity
        finish();

        // Pass on to the parent class
        super.onBackPressed();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Pass on to the parent class
        super.onSaveInstanceState(outState);

        // Save the state here
        outState.putInt("Track", trackIndex);
    }

    /**
     * Called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Pass on to the parent class
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast32911_activity_title);

        // If the UI controls were found...
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            // Set and inflate the ViewStub
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id it has in episode_controls instead of
            // taking a new one.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View views = musicControls.inflate();

            if (views == null)
                musicControls.setVisibility(View.GONE);
        }

        // If the play button was found...
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // If the pause button was found...
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // If the buttons layout was found...
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // If the class index is invalid...
        if (classIndex == -1)
        {
            // Get the array of arrays of class names
            int[] classNameArrayArrays =
            {
                R.array.activity_000_classes,
            };

            // Loop until we find the class name array containing the current class...
            int index = -1;

            // The search stops at the first array with a match. classIndex stays -1 when no entry
            // matches.
            for (int arrayIndex = 0; (arrayIndex < classNameArrayArrays.length) && (index == -1); arrayIndex++)
            {
                int arrayID = classNameArrayArrays[arrayIndex];
                String[] classNameArray = getResources().getStringArray(arrayID);
                // Array entries are stored without the package, so the prefix is added before
                // comparing. The comparison is against a fixed class name string, not the runtime
                // class.
                String packagePrefix = getPackageName() + ".";

                // Loop until we find the current class name in the array of class names...
                for (int entryIndex = 0; entryIndex < classNameArray.length; entryIndex++)
                {
                    // If we found the current class name...
                    if ("com.pelvedex.unofficial.Podcast32911".equals(packagePrefix + classNameArray[entryIndex]))
                    {
                        index = entryIndex;
                        break;
                    }
                }
            }

            // Update the class index
            classIndex = index;
        }

        // Restore any saved state here
        if (savedInstanceState != null)
        {
            // Get the saved position
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null)
            {
                // If there was a saved track index...
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }

        // If we don't have the current track index yet...
        if ((playlist != null) && (trackIndex == -1))
        {
            // Get the preferred track index
            Intent intent = getIntent();

            if (intent != null)
            {
                // TRACK_INDEX defaults to -1, which loadTrack ignores, leaving the screen
                // unchanged.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32911_PlaylistManager.getPendingPlaylist();

                loadTrack(trackIndex);
            }
        }

        // Load content ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // before playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme's text color to the controls
        applyTextColor(-1);
    }

    /**
     * Called when the context menu is being inflated
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Pass on to the parent class
        super.onCreateContextMenu(contextMenu, v, menuInfo);

        // If the menu is invalid...
        if (contextMenu == null)
            return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the context menu has only its header.
        if ((audioCacheService != null) && (playlist != null))
        {
            // Get the current track
            AudioItem item = playlist.getItem(trackIndex);

            // downloadable splits the menu. A downloadable file not yet complete gets download,
            // cancel, stream, pause and stop entries. Complete or non-downloadable files get play,
            // pause and stop.
            boolean downloadable = (item != null) && item.isDownloadable() && !audioCacheService.isComplete(getCurrentUri());

            if (downloadable)
            {
                // If downloading is enabled and the file can be downloaded...
                if (downloadEnabled && canDownload(getCurrentUri()))
                {
                    // Offer to download and play the file
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);

                    // Offer to download the file only
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }

                // If we're downloading the current selection...
                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    // Offer to cancel the download
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                // If it makes sense to offer streaming for this file...
                boolean streamable = false;

                String uri = getCurrentUri();

                if (audioCacheService != null)
                {
                    CacheItem.Status status = audioCacheService.getStatus(uri);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if ((status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) &&
                            (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING) && (status != CacheItem.Status.PAUSED))
                        streamable = true;
                }

                if (streamable)
                {
                    // Offer to stream the file
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                // If the current track is playing...
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    // Offer to pause the playback of the file
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }

                // If we're playing or paused...
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // Offer to stop the playback of the file
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Otherwise the current track can only be played or it's paused...
            else
            {
                // If the audio service is not available...
                if (audioService == null)
                {
                    // If the current track isn't playing...
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        // Offer to play the file
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Otherwise the audio service is available...
                else
                {
                    // If the current track isn't playing...
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        // Offer to play the file
                        addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }

                    // If the audio is playing...
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        // Offer to pause the playback of the file
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    // If audio is playing or paused...
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        // Offer to stop the playback of the file
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // If the seek bar isn't at the beginning...
            boolean rewindable = (seekBar != null) && (seekBar.getProgress() > 0);

            // Rewind depends on the bar's value, so a saved cache position shown for an inactive
            // track also offers it.
            if (rewindable)
            {
                // Offer to rewind to the beginning
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }

            // If the current file is complete...
            if (audioCacheService.isComplete(getCurrentUri()))
            {
                // Offer to delete the file
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles new call to the activity when the Intent.FLAG_ACTIVITY_SINGLE_TOP flag is set and the activity is already running
     * @param intent    Contains information about the source activity
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // If there's an intent...
        if (intent != null)
        {
            // Update the activity's intent
            setIntent(intent);

            // If there's a saved playlist...
            Playlist savedPlaylist = Podcast32911_PlaylistManager.getPendingPlaylist();

            // A missing saved playlist keeps the one already held.
            if (savedPlaylist != null)
            {
                // Reference the playlist
                playlist = savedPlaylist;
            }

            // If there's a current track...
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // A -1 index keeps the current track on screen.
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Called when the delayed ads can be loaded
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Pass on to the parent class
        super.onDelayedAdLoad();

        // Load content ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is re-created from a saved state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Pass on to the parent class
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is about to be partially hidden behind another activity
     */
    @Override
    protected void onPause()
    {
        // Pass on to the parent class
        super.onPause();
    }

    /**
     * Called when the activity is coming back from a paused state
     */
    @Override
    protected void onResume()
    {
        // Pass on to the parent class
        super.onResume();
    }

    /**
     * Called when the activity is closing
     */
    @Override
    protected void onDestroy()
    {
        // Pass on to the parent class
        super.onDestroy();
    }

    /**
     * Called when the activity is no longer visible
     */
    @Override
    protected void onStop()
    {
        // Pass on to the parent class
        super.onStop();

        // If the cache was initialized...
        if (audioCacheService != null)
        {
            // Save it to disk
            audioCacheService.saveCache("Podcast32911_cache.dat");
        }

        // Otherwise if the cache wasn't initialized...
        else
        {
            // Start it so it can do the save itself
            Intent intent = new Intent("com.pelvedex.unofficial.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.pelvedex.unofficial.extra.FILENAME", "Podcast32911_cache.dat");
            // Without a bound cache service, saving is delegated to the service through SAVE_CACHE
            // with the same file name. The index is written on every stop either way.
            startService(intent);
        }

        // If this activity asked to bind to the service...
        if (audioBindRequested)
        {
            // Unbind from the service
            unbindService(audioConnection);
            // Both bind flags are cleared so that the next onStart binds again.
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // If this activity asked to bind to the cache service...
        if (cacheBindRequested)
        {
            // Unbind from the service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // If the activity is still registered to receive messages...
        if (audioReceiver != null)
        {
            // Unregister the listener
            unregisterReceiver(audioReceiver);
            // Receivers are registered in onStart and unregistered here, so no broadcasts are
            // handled while stopped. A non-null receiver field means it is registered.
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusText = null;

        seekBar = null;
    }

    /**
     * Called when the activity is starting
     */
    @Override
    protected void onStart()
    {
        // Pass on to the parent class
        super.onStart();

        // If don't have a playlist yet...
        if (playlist == null)
        {
            // Get the playlist
            playlist = Podcast32911_PlaylistManager.getPendingPlaylist();
            playlist = Podcast32911_PlaylistManager.getPendingPlaylist();
        }

        if (playlist != null)
        {
            // If there's a saved track index...
            if (trackIndex != -1)
            {
                // A trackIndex kept from before a stop or restored from saved state takes
                // precedence over the intent's TRACK_INDEX.
                loadTrack(trackIndex);
            }

            // Otherwise check for a track index in the intent
            else
            {
                // If there's an intent...
                Intent intent = getIntent();
                if (intent != null)
                {
                    // If there's a current track...
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Cache the stream mode
        streamMode = PodcastPreferences.getStreamMode(this);

        // If the audio service isn't bound and a bind request hasn't been sent...
        if (!audioBound && !audioBindRequested)
        {
            // Start the service
            audioBindRequested = true;
            // audioBindRequested blocks a second bindService while the first connection is still
            // pending. BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.pelvedex.unofficial.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            // The player type is sent with the bind so the service knows which screen type is
            // connecting; it is the same value used everywhere in this class.
            intent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The same request flag guards the cache binding; it is cleared only in onStop.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // Start the cache service
            Intent intent = new Intent("com.pelvedex.unofficial.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If the activity isn't registered to receive messages yet...
        if (audioReceiver == null)
        {
            // Start listening for player events
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.ERROR");
            // The filter's default category does not exclude broadcasts sent without categories,
            // because only the categories an intent carries must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvedex.unofficial.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvedex.unofficial.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvedex.unofficial.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null)
                registerAppReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                registerAppReceiver(cacheReceiver, filter);
        }

        // Update the seek bar if the player is already set up
        updateSeekBar();
    }

    // Inner Classes

    /**
     * Listens for changes in the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the state has changed...
            if ("com.pelvedex.unofficial.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pelvedex.unofficial.extra.STATE");
                int playerType = intent.getIntExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.pelvedex.unofficial.extra.CURRENT_ITEM");

                // If this broadcast doesn't match the active track...
                if ((playerType != 2) || (playlist == null) || (item == null) ||
                        (playlist.getCurrentIndex() != trackIndex) || !item.isSameAs(playlist.getCurrentItem()))
                {
                    // Reset the playback controls
                    resetProgress();
                    // A broadcast counts as this screen's only when it carries player type 2 and
                    // an item, and the playlist's current index is the shown track holding the
                    // same item. Anything else resets the controls to idle, including broadcasts
                    // from other screens.
                    updatePlayButtons(false);
                    stopBlinking();
                }

                // Otherwise this broadcast matches the active track...
                else
                {
                    // Update the audio controls
                    AudioService.PlaybackState playbackState = PlaybackState.valueOf(state);

                    // valueOf requires the STATE extra to be exactly the name of a PlaybackState
                    // constant; null or any other text throws instead of being ignored.
                    boolean playing = (playbackState == PlaybackState.Playing);

                    updatePlayButtons(playing);

                    // If audio is playing...
                    if (playbackState == PlaybackState.Playing)
                    {
                        // Update the player seek bar and show the current item
                        updateSeekBar();

                        stopBlinking();

                        // Update the status
                        CacheItem.Status status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING);
                        showStatus(status);

                        // The current track is now in the playlist
                        updateGotoItem();
                    }

                    // Otherwise if the audio is paused...
                    else if (playbackState == PlaybackState.Paused)
                    {
                        startBlinking();

                        showStatus(CacheItem.Status.PAUSED);
                    }

                    // Otherwise if we're stopped...
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();

                        // Update the status
                        CacheItem.Status status = resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED);
                        showStatus(status);
                    }

                    // Otherwise if we're preparing audio for playback...
                    else if (playbackState == PlaybackState.Preparing)
                    {
                        // Stop the blinking until the audio starts
                        stopBlinking();

                        // If a playlist is loaded...
                        if (playlist != null)
                        {
                            // Get the current track
                            AudioItem playlistItem = playlist.getItem(trackIndex);

                            // If the item is downloadable and it's not in the cache yet...
                            if ((playlistItem != null) && playlistItem.isDownloadable() &&
                                    ((audioCacheService == null) || !audioCacheService.isComplete(playlistItem.url)))
                            {
                                // Tell the user we're buffering
                                String message = getString(R.string.buffering);

                                showStatusMessage(message);
                            }
                        }
                    }
                }
            }

            // Otherwise if the position has changed...
            else if ("com.pelvedex.unofficial.broadcast.POSITION_CHANGED".equals(action))
            {
                // Get the file
                String file = intent.getStringExtra("com.pelvedex.unofficial.extra.FILE");

                // If the player is on this track...
                if (isCurrentFile(file))
                {
                    // Get the position
                    int position = intent.getIntExtra("com.pelvedex.unofficial.extra.SEEK_POSITION", 0);

                    // If the seek bar is available...
                    if (getSeekBar() != null)
                    {
                        // Update the seek bar
                        seekBar.setProgress(position);

                        // Update the current time display
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }

                    // If the cache is available...
                    if (audioCacheService != null)
                    {
                        // Save the position
                        audioCacheService.setProgress(file, position);
                    }
                }
            }

            // Otherwise if the now playing text has changed...
            else if ("com.pelvedex.unofficial.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }

            // Otherwise if the track has changed...
            else if ("com.pelvedex.unofficial.broadcast.TRACK_CHANGED".equals(action))
            {
                // If the new track is not the current track...
                int trackIndex = intent.getIntExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", -1);

                // Only a different index triggers loadTrack. An index of -1 reaches loadTrack but
                // finds no item, so the screen stays on its current track.
                if (trackIndex != Podcast32911_Episode.this.trackIndex)
                {
                    // Update the display
                    loadTrack(trackIndex);
                }
            }

            // Otherwise if an error occurred and the audio service is available...
            else if ("com.pelvedex.unofficial.broadcast.ERROR".equals(action) && (audioService != null))
            {
                // Errors are shown only while the audio service is bound.
                showStatus(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * Listens for changes in the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the download progressed...
            if ("com.pelvedex.unofficial.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                // Progress for other URIs is ignored, so downloads of other episodes never change
                // this screen's status.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    long downloadedBytes = intent.getLongExtra("com.pelvedex.unofficial.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelvedex.unofficial.extra.TOTAL_BYTES", 0);

                    // Without a known total size, only the byte count is shown and the progress
                    // bar is left as it was.
                    if (totalBytes > 0)
                    {
                        String pattern = context.getString(R.string.downloading_x_of_y_bytesize);
                        String text = FormatUtils.formatDownloadProgress(context, downloadedBytes, totalBytes, pattern);

                        showStatusMessage(text);

                        int progress = FormatUtils.scaleBytes(downloadedBytes);
                        int max = FormatUtils.scaleBytes(totalBytes);

                        // If the progress bar hasn't been found yet...
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            // The bar hides once scaled progress reaches max; equality counts as
                            // finished.
                            downloadProgress.setProgress(progress);

                            // If we're still downloading...
                            if (progress < max)
                            {
                                // Show the progress bar
                                downloadProgress.setVisibility(View.VISIBLE);
                            }

                            // Otherwise the download is complete...
                            else
                            {
                                // Hide the progress bar
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    }

                    else
                    {
                        String pattern = context.getString(R.string.downloading_x_bytesize);
                        String text = FormatUtils.formatDownloadProgress(context, downloadedBytes, pattern);

                        showStatusMessage(text);
                    }

                    // Update the menu items
                    updateMenuItems();
                }
            }

            // Otherwise the download was cancelled...
            else if ("com.pelvedex.unofficial.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    showStatus(CacheItem.Status.CANCELLED);

                    // Hide the progress bar
                    hideDownloadProgress();

                    // Update the menu items
                    updateMenuItems();
                }
            }

            // Otherwise an error occurred...
            else if ("com.pelvedex.unofficial.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        String message = context.getString(R.string.error_message, errorMessage);

                        showStatusMessage(message);
                    }
                    else
                        showStatus(CacheItem.Status.ERROR);

                    // Hide the progress bar
                    hideDownloadProgress();

                    // Update the menu items
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Listens for changes in the cache
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // If the cache has been loaded...
            String action = intent.getAction();
            if ("com.pelvedex.unofficial.AudioCache.broadcast.LOADED".equals(action))
            {
                // If the cache name matches...
                String filename = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                // Only the index saved under this screen's cache file name refreshes the menu;
                // indexes loaded for other names are ignored.
                if ((filename != null) && filename.equals("Podcast32911_cache.dat"))
                {
                    // Update the menu items
                    updateMenuItems();
                }
            }

            // Otherwise if this is the start of a download...
            else if ("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // If the file is the current file...
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Update the menu items
                    updateMenuItems();
                }
            }

            // Otherwise if the download completed...
            else if ("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.pelvedex.unofficial.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // If the file is the current file...
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Hide the progress bar
                    hideDownloadProgress();

                    // Update the menu items
                    updateMenuItems();

                    // Get the autoplay flag
                    boolean autoplay = intent.getBooleanExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false);

                    // If this file should autoplay...
                    if (autoplay)
                    {
                        // The AUTOPLAY extra decides between starting playback now and just
                        // marking the file DOWNLOADED. ALREADY_IN_CACHE follows the same path as a
                        // finished download.
                        Intent playIntent = new Intent("com.pelvedex.unofficial.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        // Switch to the Playing state
                        showStatus(CacheItem.Status.PLAYING);

                        // If there's a position in the audio player...
                        if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
                        {
                            // -1 means no player position is known. In that case only the status
                            // is changed and the stored progress is kept.
                            int position = -1;

                            if (audioService != null)
                            {
                                // Get the position
                                position = audioService.getPosition();
                            }

                            if (position != -1)
                            {
                                // Set the progress and state
                                audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.PLAYING);
                            }

                            // Otherwise the position is undefined...
                            else
                            {
                                // Change the status
                                audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                            }
                        }

                        // Commence playback
                        playIntent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", trackIndex);
                        // fromUri equals the shown track's URI here, so trackIndex is the index of
                        // the file that just finished. The player type must match the value
                        // checked in AudioServiceReceiver.
                        playIntent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    }

                    // Otherwise this file should not autoplay...
                    else
                    {
                        // Show the final state
                        showStatus(CacheItem.Status.DOWNLOADED);

                        // If there's a position in the audio player...
                        if ((fromUri != null) && (audioCacheService != null) && (playlist != null))
                        {
                            int position = -1;

                            if (audioService != null)
                            {
                                // Get the position
                                position = audioService.getPosition();
                            }

                            if (position != -1)
                            {
                                // Set the progress and state
                                audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
                            }

                            // Otherwise the position is undefined...
                            else
                            {
                                // Change the status
                                audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            // Otherwise if the file was deleted...
            else if ("com.pelvedex.unofficial.AudioCache.broadcast.DELETED".equals(action))
            {
                // If the file is the current file...
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Update the UI
                    showStatusMessage(context.getString(R.string.status_deleted));

                    // After 4.5 seconds...
                    if (handler != null)
                    {
                        // The "deleted" text stays for 4500 ms, then falls back to playing, paused
                        // or the cache status. The runnable re-checks both services because onStop
                        // may have unbound them in the meantime.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // If the player exists...
                                if (audioService != null)
                                {
                                    // If audio is playing...
                                    if (audioService.isPlaying())
                                    {
                                        // Show the playing text
                                        showStatus(CacheItem.Status.PLAYING);
                                    }

                                    // Otherwise if audio is paused...
                                    else if (audioService.isPaused())
                                    {
                                        // Show the paused text
                                        showStatus(CacheItem.Status.PAUSED);
                                    }

                                    // Otherwise audio is stopped...
                                    else
                                    {
                                        // Show the cached status
                                        if (audioCacheService != null)
                                            showStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }

                                // Otherwise there is no player...
                                else
                                {
                                    // Show the current status
                                    if (audioCacheService != null)
                                        showStatus(audioCacheService.getStatus(getCurrentUri()));
                                }

                                // Update the menu items
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, while the status text reverts only after the
                    // delay above.
                    Toast.makeText(Podcast32911_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }

            // Otherwise if the file download was cancelled...
            else if ("com.pelvedex.unofficial.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // If the file is the current file...
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Update the UI
                    showStatus(CacheItem.Status.CANCELLED);

                    // Update the menu items
                    updateMenuItems();
                }
            }

            // Otherwise if an error occurred...
            else if ("com.pelvedex.unofficial.AudioCache.broadcast.ERROR".equals(action))
            {
                // If the file is the current file...
                String fromUri = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri()))
                {
                    // Get the error message
                    String errorMessage = intent.getStringExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE");

                    // If the message is not empty...
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        // Update the UI with the message
                        String message = context.getString(R.string.error_message, errorMessage);

                        showStatusMessage(message);
                    }

                    // Otherwise the error message is empty...
                    else
                    {
                        // Update the UI with the standard message
                        showStatus(CacheItem.Status.ERROR);
                    }

                    // Update the menu items
                    updateMenuItems();
                }
            }

            // Otherwise if the download status has changed...
            else if ("com.pelvedex.unofficial.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // If the file is the current file...
                String file = intent.getStringExtra("com.pelvedex.unofficial.extra.FILE");

                if ((file != null) && (file.length() > 0) && file.equals(getCurrentUri()))
                {
                    // Get the status
                    String value = intent.getStringExtra("com.pelvedex.unofficial.extra.STATUS");

                    if (value != null)
                    {
                        // The same rule applies here: STATUS must be the exact name of a
                        // CacheItem.Status constant, or valueOf throws inside the receiver.
                        CacheItem.Status status = CacheItem.Status.valueOf(value);

                        // Update the status
                        showStatus(status);

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Click listener for the Play button
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Uses the streamMode read in the last onStart.
            playWithMode(streamMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click listener for the Pause button
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Plays the shown track according to mode. It does nothing when the playlist is missing or
     * trackIndex is not a valid index, including -1.
     */
    private void playWithMode(StreamMode mode)
    {
        // If we have a playlist...
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // If the player is ready...
            if (audioService != null)
            {
                // Give the service our playlist and player type
                audioService.setPlaylist(playlist);
                // The service receives our playlist before any PLAY intent, so TRACK_INDEX in that
                // intent refers to positions in this playlist. Playback is also re-enabled here,
                // before the intent is sent.
                audioService.playerType = 2;

                // Enable playback so it won't be denied
                audioService.setPlaybackEnabled(true);
            }

            // Get the current track
            AudioItem item = playlist.getItem(trackIndex);

            // Local files and live items skip the cache and play at once. Items that are streamed,
            // or not downloadable, and are neither local nor live get no action below.
            if (item != null)
            {
                // If we should play the track locally...
                if (item.isLocalFile() || item.isLive())
                {
                    // Start the audio service
                    Intent intent = new Intent("com.pelvedex.unofficial.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    intent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);

                    // Save the current seek bar position
                    int seekTo = getSeekPosition();

                    // The start position is whatever the bar shows. That may be a position saved
                    // in the cache or one the user dragged to while another track was active.
                    intent.putExtra("com.pelvedex.unofficial.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.url, seekTo);

                    showStatus(CacheItem.Status.PLAYING);
                    startAudioService(intent);
                }

                // Otherwise if the track isn't streamed and can be downloaded...
                else if (!item.isStreamed() && item.isDownloadable())
                {
                    // If the cache service is available...
                    if (audioCacheService != null)
                    {
                        // If the file is in the cache...
                        if (audioCacheService.isComplete(item.url))
                        {
                            // Start the audio service
                            Intent intent = new Intent("com.pelvedex.unofficial.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            intent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);

                            // Update the seek bar
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.pelvedex.unofficial.extra.SEEK_TO", seekTo);

                            // Update the seek position
                            audioCacheService.setProgress(item.url, seekTo);

                            // Update the status
                            CacheItem.Status status = CacheItem.Status.PLAYING;

                            // The label shows STREAMING instead of PLAYING when the service is
                            // already streaming this file, even though the cache now holds it
                            // complete.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) &&
                                audioService.isStreaming())
                            {
                                status = CacheItem.Status.STREAMING;
                            }

                            showStatus(status);

                            // Start the service
                            startAudioService(intent);
                        }

                        // Otherwise if the file isn't in the cache yet...
                        else
                        {
                            // If we're playing from the online file...
                            if (mode == StreamMode.STREAM)
                            {
                                // Start the audio service
                                Intent intent = new Intent("com.pelvedex.unofficial.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                // In STREAM mode an uncached file is played from its online
                                // source. Any other mode downloads it first and plays it when the
                                // DOWNLOADED broadcast arrives with AUTOPLAY set.
                                intent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);

                                // Update the seek bar position
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.pelvedex.unofficial.extra.SEEK_TO", seekTo);

                                // Save the current seek bar position
                                audioCacheService.setProgress(item.url, seekTo);

                                // Update the status
                                CacheItem.Status status = CacheItem.Status.STREAMING;

                                // The reverse case of the check above: PLAYING is shown when the
                                // service already plays this file from the cache.
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) &&
                                    audioService.isFromCache())
                                {
                                    status = CacheItem.Status.PLAYING;
                                }

                                showStatus(status);
                                startAudioService(intent);
                            }

                            // Otherwise we aren't playing from the online file...
                            else
                            {
                                // If we should download this file...
                                if (canDownload(item.url))
                                {
                                    // If the uri isn't empty...
                                    String uri = item.url;
                                    // The download only starts when the URI is non-empty and
                                    // NetworkUtil.isOnline() returns true. Files that are already
                                    // queued or downloading were filtered out by canDownload and
                                    // are left to the running request.
                                    if ((uri != null) && (uri.length() > 0))
                                    {
                                        // If the external storage device is available...
                                        if (NetworkUtil.isOnline())
                                        {
                                            // Start the download and automatically play it when complete
                                            audioCacheService.setProgress(item.url, getSeekPosition());

                                            // The third argument true asks for playback after the
                                            // download. It is the same flag the context menu's
                                            // "Download and play" entry passes, and it comes back
                                            // as the AUTOPLAY extra read in the DOWNLOADED
                                            // handler.
                                            boolean started = audioCacheService.download(uri, false, true);

                                            // If the download could not be started...
                                            if (!started)
                                            {
                                                // Notify the user
                                                Toast.makeText(Podcast32911_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        // Otherwise the external storage device is not available...
                                        else
                                        {
                                            // Notify the user
                                            Toast.makeText(Podcast32911_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Otherwise the service isn't available
                    else
                    {
                        // Notify the user
                        Toast.makeText(Podcast32911_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses playback of the current track
     */
    private void pausePlayback()
    {
        // If the audio service is playing this file...
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
            (audioService.trackNumber == trackIndex))
        {
            // Pause the playback
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);

            // The PAUSED cache status is written before the PAUSE intent, so the cache shows it
            // before the service's state broadcast arrives.
            startService(new Intent("com.pelvedex.unofficial.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds. If it is already
     * bound, only the bar is refreshed, which also restarts the once-per-second updater.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!audioBound)
        {
            audioBindRequested = true;
            // Binds with the PLAY intent itself. audioBindRequested is set so that onStart does
            // not issue a second bind while this one is pending.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Adds an item only if its id is not present yet, so several branches can ask for the same
     * entry without duplicating it.
     */
    private static void addMenuItem(ContextMenu contextMenu, int menuItemId, int menuItemTextId)
    {
        // If the item has not already been added...
        if (contextMenu.findItem(menuItemId) == null)
            contextMenu.add(Menu.NONE, menuItemId, 0, menuItemTextId);
    }

    /**
     * Returns the cache's status for uri, or fallbackStatus when the cache is unbound or reports
     * NONE. For example, NONE with a PLAYING fallback gives PLAYING, while DOWNLOADED with the
     * same fallback gives DOWNLOADED.
     */
    private CacheItem.Status resolveCacheStatus(String uri, CacheItem.Status fallbackStatus)
    {
        CacheItem.Status status = CacheItem.Status.NONE;

        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(uri);
        }

        if (status == CacheItem.Status.NONE)
            status = fallbackStatus;

        return status;
    }

    /**
     * Shows the cache status of the specified file
     * @param uri   URL of the file
     */
    private void updateCacheStatus(String uri)
    {
        if (audioCacheService != null)
            showStatus(audioCacheService.getStatus(uri));
    }

    /**
     * Shows the saved playback position of the specified file
     * @param uri   URL of the file
     */
    private void showSavedPosition(String uri)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getProgress(uri);

            // A saved position of 0 or less leaves the bar as it is, unlike updateSeekBar, which
            // resets it to 0.
            if ((position > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatTime(position));
            }
        }
    }
}
