/*
 * Runs three kinds of playlist job, chosen by the start action: LOAD reads a saved JSON playlist
 * from app storage, EXPAND builds one from string-array resources and RSS feeds, and SAVE writes
 * one as JSON. onStartCommand counts the job in the static counters and starts a new thread for
 * it, which runs load, expand or the write. Each job ends in finish, which hands over the
 * playlist, lowers the counter and broadcasts the outcome inside the app. The screen shares the
 * static state through the accessors, so it polls isRunning or getStatus and listens for the
 * broadcasts rather than binding.
 */
package com.pelvedex.unofficial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands and saves the playlist of Podcast32911 off the main thread. Playlists travel
 * through the static pending slot: the screen fills it before EXPAND (the template) and SAVE, and
 * the manager fills it before PLAYLIST_LOADED and PLAYLIST_EXPANDED.
 */
public class Podcast32911_PlaylistManager extends Service {

    /**
     * Prefixes for the start actions (LOAD, EXPAND, SAVE), the result broadcasts and the intent
     * extra keys; the suffix is appended at each use.
     */
    private static final String ACTION = "com.pelvedex.unofficial.Podcast32911.PlaylistManager.action.";
    private static final String BROADCAST = "com.pelvedex.unofficial.Podcast32911.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.pelvedex.unofficial.PlaylistManager.extra.";
    /**
     * Compared with each element's namespace in parseFeed to tell itunes:author and
     * itunes:duration from plain title or description elements.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Volatile because worker threads write it in finish while the main thread reads and writes it
     * through the accessors. It holds only the latest playlist, so a new write replaces one not
     * yet picked up.
     */
    private static volatile Playlist pendingPlaylist;
    /**
     * Guarded, with the three counters, by the class lock that every synchronized static method
     * here takes.
     */
    private static PlaylistStatus status = PlaylistStatus.NONE;
    /**
     * Number of jobs of each kind now running. Each is raised by one in onStartCommand and lowered
     * by one in finish, so several jobs of one kind can overlap.
     */
    private static int loading;
    private static int expanding;
    private static int saving;

