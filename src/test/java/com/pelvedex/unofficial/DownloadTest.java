/*
 * Runs downloads end to end: the list screen is built, its second row opens the episode screen,
 * and the episode's menu starts, cancels and deletes downloads that AudioCacheService and
 * FileDownloader carry out against the local feed server. Results arrive asynchronously, so each
 * test waits with Host.await, which keeps pumping the looper and the started services until a
 * cache status or broadcast appears. FeedServer.delayPerKiB slows the server so progress and
 * cancellation can be seen mid-way. Cache status, status text, menu visibility and the files on
 * disk are checked together.
 */
package com.pelvedex.unofficial;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download jobs, driven from the episode screen's menus with the feed stand-in serving the audio. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Not final: the content-type test points it at another enclosure before start.
     */
    private String url = "http://127.0.0.1:8911/episode2.ogg";
    private Host host;
    private ActivityController<Podcast32911> list;
    private AudioCacheService cache;
    private ActivityController<Podcast32911_Episode> screen;
    private Podcast32911_Episode episode;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void start() {
        list = Robolectric.buildActivity(Podcast32911.class).setup();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        assertTrue(host.await(() -> rows.getChildCount() > 0, 20000));
        // Row 1 is the second episode, whose enclosure is the url above.
        rows.getChildAt(1).performClick();
        // The episode screen is built from the intent the row tap started, so it gets that
        // intent's extras.
        screen = Robolectric.buildActivity(Podcast32911_Episode.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        episode = screen.get();
        // Host returns its one instance, the same service the screens are bound to.
        cache = host.service(AudioCacheService.class);
        host.pump();
    }

    private MenuItem item(int id) {
        // Pumping first lets the menu catch up with the latest status before it is read.
        host.pump();
        return ((Toolbar) episode.findViewById(R.id.action_bar)).getMenu().findItem(id);
    }

    private void click(int id) {
        MenuItem item = item(id);
        // Refuses to click a hidden item, so a test cannot trigger an action the screen does not
        // offer.
        assertTrue(item.isVisible());
        episode.onOptionsItemSelected(item);
    }

    private String status() {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private void download(int delayPerKiB) {
        // A static delay per KiB served; larger values leave time to watch progress or to cancel.
        FeedServer.delayPerKiB = delayPerKiB;
        click(R.id.download);
    }

    private boolean sent(String action) {
        // True if any broadcast with this action was recorded in this test.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private boolean is(CacheItem.Status status) {
        return cache.getStatus(url) == status;
    }

    /** Download from the menu shows its progress, ends DOWNLOADED with the served bytes on disk, then offers Delete. */
    @Test
    public void downloadShowsProgressThenDownloaded() throws Exception {
        start();
        download(100);
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        // Waits until the text, the visible bar, its maximum of 13 and some progress all show
        // together mid-download.
        assertTrue(host.await(() -> status().matches("Downloading .+ of 14 kB") && bar.getVisibility() == View.VISIBLE
                && bar.getMax() == 13 && bar.getProgress() > 0, 20000));
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADED), 20000));
        assertEquals("Downloaded", status());
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(host.feed, "episode2.ogg").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        // Once downloaded, Download gives way to Delete.
        assertFalse(item(R.id.download).isVisible());
        assertTrue(item(R.id.delete).isVisible());
    }

    /** Cancel mid-way ends CANCELLED with no complete file, and Download is offered again. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        start();
        // 300 per KiB keeps the transfer running long enough to cancel it.
        download(300);
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADING) && status().startsWith("Downloading "), 20000));
        click(R.id.cancel_download);
        assertTrue(host.await(() -> is(CacheItem.Status.CANCELLED), 20000));
        assertEquals("Download cancelled", status());
        assertFalse(cache.isComplete(url));
        // A cancel leaves only the partial file, named with .part added, and it is shorter than
        // the whole.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(new File(cache.getFilePath(url) + ".part").length() < 14021);
        assertTrue(item(R.id.download).isVisible());
    }

    /** A cancel meant for another download leaves the running one to finish, with no error. */
    @Test
    public void cancelOfAnotherDownloadIsIgnored() throws Exception {
        start();
        download(100);
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADING), 20000));
        // A CANCEL for episode 1, which is not downloading, sent straight to FileDownloader.
        host.app.startService(new Intent("com.pelvedex.unofficial.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.pelvedex.unofficial.extra.FROM_URI", "http://127.0.0.1:8911/episode1.ogg"));
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADED), 20000));
        // Keeps pumping for half a second so that a late ERROR would still be recorded before the
        // check.
        host.await(() -> false, 500);
        assertEquals("Downloaded", status());
        assertFalse(sent("com.pelvedex.unofficial.FileDownloader.broadcast.ERROR"));
    }

    /** An enclosure answered as text/html is refused: ERROR with the message on the screen. */
    @Test
    public void htmlAnswerEndsInError() throws Exception {
        File feed = new File(host.feed, "feed.xml");
        // The feed is edited before start, so the list loads an enclosure ending in .html.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8").replace("episode2.ogg", "episode2.html").getBytes("UTF-8"));
        Files.write(new File(host.feed, "episode2.html").toPath(), "<html><body>Moved</body></html>".getBytes("UTF-8"));
        url = "http://127.0.0.1:8911/episode2.html";
        start();
        download(0);
        // The refused answer ends the item in ERROR, and the status text carries the refusal
        // message.
        assertTrue(host.await(() -> is(CacheItem.Status.ERROR), 20000));
        host.pump();
        assertEquals("Error: Unacceptable content-type.", status());
        assertFalse(cache.isComplete(url));
    }

    /** Delete removes the downloaded file, shows Deleted and the toast, and Download is offered again. */
    @Test
    public void deleteRemovesFile() throws Exception {
        start();
        download(0);
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADED), 20000));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        click(R.id.delete);
        // Delete brings the item back to READY, not NONE, and removes the file.
        assertTrue(host.await(() -> !file.exists() && is(CacheItem.Status.READY), 20000));
        assertEquals("Deleted", status());
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isComplete(url));
        assertTrue(item(R.id.download).isVisible());
    }

    /** A delete still ends, and is told, when the cache service is destroyed before the file is gone. */
    @Test
    public void deleteOutlivesTheCacheService() throws Exception {
        start();
        download(0);
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADED), 20000));
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.deleteItem(url));
        // The cache service is destroyed straight after the request, while the delete may still be
        // running; the DELETED broadcast must still come.
        cache.onDestroy();
        assertTrue(host.await(() -> sent("com.pelvedex.unofficial.AudioCache.broadcast.DELETED"), 20000));
        assertFalse(file.exists());
    }

    /** After stop and a new process the episode is still Downloaded, deletable, and plays from the file. */
    @Test
    public void indexSavedOnStopIsLoadedOnNextStart() throws Exception {
        start();
        download(0);
        assertTrue(host.await(() -> is(CacheItem.Status.DOWNLOADED), 20000));
        // Screens end first; shutdown then destroys the cache service, which saves its index, and
        // waits for the services it started to finish.
        screen.pause().stop().destroy();
        list.pause().stop().destroy();
        host.shutdown(20000);
        // A new Host gives fresh service instances, so anything still known about the episode
        // comes from the saved index.
        host = new Host();
        start();
        // With no new download, the episode shows Downloaded once the loaded index arrives.
        assertTrue(host.await(() -> "Downloaded".equals(status()), 20000));
        assertTrue(cache.isComplete(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        assertTrue(item(R.id.delete).isVisible());
        episode.findViewById(R.id.play).performClick();
        // The player reports that it played the cached file rather than the served url.
        assertTrue(host.await(() -> host.service(AudioService.class).isFromCache(), 20000));
    }
}
