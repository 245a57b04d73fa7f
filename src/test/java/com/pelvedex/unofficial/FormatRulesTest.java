/*
 * Checks FormatUtils' text for times and byte sizes, the share text of list rows when album,
 * artist or date are missing, and ActivityLabels' fallback label. The share test edits the served
 * feed before the list is opened, so the rows are built from the edited entries.
 */
package com.pelvedex.unofficial;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The rules the screens' texts rest on: times, byte sizes, share parentheses, labels. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timesAsClockText() {
        assertEquals("0:00", FormatUtils.formatTime(0));
        // Milliseconds are cut, not rounded: 725999 ms is 725 s, or 12 min 5 s.
        assertEquals("12:05", FormatUtils.formatTime(725999));
        // Past an hour the hours come first: 3725 s is 1 h 2 min 5 s.
        assertEquals("1:02:05", FormatUtils.formatTime(3725000));
    }

    @Test
    public void byteSizesAndProgress() {
        // Sizes read as decimal megabytes with one decimal: 1536000 B is 1.536 MB, shown as 1.5,
        // and 3072000 B is 3.072 MB, shown as 3.1.
        assertEquals("Downloading 1.5 MB of 3.1 MB", FormatUtils.formatDownloadProgress(app, 1536000, 3072000,
                app.getString(R.string.downloading_x_of_y_bytesize)));
        // 900 bytes stay in bytes, and the text without a total is used.
        assertEquals("Downloading 900 B", FormatUtils.formatDownloadProgress(app, 900,
                app.getString(R.string.downloading_x_bytesize)));
        // 3 << 30 is past Integer.MAX_VALUE and comes back divided by 1024 as 3 << 20;
        // Long.MAX_VALUE comes back as Integer.MAX_VALUE.
        assertEquals(3 << 20, FormatUtils.scaleBytes(3L << 30));
        assertEquals(Integer.MAX_VALUE, FormatUtils.scaleBytes(Long.MAX_VALUE));
    }

    /** Rows lacking album (no channel title), then artist and date, an unparsable date, and artist. */
    @Test
    public void shareParentheses() throws Exception {
        Host host = new Host();
        File feed = new File(host.feed, "feed.xml");
        // The edits drop the channel title and one entry's date, make another date unparsable, and
        // remove the author only where a duration starting with 0 follows, the regex keeping that
        // duration through $1.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8")
                .replace("<title>Pelvedex Podcast</title>", "")
                .replace("<pubDate>Mon, 14 Dec 2026 09:00:00 +0000</pubDate>", "")
                .replace("Mon, 07 Dec 2026 09:00:00 +0000", "someday")
                .replaceAll("<itunes:author>Ada Pelvedex</itunes:author>(\\s*<itunes:duration>0)", "$1").getBytes("UTF-8"));
        Podcast32911 list = ScreensTest.openList(host);
        String url = " http://127.0.0.1:8911/episode";
        // Row 0 has neither artist nor date, so no parentheses; row 1's date does not parse, so
        // only the artist shows; row 2 has no artist, so the date shows.
        assertEquals("Listening to Episode 3: Winter" + url + "3.ogg", ScreensTest.rowShare(list, 0));
        assertEquals("Listening to Episode 2: Autumn (Ada Pelvedex)" + url + "2.ogg", ScreensTest.rowShare(list, 1));
        assertEquals("Listening to Episode 1: Summer (Nov 30, 2026)" + url + "1.ogg", ScreensTest.rowShare(list, 2));
    }

    @Test
    public void labelOfBadIndexIsTheAppsLabel() {
        assertEquals(app.getString(R.string.app_name), ActivityLabels.getLabel(app, 1));
        assertEquals(app.getString(R.string.app_name), ActivityLabels.getLabel(app, -1));
    }
}