    public static void setPendingPlaylist(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    public static Playlist getPendingPlaylist() {
        return pendingPlaylist;
    }

    /**
     * True while a job of any kind is counted; the context is not used.
     */
    public static synchronized boolean isRunning(Context context) {
        return loading + expanding + saving > 0;
    }

    public static synchronized boolean isExpanding(Context context) {
        return expanding > 0;
    }

    public static synchronized boolean isSaving(Context context) {
        return saving > 0;
    }

    /**
     * LOADING, EXPANDING or SAVING while a job runs, else how the last one ended (NONE at first).
     */
    public static synchronized PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * Adds count (+1 at start, -1 at end) to the counter picked by job, where anything but LOADING
     * or EXPANDING counts as saving, then makes newStatus the status. With overlapping jobs the
     * status is whichever change came last: a load ending as LOADED while a save still runs leaves
     * getStatus at LOADED though isSaving is true.
     */
    private static synchronized void setStatus(PlaylistStatus job, PlaylistStatus newStatus, int count) {
        if(job == PlaylistStatus.LOADING) {
            loading += count;
        } else if(job == PlaylistStatus.EXPANDING) {
            expanding += count;
        } else {
            saving += count;
        }

        status = newStatus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent or an unknown action stops this start at once without touching the
        // counters.
        String action = intent != null ? intent.getAction() : null;
        final PlaylistStatus job = (ACTION + "LOAD").equals(action) ? PlaylistStatus.LOADING
                : (ACTION + "EXPAND").equals(action) ? PlaylistStatus.EXPANDING
                : (ACTION + "SAVE").equals(action) ? PlaylistStatus.SAVING : null;
        if(job == null) {
            this.stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        // The slot is read now, since the screen may fill it again before the worker runs. A
        // playlist to save is copied to JSON here, on the thread that changes it.
        final Playlist playlist = pendingPlaylist;
        String json = null;
        if(job == PlaylistStatus.SAVING && playlist != null) {
            try {
                json = toJson(playlist).toString();
            } catch (JSONException e) {
                json = null;
            }
        }

        final String saveJson = json;
        final File file = new File(this.getFilesDir(), intent.getStringExtra(EXTRA + "FILENAME"));
        // Counted before the thread starts, so isRunning is already true when onStartCommand
        // returns.
        setStatus(job, job, 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(job == PlaylistStatus.LOADING) {
                    Podcast32911_PlaylistManager.this.load(file, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
                } else if(job == PlaylistStatus.EXPANDING) {
                    Podcast32911_PlaylistManager.this.expand(intent, file, playlist);
                } else {
                    // A null playlist, or one that failed to convert, leaves saveJson null, so the
                    // job ends as ERROR_SAVING without touching the file.
                    boolean saved = saveJson != null && writeFile(file, saveJson);
                    Podcast32911_PlaylistManager.this.finish(job, saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING, null);
                }

                // stopSelfResult stops the service only if startId is the latest start it
                // received, so a job that finishes after a later start does not stop the service
                // under that later job.
                Podcast32911_PlaylistManager.this.stopSelfResult(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * A MAX_AGE of 0 or less accepts a saved playlist of any age. The age counts from when the
     * playlist's items were built, not from the last save. A file that cannot be read gives ERROR
     * (ERROR_LOADING) and then PLAYLIST_NOT_LOADED, so the screen expands instead.
     */
    private void load(File file, long maxAgeMillis) {
        if(!file.exists()) {
            this.finish(PlaylistStatus.LOADING, PlaylistStatus.NOT_LOADED, null);
            return;
        }

        try {
            Playlist playlist = fromJson(new JSONObject(new String(readFile(file), "UTF-8")));
            // With a MAX_AGE of 3600000 (one hour) and a playlist created two hours ago, 7200000
            // is not below 3600000. The result is NOT_LOADED and the slot is left as it was.
            boolean fresh = maxAgeMillis <= 0 || System.currentTimeMillis() - playlist.created < maxAgeMillis;
            this.finish(PlaylistStatus.LOADING, fresh ? PlaylistStatus.LOADED : PlaylistStatus.NOT_LOADED, fresh ? playlist : null);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            this.finish(PlaylistStatus.LOADING, PlaylistStatus.ERROR_LOADING, null);
            this.broadcast("PLAYLIST_NOT_LOADED", null);
        }
    }

    /**
     * Builds a new playlist with the template's settings and the items of the four arrays, then
     * saves it when SAVE_AFTER_EXPANDING asks (a failed save broadcasts ERROR_SAVING first).
     */
    private void expand(Intent intent, File file, Playlist template) {
        if(template == null) {
            // Without a template from the screen, the playlist takes the settings of a default
            // Builder.
            template = new Playlist.Builder(this).build();
        }

        // A fresh playlist leaves the template's own items untouched; readItems fills this one's
        // title and description from the feeds.
        Playlist playlist = new Playlist(template.itemsUri, template.className, template.shuffleOrder, template.advanceMode, template.repeat);
        try {
            // A resource id missing from the intent is 0, which getStringArray rejects with
            // Resources.NotFoundException, ending the job as ERROR_EXPANDING.
            playlist.items = readItems(this, intent.getIntExtra(EXTRA + "FILES_RES_ID", 0), intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
                    intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0), intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0), playlist);
        } catch (IOException | Resources.NotFoundException e) {
            this.finish(PlaylistStatus.EXPANDING, PlaylistStatus.ERROR_EXPANDING, null);
            return;
        }

        // This save runs inside the expand job, so isSaving does not count it and the status does
        // not change. A failure shows only as an ERROR broadcast carrying ERROR_SAVING.
        if(intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
            boolean saved;
            try {
                saved = writeFile(file, toJson(playlist).toString());
            } catch (JSONException e) {
                saved = false;
            }

            if(!saved) {
                this.broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
            }
        }

        // EXPANDED is reported even after a failed save, since the playlist itself was built.
        this.finish(PlaylistStatus.EXPANDING, PlaylistStatus.EXPANDED, playlist);
    }

    /**
     * Ends a job: hands a loaded or expanded playlist over in the pending slot, updates the
     * status, then broadcasts the result.
     */
    private void finish(PlaylistStatus job, PlaylistStatus result, Playlist playlist) {
        // A null playlist leaves the slot as it is, so error and NOT_LOADED results do not clear
        // what the screen put there.
        if(playlist != null) {
            // The slot is filled before the broadcast, so a receiver that reads getPendingPlaylist
            // on PLAYLIST_LOADED or PLAYLIST_EXPANDED finds this playlist.
            pendingPlaylist = playlist;
        }

        setStatus(job, result, -1);
        switch(result) {
            case LOADED:
                this.broadcast("PLAYLIST_LOADED", null);
                break;
            case NOT_LOADED:
                this.broadcast("PLAYLIST_NOT_LOADED", null);
                break;
            case EXPANDED:
                this.broadcast("PLAYLIST_EXPANDED", null);
                break;
            case SAVED:
                this.broadcast("PLAYLIST_SAVED", null);
                break;
            // Reached by ERROR_LOADING, ERROR_EXPANDING and ERROR_SAVING, each sent as ERROR with
            // the status name in the STATUS extra.
            default:
                this.broadcast("ERROR", result);
        }
    }

    private void broadcast(String name, PlaylistStatus error) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(this.getPackageName());
        if(error != null) {
            intent.putExtra(EXTRA + "STATUS", error.name());
        }

        this.sendBroadcast(intent);
    }

    /**
     * The items named by the arrays: an entry of type "podcast" is fetched as an RSS feed (whose
     * channel title and description go to target), any other becomes one item as it stands.
     *
     * @throws IOException when a feed cannot be fetched or is not an RSS feed
     */
    static List<AudioItem> readItems(Context context, int filesId, int titlesId, int descriptionsId, int typesId, Playlist target) throws IOException {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
        List<AudioItem> items = new ArrayList<AudioItem>();
        // The files array sets the count. A shorter types, titles or descriptions array gives the
        // later entries type "" (a plain file) and a null title or description.
        for(int i = 0; i < files.length; i++) {
            String type = i < types.length ? types[i] : "";
            if(Playlist.TYPE_PODCAST.equals(type)) {
                // Feed items are added in feed order at this entry's place. With several podcast
                // entries, each feed overwrites target's title and description, so the last one
                // wins.
                items.addAll(fetchFeed(files[i], target));
            } else {
                // "live" maps to LIVE, "stream" to ON_DEMAND, and any other type, including an
                // empty one, to FILE.
                AudioItem.Stream stream = "live".equals(type) ? AudioItem.Stream.LIVE
                        : "stream".equals(type) ? AudioItem.Stream.ON_DEMAND : AudioItem.Stream.FILE;
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, null, null,
                        i < descriptions.length ? descriptions[i] : null, null, 0, stream, null));
            }
        }

        return items;
    }

    private static List<AudioItem> fetchFeed(String url, Playlist target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // Allows 15 s to connect and 30 s between reads; a timeout reaches expand as an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Any code other than 200 fails the whole expand.
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }

            InputStream in = connection.getInputStream();
            try {
                return parseFeed(in, target);
            } finally {
                // Closes the stream before the outer finally disconnects.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an RSS 2.0 feed: each item with an enclosure becomes a downloadable AudioItem (title,
     * description, pubDate, itunes:author or else the channel's, itunes:duration in seconds, the
     * channel title as album, enclosure url and type). The channel's title and description go to
     * target when it is not null.
     *
     * @throws IOException when the document is not well-formed or not an RSS feed
     */
    static List<AudioItem> parseFeed(InputStream in, Playlist target) throws IOException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        String channelTitle = null;
        String channelDescription = null;
        String channelAuthor = null;
        String url = null;
        String type = null;
        String title = null;
        String description = null;
        String pubDate = null;
        String author = null;
        int duration = 0;
        boolean inItem = false;
        boolean hasChannel = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName gives the local name, so itunes:author reads as "author"
            // and the namespace check tells it apart.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Depth 1 is rss, 2 is channel, 3 holds channel children such as item and title,
                // and 4 holds item children. Nested elements such as an image's title sit at depth
                // 4 outside an item and are skipped.
                int depth = parser.getDepth();
                String name = parser.getName();
                boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                if(event == XmlPullParser.START_TAG) {
                    if(depth == 1 && !"rss".equals(name)) {
                        throw new IOException("Not an RSS feed: " + name);
                    } else if(depth == 2 && "channel".equals(name)) {
                        hasChannel = true;
                    } else if(depth == 3 && "item".equals(name)) {
                        inItem = true;
                        // Resets the item's fields, so a field missing from this item does not
                        // carry over from the one before.
                        url = type = title = description = pubDate = author = null;
                        duration = 0;
                    } else if(depth == 3 && !itunes && "title".equals(name)) {
                        // nextText reads up to the element's end tag, so that END_TAG never
                        // reaches the loop.
                        channelTitle = parser.nextText().trim();
                    } else if(depth == 3 && !itunes && "description".equals(name)) {
                        channelDescription = parser.nextText().trim();
                    } else if(depth == 3 && itunes && "author".equals(name)) {
                        channelAuthor = parser.nextText().trim();
                    } else if(depth == 4 && inItem) {
                        if("enclosure".equals(name)) {
                            url = parser.getAttributeValue(null, "url");
                            type = parser.getAttributeValue(null, "type");
                        } else if(itunes && "author".equals(name)) {
                            author = parser.nextText().trim();
                        } else if(itunes && "duration".equals(name)) {
                            // Passed untrimmed, since parseDuration trims.
                            duration = parseDuration(parser.nextText());
                        } else if(!itunes && "title".equals(name)) {
                            title = parser.nextText().trim();
                        } else if(!itunes && "description".equals(name)) {
                            description = parser.nextText().trim();
                        } else if("pubDate".equals(name)) {
                            pubDate = parser.nextText().trim();
                        }
                    }
                } else if(event == XmlPullParser.END_TAG && depth == 3 && "item".equals(name)) {
                    // Cleared at the item's end, so later depth-4 elements outside an item are not
                    // read as item fields.
                    inItem = false;
                    // An item without audio has nothing to play.
                    if(url != null && url.length() > 0) {
                        // Album and the fallback artist are the channel title and author read so
                        // far, so a channel that lists them after its items gives those items
                        // null.
                        items.add(new AudioItem(url.trim(), title, author != null ? author : channelAuthor, channelTitle,
                                description, pubDate, duration, AudioItem.Stream.FILE, type));
                    }
                }
            }

