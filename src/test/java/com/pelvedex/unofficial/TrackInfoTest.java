/*
 * Checks the Track info dialog reached from the first row's long-press menu, for a feed episode
 * and for a live item loaded from the saved playlist file. It also tests StreamInfo.parse on a
 * server status line directly. trackInfo finds the menu entry by group id, clicks it, expects a
 * showing ProgressDialog, then waits for a different dialog and returns that dialog's scrollview.
 * text() reads a TextView only when it is visible, so null means hidden.
 */
package com.pelvedex.unofficial;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** Long-presses the first row, chooses Track info (group 6) and returns the dialog that follows the progress dialog. */
    private View trackInfo() {
        Podcast32911 activity = Robolectric.buildActivity(Podcast32911.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(host.await(() -> list.getChildCount() > 0, 20000));
        assertTrue(list.getChildAt(0).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // Walks the menu adapter until the first item of group 6; the title check then confirms it
        // is the expected entry.
        while (((MenuItem) menu.getAdapter().getItem(i)).getGroupId() != 6) {
            i++;
        }
        assertEquals("Track info", ((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        shadowOf(menu).performItemClick(i);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog stays the latest until the info is ready; the test waits for another
        // dialog to take its place.
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != progress, 20000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** A feed episode shows its title and description and no stream section. */
    @Test
    public void feedEpisode() {
        View info = trackInfo();
        assertEquals("Episode 3: Winter", text(info, R.id.title_text));
        assertEquals("Snow, roads and the long nights.", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** A live item (from the saved playlist) shows its server's status answer: listener figures and stream title. */
    @Test
    public void liveStream() throws Exception {
        // The status page is written as 7.html under host.feed. The playlist file names one LIVE
        // item at /live, and that item is what the first row opens, as the "Radio" title shows.
        Files.write(new File(host.feed, "7.html").toPath(),
                "<html><body>12,1,40,100,9,128,Night Talk</body></html>".getBytes("UTF-8"));
        Files.write(new File(host.app.getFilesDir(), "Podcast32911_playlist.json").toPath(), ("{\"shuffleOrder\":\"SEQUENTIAL\","
                + "\"advanceMode\":\"MANUAL\",\"repeat\":\"OFF\",\"created\":" + System.currentTimeMillis() + ",\"items\":[{\"url\":"
                + "\"http://127.0.0.1:8911/live\",\"title\":\"Radio\",\"description\":\"On air.\",\"stream\":\"LIVE\"}]}").getBytes("UTF-8"));
        View info = trackInfo();
        String nl = System.getProperty("line.separator");
        // Worked example: in 12,1,40,100,9,128 the first figure is current listeners, the 1 means
        // online, then come peak 40, max 100, 9 unique and 128 kbps. The stream title follows the
        // item title after a blank line.
        assertEquals("Radio" + nl + nl + "Night Talk", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("On air.", text(info, R.id.description_text));
    }

    /** The status line's seven fields, a title with commas and entities; anything malformed gives empty(). */
    @Test
    public void parseStatus() {
        // Only the first six commas split fields, so the title keeps its commas. A space before a
        // number is allowed, and &amp; decodes to &.
        StreamInfo info = StreamInfo.parse("<HTML><body>3, 0,7,50,2,64,Talk, news &amp; more</body></html>");
        assertEquals("3 0 7 50 2 64", info.currentListeners + " " + info.online + " " + info.peakListeners + " "
                + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Talk, news & more", info.getStreamTitle());
        // A body that is not a status line, a field that is not a number, fewer than seven fields,
        // or null all return the one shared empty() instance, checked by identity.
        assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>Not Found</body></html>"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("3,1,x,50,2,64,Talk"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("3,1,7,50,2,64"));
        assertSame(StreamInfo.empty(), StreamInfo.parse(null));
    }
}
