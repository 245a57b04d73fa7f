/*
 * Drives playback through the list screen and the episode screen under Robolectric. Each test
 * checks AudioService's state, the rows' activated flags and status texts, and the TRACK_CHANGED
 * broadcasts the app has sent. setUp builds a new Host, a list activity and handles to both
 * services, then waits until three rows show and track 0 plays, so every test starts from that
 * state. Helpers advance the main looper and then pump the host, pick context-menu items by group
 * id, or click a row and build the episode activity from the intent that click started.
 */
package com.pelvedex.unofficial;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playback jobs through both screens, on the host with ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Rebuilt before each test; audio and cache are the service instances the host hands out, and
     * assertions read them directly.
     */
    private Host host;
    private Podcast32911 list;
    private RecyclerView rows;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // setup() drives create, start and resume before the wait below, so loading the rows and
        // starting playback happen inside it.
        list = Robolectric.buildActivity(Podcast32911.class).setup().get();
        rows = list.findViewById(R.id.recycler);
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // A fresh start plays the first episode.
        assertTrue(host.await(() -> rows.getChildCount() == 3 && audio.isPlaying() && audio.trackNumber == 0, 20000));
    }

    /**
     * Moves the main looper's clock forward by millis, running what falls due, then pumps the
     * host; for example idle(2000) lets two seconds of playback pass before "0:02" is expected.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String status(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.item_status)).getText().toString();
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row's context menu into a fresh ContextMenuBuilder, as a long-press would, and
     * hands the first item with the given group id to the list screen; if no item has that group,
     * the test fails naming both numbers.
     */
    private void contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("row " + row + " offers no item of group " + group);
    }

    private Podcast32911_Episode episode(int row) {
        rows.getChildAt(row).performClick();
        host.pump();
        // getNextStartedActivity removes the intent it returns, so each row click must be followed
        // by exactly one read.
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast32911_Episode episode = Robolectric.buildActivity(Podcast32911_Episode.class, intent).setup().get();
        host.pump();
        return episode;
    }

    /**
     * Returns, in send order, the track index of every TRACK_CHANGED broadcast so far, with -1
     * where the extra is absent; the play at start supplies the leading 0 in the expected lists.
     */
    private List<Integer> trackChanges() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.pelvedex.unofficial.broadcast.TRACK_CHANGED".equals(i.getAction()))
                .map(i -> i.getIntExtra("com.pelvedex.unofficial.extra.TRACK_INDEX", -1)).collect(Collectors.toList());
    }

    @Test
    public void rowStreamStartsThatTrackAndTheRowsFollow() {
        assertEquals(list.getString(R.string.status_streaming), status(0));
        // Group 14 on row 1 must move playback to track 1, and with it the activated row and the
        // streaming status from row 0 to row 1.
        contextItem(1, 14);
        assertTrue(host.await(() -> audio.trackNumber == 1 && audio.isPlaying(), 20000));
        assertTrue(rows.getChildAt(1).isActivated());
        assertFalse(rows.getChildAt(0).isActivated());
        assertEquals(list.getString(R.string.status_streaming), status(1));
        assertEquals(list.getString(R.string.status_stopped), status(0));
    }

    @Test
    public void episodePauseBlinksThenPlayResumesAtThePosition() {
        Podcast32911_Episode episode = episode(0);
        idle(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        host.pump();
        // Kept so the test can prove the pause holds: the position must not move while the looper
        // runs 1000 more ms.
        int position = audio.getPosition();
        assertTrue(audio.isPaused() && position >= 2000);
        assertEquals(list.getString(R.string.status_paused), text(episode, R.id.status_text));
        View time = episode.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(position, audio.getPosition());
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> audio.isPlaying(), 20000));
        // Play after a pause must resume at the saved position, less than 500 ms past it, rather
        // than at 0.
        assertTrue(audio.getPosition() >= position && audio.getPosition() < position + 500);
        assertEquals(list.getString(R.string.status_streaming), text(episode, R.id.status_text));
    }

    /** Opened afresh while the service plays another track of its list, the list screen leaves it playing. */
    @Test
    public void freshListKeepsThePlayingTrack() {
        // Next moves playback to track 1 first, so the new list screen finds the service on a
        // track other than 0.
        list.findViewById(R.id.next).performClick();
        assertTrue(host.await(() -> audio.trackNumber == 1 && audio.isPlaying(), 20000));
        // After this second list activity, the track stays 1 and the broadcasts stay 0 then 1, so
        // opening it sent no new track change.
        Robolectric.buildActivity(Podcast32911.class).setup();
        host.pump();
        assertTrue(audio.trackNumber == 1 && audio.isPlaying());
        assertEquals(List.of(0, 1), trackChanges());
    }

    /** Each tap on the repeat indicator moves to the next mode: one track, all tracks, off. */
    @Test
    public void repeatIndicatorCyclesTheModes() {
        // The toasts are expected in cycle order, starting from the mode in force after setUp;
        // each click must make the next message the latest toast.
        for (int message : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            list.findViewById(R.id.indicator_repeat).performClick();
            host.pump();
            assertEquals(list.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void nextAndPreviousMoveTheTrack() {
        list.findViewById(R.id.next).performClick();
        assertTrue(host.await(() -> audio.trackNumber == 1 && audio.isPlaying(), 20000));
        assertTrue(rows.getChildAt(1).isActivated());
        list.findViewById(R.id.prev).performClick();
        assertTrue(host.await(() -> audio.trackNumber == 0 && audio.isPlaying(), 20000));
        assertTrue(rows.getChildAt(0).isActivated());
        // The play at start gives 0, next gives 1 and previous gives 0 again: three broadcasts in
        // that order.
        assertEquals(List.of(0, 1, 0), trackChanges());
    }

    @Test
    public void episodePlayStreamsThenPlaysTheCompleteCachedFile() {
        Podcast32911_Episode episode = episode(1);
        // Read before playing, so the cache can be asked about this track's URL once the download
        // runs.
        String url = audio.getPlaylist().getUrl(1);
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> audio.trackNumber == 1 && audio.isPlaying(), 20000));
        assertTrue(audio.isStreaming() && !audio.isFromCache());
        assertEquals(list.getString(R.string.status_streaming), text(episode, R.id.status_text));
        // Download through the options menu, wait for a complete file, then stop; the next play
        // must come from the cache, and the status text changes from streaming to playing.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        assertTrue(host.await(() -> cache.isComplete(url), 20000));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertTrue(host.await(() -> audio.isStopped(), 20000));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> audio.isPlaying(), 20000));
        assertTrue(audio.isFromCache() && !audio.isStreaming());
        assertEquals(list.getString(R.string.status_playing), text(episode, R.id.status_text));
    }

    @Test
    public void seekBarDragSeeks() {
        SeekBar bar = episode(0).findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // A down at the left padding, a move to 60% of the width and an up at that point make one
        // drag; afterwards the progress must pass 2000 and the player's position must lie within
        // 100 of it.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, y, 0));
        host.pump();
        assertTrue(bar.getProgress() > 2000);
        assertTrue(Math.abs(audio.getPosition() - bar.getProgress()) < 100);
    }

    @Test
    public void rowRewindReturnsToTheStart() {
        // After two seconds of playback, group 18 on row 0 must bring the position back under 100
        // while it keeps playing, and the cache progress for the current URL must read 0.
        idle(2000);
        contextItem(0, 18);
        host.pump();
        assertTrue(audio.isPlaying() && audio.getPosition() < 100);
        assertEquals(0, cache.getProgress(audio.getCurrentItem().url));
    }
}
