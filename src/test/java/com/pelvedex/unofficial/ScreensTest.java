package com.pelvedex.unofficial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' jobs: the episode page, share, preferences, Up, the bar's colour and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of the episode URLs; the tests append 1.ogg, 2.ogg or 3.ogg, and row 0 holds the URL
     * ending 3.ogg.
     */
    private static final String URL = "http://127.0.0.1:8911/episode";
    private Host host;
    private Podcast32911 list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Builds and resumes the list screen, then asserts that three rows appear within the await
     * limit of 20000.
     */
    static Podcast32911 openList(Host host) {
        Podcast32911 list = Robolectric.buildActivity(Podcast32911.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertTrue(host.await(() -> rows.getChildCount() == 3, 20000));
        return list;
    }

    static View row(Podcast32911 list, int row) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    }

    /**
     * Takes the next started intent, requires ACTION_SEND and returns its EXTRA_TEXT; a test that
     * calls this must have caused exactly that launch.
     */
    static String shared(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks Share from its context menu; returns the text sent. */
    static String rowShare(Podcast32911 list, int row) throws Exception {
        // ContextMenuBuilder is loaded by name and built through its Context constructor. Items
        // are matched by their shown title rather than by group id.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(list.getString(R.string.audio_context_menu_share))) {
                list.onContextItemSelected(menu.getItem(i));
            }
        }
        return shared(list);
    }

    /**
     * Returns a controller that is not yet set up, so each test chooses how far to drive the
     * episode's lifecycle.
     */
    private ActivityController<Podcast32911_Episode> episode(int row) {
        row(list, row).performClick();
        return Robolectric.buildActivity(Podcast32911_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void episodePageShowsFeedEpisode() throws Exception {
        File feed = new File(host.feed, "feed.xml");
        // 330 minutes before now is 5.5 hours. Written into the feed in place of its fixed pubDate
        // text, it must read "5 hr. ago", so the half hour is dropped.
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 330 * 60000L));
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8")
                .replace("Mon, 07 Dec 2026 09:00:00 +0000", date).getBytes("UTF-8"));
        list = openList(host);
        // Row 1 is the second of three tracks, hence "2 of 3".
        Podcast32911_Episode e = episode(1).setup().get();
        host.pump();
        assertEquals("Episode 2: Autumn", text(e, R.id.title_text));
        assertEquals("2 of 3", text(e, R.id.track_text));
        assertEquals("5 hr. ago", text(e, R.id.date_text));
        assertEquals("Leaves and rain.", text(e, R.id.description_text));
        assertEquals("0:04", text(e, R.id.time_total));
        // Both screens take only the app's own broadcasts.
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertTrue(receiver.toString(), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
    }

    @Test
    public void shareFromEachScreen() throws Exception {
        list = openList(host);
        // The list menu's Share needs a current track, so the test waits for the service to have
        // one before clicking.
        assertTrue(host.await(() -> host.service(AudioService.class).hasCurrentTrack(), 20000));
        shadowOf(list).clickMenuItem(R.id.share);
        // The list menu's text has only the title and URL, while a row's or the episode page's
        // Share adds author, show and date in parentheses.
        assertEquals("Listening to Episode 3: Winter " + URL + "3.ogg", shared(list));
        assertEquals("Listening to Episode 2: Autumn (Ada Pelvedex, Pelvedex Podcast, Dec 7, 2026) " + URL + "2.ogg",
                rowShare(list, 1));
        Podcast32911_Episode e = episode(0).setup().get();
        shadowOf(e).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 3: Winter (Ada Pelvedex, Pelvedex Podcast, Dec 14, 2026) " + URL + "3.ogg",
                shared(e));
    }

    @Test
    public void streamModeDecidesWhatPlayDoes() {
        list = openList(host);
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 2 is the URL ending 1.ogg. With the default mode, play streams it and leaves the
        // cache incomplete.
        Podcast32911_Episode e = episode(2).setup().get();
        e.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> audio.isPlaying() && audio.getCurrentItem().url.equals(URL + "1.ogg"), 20000));
        assertTrue(audio.isStreaming() && !cache.isComplete(URL + "1.ogg"));
        shadowOf(e).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(e).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        ((ListPreference) preferences.findPreference("stream_mode")).setValue("DOWNLOAD");
        e = episode(1).setup().get();
        e.findViewById(R.id.play).performClick();
        assertTrue(host.await(() -> audio.isPlaying() && audio.getCurrentItem().url.equals(URL + "2.ogg"), 20000));
        assertTrue(audio.isFromCache() && cache.isComplete(URL + "2.ogg"));
    }

    @Test
    public void upFromEpisodeReturnsToList() {
        list = openList(host);
        Podcast32911_Episode e = episode(0).setup().get();
        // Only the episode screen shows the Up arrow. Home must start the list screen and finish
        // the episode.
        assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, e.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(e).clickMenuItem(android.R.id.home);
        assertEquals(Podcast32911.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
        assertTrue(e.isFinishing());
    }

    @Test
    public void controlsTakeTheBarsColour() {
        list = openList(host);
        // create() alone inflates the views. Their backgrounds are cleared to 0 before start and
        // resume, so the primary colour found afterwards was applied by the later lifecycle steps.
        ActivityController<Podcast32911_Episode> controller = episode(0).create();
        View header = controller.get().findViewById(R.id.episode_header);
        View controls = controller.get().findViewById(R.id.music_controls);
        header.setBackgroundColor(0);
        controls.setBackgroundColor(0);
        controller.start().postCreate(null).resume().visible();
        int bar = ContextCompat.getColor(list, R.color.primary);
        assertEquals(bar, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(bar, ((ColorDrawable) controls.getBackground()).getColor());
        // The play button is tinted with the toolbar text colour in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(list, R.color.toolbar_text), PorterDuff.Mode.SRC_IN),
                ((ImageView) controller.get().findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void glideTakesTheAppsModule() {
        // The decode format is read from the Glide instance through ReflectionHelpers.
        // PREFER_ARGB_8888 must be what the app's module set.
        DecodeFormat format = ReflectionHelpers.callInstanceMethod(Glide.get(host.app), "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
