/*
 * Checks the rules under the episode list without a running screen.
 * Podcast32911_PlaylistManager.parseFeed turns RSS text into AudioItems and fills in the target
 * Playlist's title and description. DateParser reads RFC 822 dates, or returns null for text it
 * does not accept. Playlist answers index, match and next/previous questions by its repeat and
 * advance modes. Helpers wrap a channel body in an RSS root and build items, enclosures and
 * playlists of items whose URLs run "u0", "u1" and so on.
 */
package com.pelvedex.unofficial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the episode list: RSS parsing, RFC 822 dates and the playlist's index moves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static List<AudioItem> parse(String channel, Playlist target) throws IOException {
        // The root declares the itunes prefix so that itunes:author and itunes:duration parse; the
        // text is sent as UTF-8 bytes.
        String xml = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>" + channel + "</channel></rss>";
        return Podcast32911_PlaylistManager.parseFeed(new ByteArrayInputStream(xml.getBytes("UTF-8")), target);
    }

    private static String item(String inner) {
        return "<item>" + inner + "</item>";
    }

    private static String enclosure(int n) {
        return "<enclosure url=\"http://h/" + n + ".mp3\" type=\"audio/mpeg\"/>";
    }

    private static Playlist playlist(int size, Playlist.Repeat repeat, Playlist.Advance advance) {
        // The id "P/id" and the second argument "E" are what matches() compares; the order is
        // always SEQUENTIAL, and repeat and advance may be null.
        Playlist playlist = new Playlist("P/id", "E", Playlist.Order.SEQUENTIAL, advance, repeat);
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("u" + i, null, null, null, null, null, 0, null, null));
        }
        return playlist;
    }

    @Test
    public void feedItemsWithMissingFields() throws IOException {
        Playlist target = playlist(0, null, null);
        // Three items: a full one, one with no enclosure and one with only an enclosure. The two
        // results show that an item without audio is dropped, a missing author falls back to the
        // channel's itunes:author, the channel title fills the fourth field, and a missing title,
        // description or date stays null with duration 0.
        List<AudioItem> items = parse("<title>Show</title><description>About</description><itunes:author>Ada</itunes:author>"
                + item("<title>Full</title><description>D</description><pubDate>P</pubDate><itunes:author>Bo</itunes:author>"
                + "<itunes:duration>7</itunes:duration>" + enclosure(1))
                + item("<title>No audio</title>") + item(enclosure(2)), target);
        assertEquals(2, items.size());
        assertEquals(new AudioItem("http://h/1.mp3", "Full", "Bo", "Show", "D", "P", 7, AudioItem.Stream.FILE, "audio/mpeg"), items.get(0));
        assertEquals(new AudioItem("http://h/2.mp3", null, "Ada", "Show", null, null, 0, AudioItem.Stream.FILE, "audio/mpeg"), items.get(1));
        assertEquals("Show", target.title);
        assertEquals("About", target.description);
    }

    @Test
    public void durationForms() throws IOException {
        // Worked values: "1:02:03" is 3600 + 120 + 3 = 3723; "02:03" is 123; a plain number counts
        // as seconds; spaces are trimmed; a bad part or empty text gives 0 rather than an
        // exception.
        String[] forms = {"1:02:03", "02:03", "75", " 5 ", "1:xx", ""};
        int[] seconds = {3723, 123, 75, 5, 0, 0};
        StringBuilder channel = new StringBuilder();
        for (int i = 0; i < forms.length; i++) {
            channel.append(item("<itunes:duration>" + forms[i] + "</itunes:duration>" + enclosure(i)));
        }
        // A null target is accepted here, and only the returned items are checked.
        List<AudioItem> items = parse(channel.toString(), null);
        for (int i = 0; i < forms.length; i++) {
            assertEquals(forms[i], seconds[i], items.get(i).duration);
        }
    }

    @Test
    public void notAFeedThrows() {
        // Each of these must raise IOException: HTML, an rss root with no channel, an unclosed
        // document, and text that is not XML.
        for (String xml : new String[] {"<html><body/></html>", "<rss version=\"2.0\"></rss>", "<rss><channel>", "plain text"}) {
            try {
                Podcast32911_PlaylistManager.parseFeed(new ByteArrayInputStream(xml.getBytes()), null);
                fail(xml);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void datesRfc822AndJunk() {
        long expected = 1796634000000L; // 2026-12-07T09:00:00Z
        // All six spell one instant: 10:00 at +0100 equals 09:00 at +0000, and 04:00 EST plus five
        // hours is the same 09:00. GMT, a missing weekday, a single-digit day, missing seconds and
        // surrounding spaces are all accepted.
        for (String date : new String[] {"Mon, 07 Dec 2026 09:00:00 +0000", "Mon, 7 Dec 2026 10:00:00 +0100", " Mon, 07 Dec 2026 09:00:00 GMT ",
                "07 Dec 2026 09:00:00 +0000", "Mon, 07 Dec 2026 09:00 +0000", "07 Dec 2026 04:00 EST"}) {
            assertEquals(date, expected, DateParser.parse(date).getTime());
        }
        // Null, empty text, free words, ISO 8601, trailing text and day 32 all yield null rather
        // than an exception.
        for (String junk : new String[] {null, "", "yesterday", "2026-12-07T09:00:00Z", "Mon, 07 Dec 2026 09:00:00 +0000 trailing", "Mon, 32 Dec 2026 09:00:00 +0000"}) {
            assertNull(junk, DateParser.parse(junk));
        }
    }

    @Test
    public void indexRules() {
        Playlist playlist = playlist(3, null, null);
        assertTrue(playlist.isValidIndex(0) && playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(-1) || playlist.isValidIndex(3));
        assertEquals(2, playlist.indexOf("u2"));
        assertEquals(-1, playlist.indexOf("u9"));
        // With nothing selected, the current index is -1, and setCurrentIndex with the
        // out-of-range 5 leaves it at -1.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        // Only the two strings count: an empty playlist with another repeat mode still matches,
        // while a change to either string, or null, does not.
        assertTrue(playlist.matches(playlist(0, Playlist.Repeat.ALL_TRACKS, null)));
        assertFalse(playlist.matches(new Playlist("P/other", "E", null, null, null)));
        assertFalse(playlist.matches(new Playlist("P/id", "X", null, null, null)));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void nextAndPreviousByRepeatMode() {
        // With OFF and MANUAL, the first manual next picks 0 and previous from 0 gives -1. An
        // automatic next gives -1 and leaves the index at 0, since the manual next after it gives
        // 1. Past the end it gives -1 while the index stays 1.
        Playlist off = playlist(2, Playlist.Repeat.OFF, Playlist.Advance.MANUAL);
        assertEquals(0, off.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, off.previous());
        assertEquals(-1, off.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(1, off.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, off.next(Playlist.Trigger.MANUAL));
        assertEquals(1, off.getCurrentIndex());
        Playlist auto = playlist(2, Playlist.Repeat.OFF, Playlist.Advance.AUTOMATIC);
        assertEquals(0, auto.next(Playlist.Trigger.AUTOMATIC));
        // With ONE_TRACK, an automatic next with no current track gives -1, and on track 1 it
        // repeats 1. A manual next past the end still gives -1.
        Playlist one = playlist(2, Playlist.Repeat.ONE_TRACK, Playlist.Advance.MANUAL);
        assertEquals(-1, one.next(Playlist.Trigger.AUTOMATIC));
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(-1, one.next(Playlist.Trigger.MANUAL));
        // ALL_TRACKS wraps both ways: previous with no current track gives 0, previous from 0
        // wraps to 1, and next from the last track wraps to 0, manual or automatic. An empty list
        // returns -1 either way.
        Playlist all = playlist(2, Playlist.Repeat.ALL_TRACKS, Playlist.Advance.MANUAL);
        assertEquals(0, all.previous());
        assertEquals(1, all.previous());
        assertEquals(0, all.next(Playlist.Trigger.AUTOMATIC));
        all.setCurrentIndex(1);
        assertEquals(0, all.next(Playlist.Trigger.MANUAL));
        assertEquals(-1, playlist(0, Playlist.Repeat.ALL_TRACKS, null).next(Playlist.Trigger.MANUAL));
        assertEquals(-1, playlist(0, Playlist.Repeat.ALL_TRACKS, null).previous());
    }
}