            // The parser ends a document quietly even when its elements are left open.
            if(parser.getDepth() > 0) {
                throw new IOException("Not a well-formed feed: it ends early");
            }
        } catch (XmlPullParserException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException("Not a well-formed feed", e);
        }

        // A well-formed document whose rss root has no channel element is still rejected.
        if(!hasChannel) {
            throw new IOException("Not an RSS feed: no channel");
        }

        // Target changes only after the whole feed is parsed, so a failed feed leaves it as it
        // was.
        if(target != null) {
            target.title = channelTitle;
            target.description = channelDescription;
        }

        return items;
    }

    /**
     * itunes:duration as "h:mm:ss", "mm:ss" or seconds; 0 when it is none of these.
     */
    static int parseDuration(String text) {
        if(text == null) {
            return 0;
        }

        int seconds = 0;
        try {
            // Each colon-separated part multiplies the total so far by 60: "1:02:03" gives 1, then
            // 62, then 62*60+3 = 3723. "90" gives 90, while "" or "1:xx" throws and gives 0.
            for(String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }

        return seconds;
    }

    static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for(AudioItem item : playlist.items) {
            // org.json's put with a null value leaves the key out, so null fields are missing from
            // the file and optString in fromJson turns them back into null.
            items.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
                    .put("album", item.album).put("description", item.description).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("stream", item.stream.name()).put("mimeType", item.mimeType));
        }

        // Saves created and currentIndex so that load can judge the playlist's age and restore its
        // position.
        return new JSONObject().put("itemsUri", playlist.itemsUri).put("className", playlist.className)
                .put("title", playlist.title).put("description", playlist.description)
                .put("shuffleOrder", playlist.shuffleOrder.name()).put("advanceMode", playlist.advanceMode.name())
                .put("repeat", playlist.repeat.name()).put("currentIndex", playlist.getCurrentIndex())
                .put("created", playlist.created).put("items", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // The three enum names are required: a missing key throws JSONException and an unknown
        // name throws IllegalArgumentException, both caught in load.
        Playlist playlist = new Playlist(optString(json, "itemsUri"), optString(json, "className"),
                Playlist.Order.valueOf(json.getString("shuffleOrder")), Playlist.Advance.valueOf(json.getString("advanceMode")),
                Playlist.Repeat.valueOf(json.getString("repeat")));
        playlist.title = optString(json, "title");
        playlist.description = optString(json, "description");
        playlist.created = json.getLong("created");
        JSONArray items = json.getJSONArray("items");
        for(int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            playlist.items.add(new AudioItem(optString(item, "url"), optString(item, "title"), optString(item, "artist"),
                    optString(item, "album"), optString(item, "description"), optString(item, "pubDate"),
                    item.optInt("duration"), AudioItem.Stream.valueOf(item.getString("stream")), optString(item, "mimeType")));
        }

        // Uses -1 when no currentIndex was stored.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static String optString(JSONObject json, String name) {
        // isNull is true both for JSON null and for a missing key, so either gives null rather
        // than optString's empty string.
        return json.isNull(name) ? null : json.optString(name);
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read returns -1 at end of file.
            for(int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }

            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes through a temporary file, so a failed write leaves the old playlist in place.
     */
    private static boolean writeFile(File file, String text) {
        // The temporary file sits next to the target, so the rename stays within one directory.
        File temp = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }

            // The result of the rename is the method's result.
            return temp.renameTo(file);
        } catch (IOException e) {
            // Removes a partly written temporary file.
            temp.delete();
            return false;
        }
    }
}
