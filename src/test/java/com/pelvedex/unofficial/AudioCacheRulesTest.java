/*
 * Exercises the download cache's building blocks without a network or screens: AudioCacheMap's
 * status bookkeeping and Parcel form, its file naming, HttpTransfer's content-type refusal, the
 * AudioCacheSaver and AudioCacheLoader index round trip, and AudioCacheService's handling of a
 * delete that fails. The saver and loader are driven by calling onHandleIntent directly, so their
 * work runs on the test thread and their answer is the last broadcast the application recorded.
 * Only the failed delete answers later, so it is awaited through Host. Every extra key is built
 * from one shared prefix.
 */
package com.pelvedex.unofficial;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the downloads rest on: the cache map, its index file, file names, the type check, failed deletes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    private static final String U = "http://127.0.0.1:8911/episode1.ogg";
    /**
     * Each extra key in this test is this prefix plus a name such as FILENAME, AUDIO_CACHE,
     * FROM_URI or ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.pelvedex.unofficial.extra.";

    /** Setting a value adds the item; the listener hears each status change once, and none once removed. */
    @Test
    public void statusChangesReachListenerOnce() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((url, status) -> heard.add(status.name()));
        // Reading an unknown url gives NONE and, as the next line checks, does not create an item.
        assertEquals(CacheItem.Status.NONE, map.getStatus(U));
        assertFalse(map.hasItem(U));
        map.setStatus(U, CacheItem.Status.QUEUED);
        // The repeated QUEUED is no change, so the listener hears QUEUED only once.
        map.setStatus(U, CacheItem.Status.QUEUED);
        map.setStatus(U, CacheItem.Status.DOWNLOADING);
        // setComplete changes no status, so nothing is heard here; setProgressAndStatus then adds
        // the third name, DOWNLOADED.
        map.setComplete(U, true);
        map.setProgressAndStatus(U, 1500, CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertTrue(map.hasItem(U));
        assertTrue(map.isComplete(U));
        assertEquals(1500, map.getProgress(U));
        map.setComplete(U, false);
        // With the listener cleared, the READY change below goes unheard and heard stays at its 3
        // names.
        map.setListener(null);
        map.setStatus(U, CacheItem.Status.READY);
        assertFalse(map.isComplete(U));
        assertEquals(3, heard.size());
    }

    /** A map sent through a Parcel (as to the saver and from the loader) keeps every item's values. */
    @Test
    public void parcelRoundTripKeepsItems() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressAndStatus(U, 2500, CacheItem.Status.DOWNLOADED);
        map.setComplete(U, true);
        // Only a full path is stored; getFileName on the copy gives back its last segment.
        map.setFilePath(U, "/sdcard/episode1.ogg");
        // A second item known only by its status, to show that it comes through the Parcel as not
        // complete.
        map.setStatus("http://x/b.mp3", CacheItem.Status.QUEUED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start, or createFromParcel would begin reading after the written data.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(CacheItem.Status.DOWNLOADED, copy.getStatus(U));
        assertTrue(copy.isComplete(U));
        assertEquals(2500, copy.getProgress(U));
        assertEquals("episode1.ogg", copy.getFileName(U));
        assertEquals(CacheItem.Status.QUEUED, copy.getStatus("http://x/b.mp3"));
        assertFalse(copy.isComplete("http://x/b.mp3"));
    }

    /** Files go to the cache directory, named by the url's last segment without its query, else by the url. */
    @Test
    public void fileNamesComeFromUrls() {
        AudioCacheMap map = new AudioCacheMap();
        File dir = new File(map.getCacheDirPath());
        // The query is dropped, so a url ending in ep1.mp3?id=2&t=9 gives the name ep1.mp3.
        assertEquals(new File(dir, "ep1.mp3").getPath(), map.buildFilePath("http://h/feed/ep1.mp3?id=2&t=9"));
        // A url ending in a slash has no last segment, so the name is taken from the url itself:
        // it is non-empty, lies in the cache directory, and differs for another host.
        File nameless = new File(map.buildFilePath("http://h/"));
        assertEquals(dir, nameless.getParentFile());
        assertTrue(nameless.getName().length() > 0);
        assertNotEquals(nameless.getPath(), map.buildFilePath("http://other/"));
    }

    /** The type check ignores parameters and case, and lets a missing type through. */
    @Test
    public void listedContentTypesAreRefused() throws Exception {
        List<String> refused = Collections.singletonList("text/html");
        // Only the media type before the semicolon is compared, so a charset parameter does not
        // hide text/html.
        assertTrue(HttpTransfer.hasUnacceptableContentType(answer("text/html; charset=UTF-8"), refused));
        assertTrue(HttpTransfer.hasUnacceptableContentType(answer("TEXT/HTML"), refused));
        assertFalse(HttpTransfer.hasUnacceptableContentType(answer("audio/ogg"), refused));
        // A connection that reports no Content-Type at all is let through.
        assertFalse(HttpTransfer.hasUnacceptableContentType(answer(null), refused));
    }

    /** The index round trip brings a running download back QUEUED; a missing file loads empty, a corrupt one fails. */
    @Test
    public void indexFileLoadsSavedItemsMissingOrCorrupt() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // A download still running when the index is saved.
        map.setStatus(U, CacheItem.Status.DOWNLOADING);
        map.setProgress(U, 700);
        // The saver runs synchronously on the test thread and answers with a broadcast ending in
        // SAVED.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(new Intent()
                .putExtra(EXTRA + "FILENAME", "index.dat").putExtra(EXTRA + "AUDIO_CACHE", map));
        assertTrue(lastAnswer().getAction().endsWith(".SAVED"));
        AudioCacheMap loaded = load("index.dat").getParcelableExtra(EXTRA + "AUDIO_CACHE");
        // Loaded back, the running item comes back QUEUED rather than DOWNLOADING, while its
        // progress of 700 is kept.
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus(U));
        assertEquals(700, loaded.getProgress(U));
        // A file that was never written still answers LOADED, with a map that lacks the item.
        Intent missing = load("none.dat");
        assertTrue(missing.getAction().endsWith(".LOADED"));
        assertFalse(((AudioCacheMap) missing.getParcelableExtra(EXTRA + "AUDIO_CACHE")).hasItem(U));
        // A truncated object in the app's files directory, where the loader finds the named file,
        // makes it answer ERROR.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.dat").toPath(), "{\"a\":".getBytes());
        assertTrue(load("bad.dat").getAction().endsWith(".ERROR"));
    }

    /** A file that cannot be deleted stays complete and ERROR names its url and the reason. */
    @Test
    public void failedDeleteKeepsFileAndTellsScreens() throws Exception {
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A non-empty directory serves as the item's file, so deleting it fails.
        File dir = Files.createTempDirectory("busy").toFile();
        assertTrue(new File(dir, "inside").createNewFile());
        cache.setFilePath(U, dir.getPath());
        cache.setComplete(U, true);
        // deleteItem only accepts the request; the failure arrives later as a broadcast, hence the
        // wait of up to 20 s.
        assertTrue(cache.deleteItem(U));
        assertTrue(host.await(() -> lastAnswer().getAction().endsWith("AudioCache.broadcast.ERROR"), 20000));
        assertEquals(U, lastAnswer().getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("Unable to delete " + dir.getPath(), lastAnswer().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The item stays complete, since its file is still there.
        assertTrue(cache.isComplete(U));
    }

    /**
     * Runs a fresh loader's onHandleIntent on the test thread and returns its answer, the last
     * broadcast recorded.
     */
    private static Intent load(String fileName) {
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent().putExtra(EXTRA + "FILENAME", fileName));
        return lastAnswer();
    }

    private static Intent lastAnswer() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // With nothing sent, an intent with an empty action is returned, so getAction().endsWith
        // fails as an assertion rather than throwing a NullPointerException.
        return sent.isEmpty() ? new Intent("") : sent.get(sent.size() - 1);
    }

    /**
     * A connection that only reports the given content type; its abstract methods do nothing and
     * no connection is ever opened.
     */
    private static HttpURLConnection answer(String type) throws Exception {
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public String getContentType() {
                return type;
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }
}
