/*
 * Checks the episode list screen against the local feed: the titles shown, the saved list reused
 * on a second start, refresh with a changed or missing feed, and a row tap opening the episode.
 * start waits until rows exist and Podcast32911_PlaylistManager is no longer running, so each test
 * begins after the first fetch has finished. edit rewrites the served feed on disk, which the list
 * only sees when it fetches again.
 */
package com.pelvedex.unofficial;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode list through Podcast32911 on the host with the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    /**
     * Titles in the order the rows show them.
     */
    private static final List<String> FEED = Arrays.asList("Episode 3: Winter", "Episode 2: Autumn", "Episode 1: Summer");
    private Host host;
    private File feed;
    private ActivityController<Podcast32911> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        feed = new File(host.feed, "feed.xml");
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Podcast32911.class).setup();
        list = controller.get().findViewById(R.id.recycler);
        // Both conditions are needed, so the list is drawn and no fetch is left running to change
        // it afterwards.
        assertTrue(host.await(() -> list.getChildCount() > 0 && !Podcast32911_PlaylistManager.isRunning(host.app), 20000));
    }

    private List<String> titles() {
        // Pumps first so the rows reflect the latest adapter data.
        host.pump();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private MenuItem refresh() {
        Toolbar bar = controller.get().findViewById(R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.refresh);
        // Selecting the item directly runs the refresh; its expanded action view marks a fetch in
        // progress, as the tests check.
        controller.get().onOptionsItemSelected(item);
        return item;
    }

    private void edit(String from, String to) throws Exception {
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    @Test
    public void listShowsFeedEpisodes() {
        assertEquals(FEED, titles());
    }

    @Test
    public void secondStartLoadsSavedListWithoutFetching() throws Exception {
        controller.pause().stop().destroy();
        // The feed now says Spring, yet the restarted list still shows Winter, so it came from the
        // saved list with no fetch.
        edit("Winter", "Spring");
        start();
        assertEquals(FEED, titles());
    }

    @Test
    public void refreshPicksUpChangedFeed() throws Exception {
        edit("Winter", "Spring");
        MenuItem item = refresh();
        assertTrue(item.isActionViewExpanded());
        // Passes only once the new title has arrived and the refresh item has collapsed again.
        assertTrue(host.await(() -> titles().contains("Episode 3: Spring") && !item.isActionViewExpanded(), 20000));
    }

    @Test
    public void unreachableFeedStopsSpinnerAndKeepsList() {
        // With the feed file gone the fetch fails; the spinner must still stop, and the old list
        // stays.
        assertTrue(feed.delete());
        MenuItem item = refresh();
        assertTrue(item.isActionViewExpanded());
        assertTrue(host.await(() -> !item.isActionViewExpanded(), 20000));
        assertFalse(Podcast32911_PlaylistManager.isRunning(host.app));
        assertEquals(FEED, titles());
    }

    @Test
    public void rowTapOpensEpisodeAtIndex() {
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Podcast32911_Episode.class.getName(), intent.getComponent().getClassName());
        // The index goes under the plain key TRACK_INDEX, not a prefixed extra name.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        // The playlist handed to the episode screen is held as the pending playlist, with row 1's
        // title at item 1.
        assertEquals(FEED.get(1), Podcast32911_PlaylistManager.getPendingPlaylist().getItem(1).title);
    }
}
