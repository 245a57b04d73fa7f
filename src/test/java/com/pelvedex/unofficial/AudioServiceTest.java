/*
 * Drives AudioService through Host: play intents are started and pumped to the one service
 * instance, and the main looper's clock is advanced so that ShadowMediaPlayer plays tracks through
 * to their ends. Each player Robolectric creates is caught by the create listener, so player holds
 * the latest one and a test can raise errors on it. Error broadcasts are collected over the whole
 * test, so their list grows with each failure.
 */
package com.pelvedex.unofficial;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player service's rules: the end of a track, disabled playback, player errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.pelvedex.unofficial.extra.";
    private Host host;
    private AudioService audio;
    private Playlist playlist;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
        // Tracks 0, 1, 2 last 5, 4 and 3 s.
        playlist = new Playlist("feed/test", null, null, null, null);
        // Counting down adds episode 3 first, so track 0 is episode 3 and track 2 is episode 1.
        for (int i = 3; i > 0; i--) {
            playlist.items.add(new AudioItem("http://127.0.0.1:8911/episode" + i + ".ogg", "Episode " + i, null, null, null, null, 0, null, null));
        }
        audio.setPlaylist(playlist);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private void play(int index) {
        // The track index goes as an extra; pump then hands the intent to the service.
        host.app.startService(new Intent(AudioService.getPlayAction(), null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        host.pump();
    }

    private void idle(long millis) {
        // Advancing the main looper's clock is what moves the shadow player's playback on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private List<String> errors() {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.pelvedex.unofficial.broadcast.ERROR".equals(i.getAction()))
                .map(i -> i.getStringExtra(EXTRA + "ERROR_MESSAGE")).collect(Collectors.toList());
    }

    private void assertPlaying(int track) {
        assertTrue(audio.isPlaying());
        assertEquals(track, audio.trackNumber);
        // Under a second in means the track was started afresh, not left at its end.
        assertTrue(audio.getPosition() < 1000);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        play(2);
        assertPlaying(2);
        // Track 2 lasts 3 s, so after 3.5 s it has ended; with repeat off and manual advance the
        // service stops and stays on track 2.
        idle(3500);
        assertTrue("repeat off with manual advance stops", audio.isStopped());
        assertEquals(2, audio.trackNumber);
        audio.setRepeatMode(Playlist.Repeat.ONE_TRACK);
        play(2);
        // With ONE_TRACK, track 2 ends at 3 s and restarts, so it is 0.5 s in by 3.5 s.
        idle(3500);
        assertPlaying(2);
        audio.setRepeatMode(Playlist.Repeat.ALL_TRACKS);
        // From 0.5 s into track 2, another 3 s ends it at 2.5 s and ALL_TRACKS wraps to track 0,
        // again 0.5 s in.
        idle(3000);
        assertPlaying(0);
        audio.setRepeatMode(Playlist.Repeat.OFF);
        playlist.advanceMode = Playlist.Advance.AUTOMATIC;
        // Track 0 lasts 5 s; from 0.5 s in it ends after 4.5 s, and automatic advance moves on to
        // track 1 even with repeat off.
        idle(5000);
        assertPlaying(1);
    }

    @Test
    public void disabledPlaybackDeniesPlay() {
        audio.setPlaybackEnabled(false);
        play(0);
        // A denied play leaves no track chosen, not just a stopped player.
        assertTrue(audio.isStopped() && !audio.hasCurrentTrack());
        audio.setPlaybackEnabled(true);
        play(0);
        assertPlaying(0);
    }

    @Test
    public void playerErrorsBroadcastError() {
        play(0);
        // An error from the running player stops playback and broadcasts one ERROR carrying the
        // app's error text.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.pump();
        assertTrue(audio.isStopped());
        String message = host.app.getString(R.string.error_playing_audio);
        assertEquals(List.of(message), errors());
        // Setting track 1's data source now throws, so the failure comes before playback starts
        // and gives the same message a second time.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(1)), new IOException("unreadable"));
        play(1);
        assertTrue(audio.isStopped());
        assertEquals(List.of(message, message), errors());
    }
}
