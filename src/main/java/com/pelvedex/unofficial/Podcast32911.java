/*
 * Shows one podcast's episode list in a RecyclerView and runs playback, download, sharing and
 * track-info actions on it. onStart binds AudioService and AudioCacheService and registers
 * broadcast receivers for them, for Podcast32911_PlaylistManager and for SetRingtoneService;
 * onStop releases them again. The playlist is loaded, expanded and saved by intents to the manager
 * service and handed over through its static pending-playlist slot. The same Playlist object is
 * shared with the adapter and, when the two match, with AudioService. Permission flows and
 * info-fetch tasks keep their progress in fields until their callbacks return.
 */
package com.pelvedex.unofficial;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter's item-click and context-menu callbacks land here, and onClick handles the transport
 * and mode views by id. The activity builds no player itself: every play, pause, stop or seek goes
 * to AudioService as an intent or a direct call.
 */
public class Podcast32911 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    /**
     * Static, so every instance shares one checker. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The position of this class's name in the activity_000_classes array, found in onCreate.
     * ActivityLabels.getLabel uses it to build fallback share text when an item gives none.
     */
    int activityIndex = -1;
    /**
     * Dialog id for the indeterminate "getting track info" dialog. Because the field is a final
     * int with a constant value, it can serve as a case label in onCreateDialog.
     */
    private final int showProgressDialog = 3;

    /**
     * Dialog id for the track info dialog. onCreateDialog builds it and onPrepareDialog fills it
     * from the trackInfo fields.
     */
    private final int showTrackInfoDialog = 2;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * True only when onCreate received no saved state. Whichever runs first with both a playlist
     * and a bound service clears it: updateAdapter or the audio service connection. So track 0 can
     * start at most once per fresh creation.
     */
    private boolean autoPlayCheckPending;
    /**
     * Result of Playlist.isExpandable. When true, the playlist comes from the manager service
     * (load, expand) and is written back in onStop. When false, it is built directly from
     * resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * The item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, so a
     * recreated activity treats itself as restoring the info dialog. showTrackInfo and the cancel
     * paths set it back to null.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null once its result is shown.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Compared against a stream url in isNewStreamUrl and carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is requested until its OK button or cancel.
     * onPrepareDialog fills the view only while it is true, and onSaveInstanceState records the
     * scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are what the info dialog shows. setTrackInfo writes them, onPrepareDialog
     * reads them, and they survive recreation through the saved-state bundle. A null or empty one
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description. It is saved from the live ScrollView and
     * reapplied after layout by a posted scrollTo. A new track resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The playlist on screen. It is replaced by each loaded or expanded playlist. When
     * AudioService already holds a matching playlist, it is replaced by the service's own
     * instance, so both work on one object.
     */
    private Playlist playlist;
    /**
     * Taken from the LocalBinder in audioConnection. It stays null until the first connection and
     * is cleared in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. While it is null, download and delete actions fall
     * back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each of these four receivers is created and registered in onStart only when null, then
     * unregistered and set to null in onStop. This keeps one registration per visible period.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistTask pendingPlaylistTask;
    /**
     * The last text set on the track title view. It is saved so a recreated activity can show the
     * same message again.
     */
    private String statusText;

    /**
     * -1 means no permission request is pending; pendingItemIndex below uses the same rule.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist index a pending sound request applies to. It is read after the system
     * permission dialog or the write-settings screen returns, because those callbacks carry no
     * item.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast is reused for repeat-mode messages. Fast taps replace its text instead of queuing
     * a new toast for each tap.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
     * soon as bindService is called. onStop unbinds whenever a bind was requested, even one that
     * has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pair of flags for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Context menu groups 1, 2 and 3 (ringtone, notification, alarm) do anything only when their
     * flag here is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Static, so it applies to every instance. It gates the download entries of the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Gates the share entry of the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the share option is shown as an action icon; when false, it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on each pause.
     */
    private boolean configurationRetained;
    /**
     * Flipped on every blinker tick. The value before the flip decides whether the time label is
     * shown or hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so runnables posted to it run on the main thread.
     * Task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady. A reported -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Builds the share text for one item. It returns "listening to" with the title, optional
     * details in parentheses and the url. For example, title "Ep1", artist "Ann", album "Talk" and
     * an unparseable date give "Ep1 (Ann, Talk)", a space, then the url. An empty title gives only
     * the url. A null item gives the resource formatted with an empty string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = DateParser.parse(date) != null;

                // Parentheses are added only when at least one detail exists, so a bare title
                // never gets an empty "()".
                if(hasArtist || hasAlbum || hasDate) {
                    // Each branch joins the details that exist with ", ". Artist comes before
                    // album, and album before the date.
                    String details = title + " (";
                    // Dates are shown abbreviated.
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasDate) {
                            // The date is parsed again here; the first parse only decided hasDate.
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    // The closing parenthesis is added once, after whichever branch ran.
                    title = details + ")";
                }

                // The title is non-empty on this path, so the title and url are always separated
                // by one space.
                text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String itemUrl = item.url;
                if(itemUrl != null && itemUrl.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The text is always wrapped in the listening_to resource, including when it is empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Resumes a ringtone, notification or alarm request once WRITE_SETTINGS is settled; this step
     * checks storage access. The request type (1, 2 or 3) and the item are stored first. When
     * permission is missing, the request type doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three kinds apart and finish with pendingItemIndex.
     */
    private void setSoundWithPermission(int requestType, int itemIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = itemIndex;
        // This branch runs while storage access is not yet granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true when the user refused before without blocking further
            // prompts. A rationale dialog is shown first, and the system prompt is requested only
            // from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any other button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast32911.this.pendingPermissionRequest = -1;
                                Podcast32911.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request type is reused as the request code, matching
                                // the direct request in the else branch.
                                ActivityCompat.requestPermissions(Podcast32911.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast32911.this.pendingPermissionRequest);
                                break;
                            default:
                                Podcast32911.this.pendingPermissionRequest = -1;
                                Podcast32911.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast32911.this.pendingPermissionRequest = -1;
                        Podcast32911.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // The pending fields are kept here. The result callback needs them because it does
                // not know the item.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Request types map to the sound types setSound and getSoundTypeName expect: 1 to 1, 2
            // to 2, and 3 (alarm) to 4. Any other type does nothing.
            switch(requestType) {
                case 1:
                    this.setSound(itemIndex, 1);
                    break;
                case 2:
                    this.setSound(itemIndex, 2);
                    break;
                case 3:
                    this.setSound(itemIndex, 4);
                    break;
                default:
                    break;
            }

            // The request completed at once, so the pending state is cleared here and not in a
            // callback.
            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the manager service to read Podcast32911_playlist.json, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. onCreate passes one day or 0, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvedex.unofficial.Podcast32911.PlaylistManager.action.LOAD", null, this, Podcast32911_PlaylistManager.class);
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.FILENAME", "Podcast32911_playlist.json");
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of an info fetch, called by the task listeners. The task and pending item are
     * cleared at once, so a save that happens before the dialog appears does not reopen the
     * progress dialog. The UI work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog instead of just hiding it, so
                    // it is not restored when the activity is recreated.
                    Podcast32911.this.removeDialog(showProgressDialog);
                    Podcast32911.this.setTrackInfo(item, info);
                    // A new track starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    Podcast32911.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    Podcast32911.this.showingTrackInfo = true;
                    Podcast32911.this.showDialog(showTrackInfoDialog);
                    Podcast32911.this.isNewStreamUrl(item.url);
                }
            });
        }

    }

    /**
     * Fills the dialog fields from the item and optional stream info. The shared
     * StreamInfo.empty() instance counts as no info. With a stream title, the title becomes the
     * item title, a blank line, then the stream title; for example "Show", "", "Live Now". Online
     * status, listener counts and bitrate go into the shoutcast text. Artist, album and year are
     * always emptied here, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if(info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // A non-zero online value selects the online label. The listener counts fill the
            // placeholders of the formatted resources.
            shoutcastText = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service if bound, the local playlist, and
     * the REPEAT_MODE preference. commit writes the preference before returning. A toast appears
     * only for a non-empty message, so menu items that pass null change the mode silently.
     */
    private void setRepeatMode(Playlist.Repeat mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeat = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.pelvedex.unofficial.SoundBoardActivity", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                // The toast is created once with empty text and reused by later calls.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button constant. The
     * cancel listener covers back presses and touches outside, so every way out clears the pending
     * request unless OK was chosen.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and a file exists at the
     * path the cache service gives for that url. It is static and takes the activity explicitly;
     * CacheSyncTask calls it from its background thread.
     */
    private static boolean isCachedFileAvailable(Podcast32911 podcast, String url) {
        return podcast.audioCacheService != null && url != null && url.length() > 0
                && new File(podcast.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml; false for null or that value. For
     * live items, onPrepareDialog uses it to choose between a network fetch and showing empty
     * stream info.
     */
    private boolean isNewStreamUrl(String url) {
        if(url != null && !url.equals(this.lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the case where the app may not change system settings. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then checks
     * again and, if allowed, continues with the storage permission step through
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast32911.this.pendingPermissionRequest = -1;
                        Podcast32911.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvedex.unofficial"));
                        Podcast32911.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast32911.this.pendingPermissionRequest = -1;
                        Podcast32911.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast32911.this.pendingPermissionRequest = -1;
                Podcast32911.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to AudioService while keeping the service's
     * selection. If the service already plays another playlist, it returns early and the new
     * playlist is not given to the service. Otherwise it works out which index of the new playlist
     * is the service's current item, copies the playback state, and sets the playlist on the
     * service. If the service has no playlist, the new one is set directly.
     */
    private void restoreSelection(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                // same stays true when this.playlist is the service's own object. It stays true
                // when every listed field is equal. It becomes false for a null current playlist,
                // since instanceof fails on null.
                boolean same = true;
                if(current != servicePlaylist) {
                    if(current instanceof Playlist) {
                        if(!ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.title, current.title)
                                || !ObjectUtils.areEqual(servicePlaylist.itemsUri, current.itemsUri)
                                || !ObjectUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || !ObjectUtils.areEqual(servicePlaylist.advanceMode, current.advanceMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeat, current.repeat)
                                || !ObjectUtils.areEqual(servicePlaylist.className, current.className)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.description, current.description)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if(!same) {
                    // When the lists differ and the service's playlist does not match the new one,
                    // the service keeps what it is playing untouched.
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // the service is actually playing. Otherwise the item is looked up in the new
                    // list.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = -1;
                            if(newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                // The first pass uses equals. The url fallback catches items
                                // rebuilt with other fields. For example, if two episodes were
                                // added at the top, an item that was at index 3 is found at index
                                // 5.
                                for(int i = 0; i < size; i++) {
                                    if(currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so the list shows the service's play or pause state for the new playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // playerType is set to 2 each time this activity hands over a playlist, matching the
            // PLAYER_TYPE extra sent in its intents.
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and shows it in the track_title view.
     * The view lookup is cached; playTrack and onStop clear the cache so the view is looked up
     * again next time.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Selects a track and asks AudioService to play it. The item comes from the adapter's
     * playlist. When that playlist, the item or the service is missing, only the selection
     * changes. A stored cache progress of 0 or more is passed as SEEK_TO, so a partly heard
     * episode resumes where it stopped.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            // The playlist is handed over before the play intent, so the service resolves
            // TRACK_INDEX against this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", index);
            if(this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getProgress(item.url);
                if(seekTo >= 0) {
                    intent.putExtra("com.pelvedex.unofficial.extra.SEEK_TO", seekTo);
                }
            }

            this.startService(intent);
            // Clears the cached title view so the next status text triggers a fresh lookup.
            this.trackTitleView = null;
            // A bind is requested only when not bound yet. serviceBindRequested is set first, so
            // onStop unbinds this connection.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and a phone radio when setting a ringtone. The first failed check shows its toast
     * and stops. When all pass, SetRingtoneService receives the item, the playlist's audio folder
     * and the sound type.
     */
    private void setSound(int index, int soundType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(mounted) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.stream.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone check applies to type 1 only; notification and alarm sounds go
                    // ahead without a phone radio.
                    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as a phone.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if(!hasPhone && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelvedex.unofficial.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelvedex.unofficial.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.pelvedex.unofficial.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for error toasts. Any other value throws
     * IllegalArgumentException, so callers must use the mapped values and not the request types 1
     * to 3.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch(soundType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private static String getEventCategory() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to build the playlist from resource arrays of files, titles,
     * descriptions and track types, and to save the result to Podcast32911_playlist.json. The
     * template playlist goes through the manager's static pending slot rather than the intent.
     * Completion arrives as PLAYLIST_EXPANDED. The refresh spinner started here stops on that
     * broadcast or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvedex.unofficial.Podcast32911.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast32911_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.itemsUri = "Podcast32911/podcast_playlist_821946_713938_32911";
        builder.advanceMode = Playlist.Advance.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.Repeat.OFF;
        builder.itemClassName = "com.pelvedex.unofficial.Podcast32911_Episode";
        // The template is stored before the intent is sent, so it is already in the slot when the
        // manager reads it.
        Podcast32911_PlaylistManager.setPendingPlaylist(builder.build());
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32911_track_files);
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32911_track_titles);
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32911_track_descriptions);
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32911_track_types);
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.FILENAME", "Podcast32911_playlist.json");
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu does not exist yet, the spinner is deferred through startProgressWhenReady.
        this.startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list. The adapter is created on the first call and
     * updated afterwards. Then the saved scroll position is restored and the pending autoplay
     * check runs. It returns at once when the RecyclerView is missing.
     */
    private void updateAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
                if(this.audioCacheService != null) {
                    // A cache service that is not bound yet is skipped here; cacheConnection
                    // passes it to the adapter once connected.
                    adapter.setCacheService(this.audioCacheService);
                }
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            // The position written by saveListState. With no saved value the list starts at row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.autoPlayCheckPending && this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            // Parsed as isStopped() OR (isPaused() AND not this playlist). A stopped service
            // always gets track 0. A paused one gets it only when paused on another playlist, so a
            // paused episode of this podcast is not restarted.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                this.playTrack(0);
            }

            this.autoPlayCheckPending = false;
        }
    }

    /**
     * Picks the shuffle order for new playlists. The local order is set to SEQUENTIAL, so that
     * value is returned. The playlist and service fallbacks apply only when order is null.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order order = Playlist.Order.SEQUENTIAL;

        Playlist.Order result;
        if(order == null) {
            if(this.playlist != null) {
                result = this.playlist.shuffleOrder;
            } else if(this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.Order.SEQUENTIAL;
            }
        } else {
            result = order;
        }

        return result;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * this activity's preferences. When no row is fully visible, the position is stored as 0.
     * commit writes synchronously, so the values are in place before the activity goes further
     * into the background.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Same lazy lookup as setStatusText, for the time_current view.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist matches this
     * one. Transport buttons and the service receiver use it to decide whether the service is
     * acting on this list.
     */
    private boolean isServicePlaylistCurrent() {
        boolean current = false;
        if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            current = true;
        }

        return current;
    }

    /**
     * From API 23, changing system sounds needs Settings.System.canWrite. Older versions grant
     * this at install, so they return true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists. Otherwise it records
     * the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean deferred;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }

        this.startProgressWhenReady = deferred;
    }

    /**
     * Also clears any deferred request, so a menu created later does not start a spinner whose
     * work has finished.
     */
    private void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Writes the current playlist to Podcast32911_playlist.json through the manager service. As
     * with expanding, the playlist travels through the static pending slot, which is set before
     * the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvedex.unofficial.Podcast32911.PlaylistManager.action.SAVE", null, this, Podcast32911_PlaylistManager.class);
        intent.putExtra("com.pelvedex.unofficial.PlaylistManager.extra.FILENAME", "Podcast32911_playlist.json");
        Podcast32911_PlaylistManager.setPendingPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a new CacheSyncTask each time. The audio connection, the cache connection and a
     * LOADED broadcast for this cache file all call it. onStop cancels the task held in this
     * field.
     */
    private void startCacheSync() {
        this.cacheSyncTask = this.new CacheSyncTask();
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Binds only when no binding exists or is in progress, so repeated calls from onStart and the
     * cache receiver do not bind twice. The bind intent carries player type 2 like the other
     * intents.
     */
    private void bindAudioService() {
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.pelvedex.unofficial.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Opens the episode screen for a tapped row; negative indexes are ignored. The playlist is
     * handed over through the manager's pending slot. The start is wrapped in an interstitial
     * action, so it happens through AdLoader.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            Intent intent = new Intent(this, Podcast32911_Episode.class);
            // An episode screen already on the stack is brought forward and the screens above it
            // close.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast32911_PlaylistManager.setPendingPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
        }

    }

    /**
     * Builds the long-press menu for one row. Each entry uses the playlist index as its item id
     * and a group id for the action: 11 download and play, 12 download, 13 cancel, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 info, 4 share. onContextItemSelected
     * switches on those groups. Cache-based entries and info need the cache service; share does
     * not.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.audioCacheService != null) {
                boolean isCurrent = true;
                // The download and stream branch is for remote downloadable items not fully
                // cached. Everything else, including complete downloads and local files, gets the
                // plain play branch.
                if(item != null && item.isDownloadable() && !item.isLocalFile() && !this.audioCacheService.isComplete(item.url)) {
                    if(downloadEnabled) {
                        CacheItem.Status status;
                        boolean canDownload;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. "Download and play" is also hidden while the item is
                        // streaming.
                        if(this.audioCacheService != null && (status = this.audioCacheService.getStatus(item.url)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }

                        if(canDownload) {
                            if(this.audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if(this.audioCacheService != null && this.audioCacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.Status streamStatus;
                    boolean canStream;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing. A queued item can still be streamed.
                    if(this.audioCacheService != null && (streamStatus = this.audioCacheService.getStatus(item.url)) != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }

                    if(canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service holds this playlist and the
                    // row is its current index.
                    if(!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrent(index)) {
                        isCurrent = false;
                    }

                    if(isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current row, stop appears while playing or paused, and rewind
                    // appears once the service position is past 0. For other rows, rewind depends
                    // on the progress saved in the cache.
                    if(isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.url) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if(!(this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) || !this.playlist.isCurrent(index)) {
                        isCurrent = false;
                    }

                    // This branch reads the state stored on the playlist, not the service's own
                    // flags.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if(!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if(isCurrent) {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.url) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for a completely cached download.
                    if(item != null && this.audioCacheService.isComplete(item.url)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
                // Info is added whenever the cache service is bound, whichever branch ran.
                menu.add(6, index, 0, R.string.track_info_dialog_title);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The string resource gives the title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32911_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsPermission. If the
     * permission is now granted and a request is pending, the flow goes on to the storage step. If
     * not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
                        this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingItemIndex);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingItemIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode views by id. Play hands this playlist to the service and
     * starts its current track, or track 0 when there is no playlist. Prev and next go to the
     * service only when it is on this playlist; otherwise they just move the selection in the
     * local list and redraw it. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for
     * each step.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Without a bound service the play view does nothing; nothing is queued for later.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventCategory();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isServicePlaylistCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    // Without a matching service, only the highlighted row moves; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isServicePlaylistCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                Playlist.Order order;
                if(this.getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                    order = Playlist.Order.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.Order.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.Repeat repeat = this.playlist != null ? this.playlist.repeat : Playlist.Repeat.OFF;
                switch(repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.Repeat.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.Repeat.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Dispatches the context menu entries built in onCreateContextMenu by group id. The item id is
     * the playlist index, and -1 goes to the superclass. Each handled group returns true even when
     * a null playlist, item or service makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Info only records the item and opens the progress dialog. onPrepareDialog for that
        // dialog starts the actual fetch.
        if(groupId == 6) {
            // Track info
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    item.stream.isLive();
                    this.pendingTrackItem = item;
                    this.showDialog(showProgressDialog);
                }
            }

            return true;
        }

        // Groups 1 to 3 pass through two permission steps: write-settings first if needed, then
        // external storage in setSoundWithPermission. The group number is also the request type
        // that the later callbacks read.
        switch(groupId) {
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4: {
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            // The share text is taken from this item. The label fallback applies
                            // only if that text is empty.
                            String shareText = this.getShareText(item);
                            String text = shareText;
                            if(shareText.length() == 0) {
                                text = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // With the cache service bound, the download runs directly; the third argument mirrors
            // the AUTOPLAY extra of the fallback intent. Without it, an intent starts
            // AudioCacheService. Either way, a later DOWNLOADED or ALREADY_IN_CACHE broadcast with
            // autoplay set starts playback.
            case 11: {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null && item.isDownloadable() && !item.stream.isLive()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(item.url, false, true);
                        } else {
                            Intent intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", item.url);
                            intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }

                        getEventCategory();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Same as download and play, except autoplay is false, so the finished
                    // download only updates the list.
                    if(item != null && item.isDownloadable() && !item.stream.isLive()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(item.url, false, false);
                        } else {
                            Intent intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", item.url);
                            intent.putExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                return true;
            }
            case 14:
            // Stream and play both go through playTrack, which sets the service's playlist and
            // index and resumes from saved cache progress.
            case 15:
                this.playTrack(itemId);
                getEventCategory();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist. For any other row they do nothing.
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // For the current track, rewind seeks the service to 0 and resets the cached progress.
            // For any other row, only the cached progress is reset, so the next play starts from
            // the beginning. The list is redrawn only when something changed.
            case 18: {
                if(this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }

                        rewound = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        rewound = true;
                    }

                    if(rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound. The cache receiver shows a toast when the DELETED
                // broadcast names a url in this playlist.
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.url);
                        } else {
                            Intent intent = new Intent("com.pelvedex.unofficial.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvedex.unofficial.extra.FROM_URI", item.url);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the list, works out this activity's index, restores dialog and status state, and
     * then gets a playlist. If the manager service is not already running, an expandable playlist
     * is loaded from the saved file; otherwise one is built from bundled resources and shown at
     * once. If the manager is already running, its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast32911_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Example: if activity_000_classes holds "Home" and "Podcast32911" and the package prefix
        // is "com.pelvedex.unofficial.", the loop matches at index 1. No match leaves -1.
        if(this.activityIndex == -1) {
            int foundIndex = -1;
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int count = classNames.length;

            for(int index = 0; index < count; ++index) {
                if(className.equals(packagePrefix + classNames[index])) {
                    foundIndex = index;
                    break;
                }
            }

            this.activityIndex = foundIndex;
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                // An info fetch that was still running counts as restoring the info dialog, so the
                // playlist load below asks for maximum age 0.
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The status is shown again right away so it reappears without waiting for a new
            // service error.
            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh creation may auto-play. Recreating after a rotation must not restart or
        // change playback.
        this.autoPlayCheckPending = savedInstanceState == null;
        // A running manager means a load or expand started earlier is still in progress, so its
        // broadcast will deliver the playlist and no new request is sent.
        if(!Podcast32911_PlaylistManager.isRunning(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // While the track info dialog is being restored, the maximum age passed is 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built straight from its items uri, with manual advance,
                // repeat off and the episode class for items. No manager service is involved.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.itemsUri = "Podcast32911/podcast_playlist_821946_713938_32911";
                Playlist.Builder contextBuilder = builder.setContext(this);
                contextBuilder.advanceMode = Playlist.Advance.MANUAL;
                contextBuilder.shuffleMode = this.getShuffleMode();
                contextBuilder.repeatMode = Playlist.Repeat.OFF;
                contextBuilder.itemClassName = "com.pelvedex.unofficial.Podcast32911_Episode";
                this.playlist = contextBuilder.build();
                this.updateAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle; they are recomputed
            // only on a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If an expand is in progress, the spinner is started again. It is deferred when the
            // menu does not exist yet.
            if(Podcast32911_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A banner is placed in the contentAdLayout container; onDelayedAdLoad places one there
        // again later.
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog updates
     * them before each display. The info dialog's view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it. Both buttons and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case showTrackInfoDialog:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Podcast32911.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast32911.this.showingTrackInfo = false;
                    }
                }).create();
            case showProgressDialog:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a new one. The listener acts only while a task is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Podcast32911.this.trackInfoTask != null) {
                            Podcast32911.this.trackInfoTask.cancel(true);
                            Podcast32911.this.trackInfoTask = null;
                            Podcast32911.this.pendingTrackItem = null;
                            Podcast32911.this.removeDialog(showProgressDialog);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the podcast options menu. The share item becomes an always-shown icon, or is
     * removed when showShareAction is false. The refresh item is kept only while needRefreshAction
     * is set and is stored in refreshMenuItem, so a deferred spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the references to the pending item and the service,
     * so a late task callback finds no item to reopen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handles the option items. Items not handled here return false and go to the superclass; that
     * includes repeat items with no playlist and both shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            // Opens the episode screen for the service's current track, but only when the service
            // plays this playlist and a track is selected. In every other case a "no current
            // track" toast appears.
            case R.id.goto_current_track: {
                boolean opened = false;
                if(this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast32911_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast32911_PlaylistManager.setPendingPlaylist(this.playlist);
                        this.startActivity(intent);
                        opened = true;
                    }
                }

                if(!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter can restore it when the
                // expanded playlist replaces the list.
                this.saveListState();
                this.expandPlaylist();
                getEventCategory();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers what the service reports as now playing, followed by a space and the current
            // item's url. Without a current service track, it uses the playlist's selected item
            // through getShareText. If both give nothing, it shares the activity label.
            case R.id.share: {
                String shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The text is skipped when it equals the no_track placeholder, so the
                    // placeholder is never shared as a title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getShareText(this.playlist.getCurrentItem());
                }

                String text = shareText;
                if(shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.Order order = Playlist.Order.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.Order order = Playlist.Order.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if(!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * The scroll row and playback state are saved on every pause; updateAdapter reads the row back
     * when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info view is reused, so every section is set visible or gone each time. A null or
        // empty value hides its heading, line and text together.
        if(id == this.showTrackInfoDialog) {
            // Nothing is filled unless the dialog is actually meant to show and its view was
            // inflated in onCreateDialog.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album and year sections follow the same pattern. setTrackInfo
                // empties those three fields, so they are hidden in every dialog it fills.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView has no laid-out height yet
                        // while the dialog is being prepared; posting runs it after layout. This
                        // is how a restored dialog returns to its saved offset.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast32911.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == showProgressDialog) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                // A live stream whose url passes isNewStreamUrl is queried over the network.
                // Otherwise the dialog opens at once with StreamInfo.empty(), which setTrackInfo
                // treats as no stream details.
                if(item.stream.isLive()) {
                    if(this.isNewStreamUrl(item.url)) {
                        this.pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                Podcast32911.this.showTrackInfo(item, info);
                            }
                        };
                        ImageTrackInfoTask streamTask = new ImageTrackInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            Podcast32911.this.showTrackInfo(item, info);
                        }
                    };
                    if(item.isAsset()) {
                        WebAudioFileTrackInfoTask assetTask = new WebAudioFileTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String url = item.url;
                            String folder = this.playlist.audioFolder;
                            // Asset paths are relative to the playlist's audio folder. Folder
                            // "audio" and url "ep1.mp3" give "audio/ep1.mp3"; a null or empty
                            // folder uses the url alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast32911.this.removeDialog(showProgressDialog);
                                        Podcast32911.this.setTrackInfo(item, null);
                                        Podcast32911.this.trackInfoScrollY = 0;
                                        Podcast32911.this.showingTrackInfo = true;
                                        Podcast32911.this.showDialog(showTrackInfoDialog);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Podcast32911.this.removeDialog(showProgressDialog);
                        Toast.makeText(Podcast32911.this, R.string.no_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * The go-to-current item is visible only under the same condition its handler checks. The
     * audio connection and playlist broadcasts call supportInvalidateOptionsMenu, so this runs
     * again whenever those inputs change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if(gotoItem != null) {
            Playlist current = this.playlist;
            boolean visible = false;
            if(current != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if(isCurrentPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made with request code 1, 2 or 3, mapping them to sound types 1,
     * 2 and 4 for the item saved in pendingItemIndex. An empty grantResults array means the
     * request was interrupted and does nothing. The pending state is cleared on every path,
     * including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * When an expandable playlist's activity comes back from stop, the manager's last status
     * decides the refresh. EXPANDED expands again and SAVED reloads with a one-day maximum age.
     * Any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Podcast32911_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is taken from the live
     * ScrollView only while the info dialog is showing; otherwise the stored field is kept as it
     * is.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is in progress. Its presence on restore makes onCreate treat
        // the activity as restoring the dialog.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Re-establishes everything onStop released: both service bindings and the four receivers.
     * Each step is guarded by its flag or null check, so a repeated onStart does not bind or
     * register twice. The DEFAULT category is added to each filter alongside its actions.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getStreamMode(this);
        this.bindAudioService();
        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.pelvedex.unofficial.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.cacheReceiver == null) {
            // Cache broadcasts cover download completion, status changes, deletion, cache-file
            // loading, cancellation and errors; AudioCacheServiceReceiver sorts them.
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.pelvedex.unofficial.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.registerAppReceiver(this.cacheReceiver, filter);
            }
        }

        if(this.audioServiceReceiver == null) {
            // Playback broadcasts are applied only while isServicePlaylistCurrent is true; see
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvedex.unofficial.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvedex.unofficial.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerAppReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            // The playlist arrives only through these broadcasts when it is loaded or expanded by
            // the manager service.
            IntentFilter filter = new IntentFilter("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerAppReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Releases what onStart acquired, in a set order. An expandable playlist is saved unless the
     * manager is already saving. The cache sync is cancelled. The audio service is unbound
     * whenever a bind was requested, which also covers binds still in progress. Then the cache
     * service is unbound, the receivers unregistered and the cached views cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Podcast32911_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBindRequested) {
            // Both flags are reset so the next onStart binds again.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            // Detaches any task from the adapter after the audio service is unbound and before the
            // cache service is unbound.
            adapter.setTask(null);
        }

        if(this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh spinner is collapsed, and a deferred start is dropped, because the expand
        // broadcast may arrive after the receiver has been unregistered.
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A reported -1 leaves the stored colour unchanged.
        if(color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate reads R.id.recycler from the view in place and uses it directly, and the time
        // and title lookups read views by id as well.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * On connection, the service's playlist and this activity's playlist are reconciled. A
     * non-empty matching service playlist replaces the local one, in the adapter too, so both
     * sides share one object. A missing or empty service playlist is replaced by the local one. A
     * non-empty playlist that does not match is left alone. Then cache sync and the autoplay check
     * run, and the menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast32911.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            Podcast32911.this.serviceBound = true;
            if(Podcast32911.this.playlist != null && Podcast32911.this.audioService != null) {
                Playlist servicePlaylist = Podcast32911.this.audioService.getPlaylist();
                // The adopted instance carries the service's current index and playback state, so
                // the list shows what is really playing.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Podcast32911.this.playlist.matches(servicePlaylist)) {
                        Podcast32911.this.playlist = servicePlaylist;
                        Podcast32911.this.audioService.playerType = 2;
                        Podcast32911.this.audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)Podcast32911.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast32911.this.audioService.setPlaylist(Podcast32911.this.playlist);
                    Podcast32911.this.audioService.playerType = 2;
                    Podcast32911.this.audioService.setCacheEnabled(true);
                }

                Podcast32911.this.startCacheSync();
                // On a fresh start, the first connection with a playlist makes updateAdapter's
                // check, may play track 0, and clears the flag, so updateAdapter does not do it again.
                if(Podcast32911.this.autoPlayCheckPending) {
                    if(Podcast32911.this.audioService.isStopped() || Podcast32911.this.audioService.isPaused() && !Podcast32911.this.playlist.matches(Podcast32911.this.audioService.getPlaylist())) {
                        Podcast32911.this.playTrack(0);
                    }
                    Podcast32911.this.autoPlayCheckPending = false;
                }
            }

            Podcast32911.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes. The service reference and the bind request stay as they
            // are, so onStop still unbinds.
            Podcast32911.this.serviceBound = false;
        }
    };
    /**
     * On connection, the service loads Podcast32911_cache.dat, and caching is enabled for playback
     * of this playlist. The adapter is given the service so rows can show download state, and a
     * cache sync starts. The LOADED broadcast for the same file triggers a second sync once the
     * cache contents are available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast32911.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            Podcast32911.this.cacheBound = true;
            Podcast32911.this.audioCacheService.requestCache("Podcast32911_cache.dat");
            if(Podcast32911.this.audioService != null && Podcast32911.this.playlist != null && Podcast32911.this.playlist.matches(Podcast32911.this.audioService.getPlaylist())) {
                Podcast32911.this.audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)Podcast32911.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheService(Podcast32911.this.audioCacheService);
            }

            Podcast32911.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast32911.this.cacheBound = false;
            // The adapter loses its task together with the service it belonged to.
            Podcast32911.this.pendingPlaylistTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast32911.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setTask(null);
            }

        }
    };
    // Toggles the current time label on each tick
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Example: with blinkVisible false, a tick hides the label and sets the flag to true; the
        // next tick shows it and sets the flag back to false.
        @Override
        public void run() {
            if(Podcast32911.this.currentTimeView != null) {
                TextView view = Podcast32911.this.currentTimeView;
                int visibility;
                if(Podcast32911.this.blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    // INVISIBLE keeps the label's space so the layout does not shift while it
                    // blinks.
                    visibility = View.INVISIBLE;
                }

                view.setVisibility(visibility);
                Podcast32911.this.blinkVisible = !Podcast32911.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service position. It reschedules itself on the
     * seek bar every 1000 ms while the service is playing. The loop ends when playback stops or
     * pauses, or when there is no seek bar or service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Podcast32911.this.audioService != null) {
                if(Podcast32911.this.seekBar != null) {
                    int position = Podcast32911.this.audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, but the label shows "0:00"
                    // instead of a formatted -1.
                    if(position != -1) {
                        Podcast32911.this.seekBar.setProgress(position);
                        Podcast32911.this.setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        Podcast32911.this.seekBar.setProgress(position);
                        Podcast32911.this.setCurrentTimeText("0:00");
                    }

                    if(Podcast32911.this.audioService.isPlaying()) {
                        Podcast32911.this.seekBar.postDelayed(Podcast32911.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reacts to cache broadcasts. A status change redraws the list. A finished or already-cached
     * download with autoplay starts that track. A deletion of a url in this playlist shows a
     * toast. A load of this activity's cache file triggers sync and a redraw. An error shows its
     * message. Cancellations need no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pelvedex.unofficial.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast32911.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(!"com.pelvedex.unofficial.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.pelvedex.unofficial.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.pelvedex.unofficial.AudioCache.broadcast.DELETED".equals(action)) {
                    String url = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                    if(url != null && url.length() > 0 && Podcast32911.this.playlist != null && Podcast32911.this.playlist.indexOf(url) != -1) {
                        Toast.makeText(Podcast32911.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if("com.pelvedex.unofficial.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.pelvedex.unofficial.extra.FILENAME");
                    // Other activities' cache files may broadcast LOADED too; only
                    // Podcast32911_cache.dat is handled here.
                    if(fileName != null && fileName.equals("Podcast32911_cache.dat")) {
                        Podcast32911.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast32911.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if(!"com.pelvedex.unofficial.AudioCache.broadcast.CANCELLED".equals(action)) {
                    if("com.pelvedex.unofficial.AudioCache.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Toast.makeText(Podcast32911.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                String url = intent.getStringExtra("com.pelvedex.unofficial.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    int trackIndex;
                    if(Podcast32911.this.playlist != null) {
                        trackIndex = Podcast32911.this.playlist.indexOf(url);
                    } else {
                        trackIndex = -1;
                    }

                    // Playback starts only for a url that is in this playlist and only when the
                    // download was requested with AUTOPLAY. A plain download just updates the rows
                    // through status broadcasts.
                    if(trackIndex != -1 && intent.getBooleanExtra("com.pelvedex.unofficial.extra.AUTOPLAY", false)) {
                        if(Podcast32911.this.audioService != null) {
                            Podcast32911.this.audioService.setPlaylist(Podcast32911.this.playlist);
                            Podcast32911.this.audioService.playerType = 2;
                            Podcast32911.this.audioService.setCacheEnabled(true);
                        }

                        // The PLAY intent is sent even when the service is not bound yet.
                        // bindAudioService then connects, and does nothing if a binding already
                        // exists.
                        Intent playIntent = new Intent("com.pelvedex.unofficial.audio.action.PLAY", null, Podcast32911.this, AudioService.class);
                        playIntent.putExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 2);
                        Podcast32911.this.startService(playIntent);
                        Podcast32911.this.bindAudioService();
                    }
                }
            }

        }
    }

    /**
     * Playback broadcasts are applied only while the service plays this activity's playlist, so
     * another podcast's events do not move this seek bar or list. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time label, and ERROR sets the status text.
     * Now-playing text and track changes cause no update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Podcast32911.this.isServicePlaylistCurrent()) {
                if("com.pelvedex.unofficial.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.pelvedex.unofficial.extra.STATE");
                    intent.getIntExtra("com.pelvedex.unofficial.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast32911.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.pelvedex.unofficial.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Podcast32911.this.seekBar != null) {
                        // A broadcast without a position extra counts as position 0.
                        int position = intent.getIntExtra("com.pelvedex.unofficial.extra.SEEK_POSITION", 0);
                        Podcast32911.this.seekBar.setProgress(position);
                        Podcast32911.this.setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                } else if("com.pelvedex.unofficial.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                } else if(!"com.pelvedex.unofficial.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.pelvedex.unofficial.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.pelvedex.unofficial.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            Podcast32911.this.setStatusText(errorMessage);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles cache entries with the files on storage and with what the service is playing. It
     * runs off the main thread, takes this.playlist once and reads both service fields directly. It
     * returns true when any status changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The playlist is read once into a local, so a playlist swapped on the main thread
            // mid-run does not change the list being walked.
            Playlist currentPlaylist = Podcast32911.this.playlist;
            boolean changed = false;
            if(currentPlaylist != null && Podcast32911.this.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean networkAvailable = NetworkUtil.isOnline();
                if(Podcast32911.this.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.matches(Podcast32911.this.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead,
                    // so no row matches as current and any leftover PLAYING or STREAMING status is
                    // reset below.
                    AudioItem currentItem = isCurrentPlaylist ? Podcast32911.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    // The loop stops early once the task is cancelled, such as from onStop.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if(item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(Podcast32911.this.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = Podcast32911.this.audioCacheService.getItem(url);
                                // Mark downloads whose file is no longer available as incomplete
                                if(cacheItem.complete && !(storageAvailable && isCachedFileAvailable(Podcast32911.this, url))) {
                                    Podcast32911.this.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume only while the network is online, and
                                // never for live streams or items that cannot be downloaded.
                                if(networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.stream.isLive()) {
                                        Podcast32911.this.audioCacheService.download(item.url, false, false);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    Podcast32911.this.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state its status is
                            // left as it is. Setting a status counts as a change, so the list is
                            // redrawn.
                            if(isCurrentPlaylist && isCurrentItem) {
                                if(Podcast32911.this.audioService.isPlaying()) {
                                    if(Podcast32911.this.audioService.isStreaming()) {
                                        Podcast32911.this.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        Podcast32911.this.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if(Podcast32911.this.audioService.isPaused()) {
                                    Podcast32911.this.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only cache completeness is checked; play statuses are
                    // left as they are.
                    int count = currentPlaylist.size();

                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if(item != null) {
                            String url = item.url;
                            if(Podcast32911.this.audioCacheService.hasItem(url) && Podcast32911.this.audioCacheService.getItem(url).complete
                                    && !(storageAvailable && isCachedFileAvailable(Podcast32911.this, url))) {
                                Podcast32911.this.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if(Podcast32911.this.playlist != null) {
                AudioCacheService cacheService = Podcast32911.this.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread. A cancelled task, an unchanged cache or a missing list
            // causes no redraw.
            if(!this.isCancelled() && changed && Podcast32911.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast32911.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service. LOADED and EXPANDED install the new
     * playlist with repeat off and the current shuffle order, keep the service's selection through
     * restoreSelection, and refresh the list. NOT_LOADED falls back to expanding from resources.
     * An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before this.playlist is replaced, so it compares the service's
                // playlist with the one shown until now. A service with no playlist also takes the
                // new one.
                if(Podcast32911.this.audioService != null
                        && (Podcast32911.this.audioService.getPlaylist() == null || Podcast32911.this.audioService.getPlaylist().matches(Podcast32911.this.playlist))) {
                    updateService = true;
                }

                Playlist.Repeat repeat = Playlist.Repeat.OFF;
                Playlist.Order order = Podcast32911.this.getShuffleMode();
                Playlist loaded = Podcast32911_PlaylistManager.getPendingPlaylist();
                if(loaded != null) {
                    Podcast32911.this.playlist = loaded;
                    Podcast32911.this.playlist.repeat = repeat;
                    Podcast32911.this.playlist.shuffleOrder = order;
                    Podcast32911.this.restoreSelection(Podcast32911.this.playlist);
                    Podcast32911.this.updateAdapter();
                    // The loaded playlist is written back at once, with its repeat and shuffle
                    // settings and the restored selection.
                    Podcast32911.this.savePlaylist();
                    if(updateService) {
                        Podcast32911.this.audioService.setPlaylist(Podcast32911.this.playlist);
                        Podcast32911.this.audioService.playerType = 2;
                    }

                    Podcast32911.this.supportInvalidateOptionsMenu();
                }
            } else if("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource-based expand builds a fresh one.
                Podcast32911.this.expandPlaylist();
            } else if("com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Podcast32911.this.audioService != null
                        && (Podcast32911.this.audioService.getPlaylist() == null || Podcast32911.this.audioService.getPlaylist().matches(Podcast32911.this.playlist))) {
                    updateService = true;
                }

                Playlist.Repeat repeat = Playlist.Repeat.OFF;
                Playlist.Order order = Podcast32911.this.getShuffleMode();
                Playlist expanded = Podcast32911_PlaylistManager.getPendingPlaylist();
                if(expanded != null) {
                    Podcast32911.this.playlist = expanded;
                    Podcast32911.this.playlist.repeat = repeat;
                    Podcast32911.this.playlist.shuffleOrder = order;
                    Podcast32911.this.restoreSelection(Podcast32911.this.playlist);
                    Podcast32911.this.updateAdapter();
                    // No save here, because expandPlaylist already asked the manager for one with
                    // SAVE_AFTER_EXPANDING.
                    if(updateService) {
                        Podcast32911.this.audioService.setPlaylist(Podcast32911.this.playlist);
                        Podcast32911.this.audioService.playerType = 2;
                    }

                    Podcast32911.this.supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no expanded playlist was handed over.
                Podcast32911.this.stopRefreshProgress();
            } else if(!"com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelvedex.unofficial.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // A name that is not a PlaylistStatus constant counts as NONE.
                    PlaylistStatus status = PlaylistStatus.NONE;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch(IllegalArgumentException e) {
                    }
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Podcast32911.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.pelvedex.unofficial.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvedex.unofficial.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
