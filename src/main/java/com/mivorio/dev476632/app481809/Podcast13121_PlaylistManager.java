/*
 * An IntentService that runs playlist work on its single worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. The playlist and a status live in static volatile
 * fields shared with the screens. onStartCommand sets LOADING or EXPANDING at once on the main
 * thread. onHandleIntent later runs load, expand (optionally followed by save) or save, and each
 * of these sets the final status and replaces or writes the playlist. expand builds tracks from
 * four parallel resource arrays, fetching and parsing RSS for PODCAST entries. load and save go
 * through a JSON file in the app's private files directory.
 */
package com.mivorio.dev476632.app481809;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds, loads and saves the Podcast13121 playlist off the main thread. EXPAND reads the track
 * arrays and replaces each podcast feed by its episodes; LOAD reads the saved playlist unless it
 * is older than the age asked for; SAVE writes the playlist. The playlist itself is handed over
 * through the static getCurrentPlaylist / setPlaylist, and each result is a local broadcast.
 */
public class Podcast13121_PlaylistManager extends IntentService {

    private static final String PREFIX = "Podcast13121";
    /**
     * Intent actions are this prefix plus LOAD, EXPAND or SAVE. Broadcasts are BROADCAST plus a
     * name such as PLAYLIST_LOADED or ERROR, and extras are keyed by EXTRA plus a name.
     */
    private static final String ACTION = "com.mivorio.dev476632.app481809." + PREFIX + ".PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev476632.app481809." + PREFIX + ".PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev476632.app481809.PlaylistManager.extra.";
    /**
     * The namespace URI that the parser reports for itunes elements, whatever prefix the feed
     * binds to it.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Volatile, so a playlist written by the worker is seen by main-thread readers. There is no
     * lock, so a reader gets whichever whole playlist was stored last.
     */
    private static volatile Playlist playlist;
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Podcast13121_PlaylistManager() {
        super("Podcast13121_PlaylistManager");
    }

    public static Playlist getCurrentPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** True while a playlist is being loaded or expanded: its broadcast is still to come. */
    public static boolean hasPlaylist(Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public static boolean isRefreshing(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaved(Context context) {
        return status == PlaylistStatus.SAVED;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /** A LOAD of the saved playlist at any age. */
    public static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION + "LOAD", null, context, Podcast13121_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // 0 turns the age check off; load applies an age only when it is above zero.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked at once, so a screen created before the work runs knows a result is coming.
        if (intent != null && (ACTION + "LOAD").equals(intent.getAction())) {
            // Set on the main thread before the work is queued. SAVE leaves the status alone until
            // it runs.
            status = PlaylistStatus.LOADING;
        } else if (intent != null && (ACTION + "EXPAND").equals(intent.getAction())) {
            status = PlaylistStatus.EXPANDING;
        }
        // The base IntentService queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        if ((ACTION + "LOAD").equals(action)) {
            load(fileName, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        } else if ((ACTION + "EXPAND").equals(action)) {
            expand(intent);
            // Saves only when this expand succeeded and the intent asks for it, so a failed expand
            // never overwrites the saved file.
            if (status == PlaylistStatus.EXPANDED && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                save(fileName);
            }
        } else if ((ACTION + "SAVE").equals(action)) {
            save(fileName);
        }
    }

    private void load(String fileName, long maxAgeMillis) {
        Playlist loaded = null;
        // A bare file name in the app's private files directory; with no name, the load counts as
        // not loaded.
        File file = fileName != null ? getFileStreamPath(fileName) : null;
        if (file != null && file.exists()) {
            try {
                loaded = readPlaylist(this, file);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // A missing key, bad JSON or an unknown enum name leaves loaded null and ends in
                // PLAYLIST_NOT_LOADED; other runtime exceptions are not caught here.
                e.printStackTrace();
            }
        }
        // With a max age of 3600000 ms and a file saved two hours earlier, the age of 7200000
        // exceeds it, so the stored playlist is kept and NOT_LOADED is broadcast.
        if (loaded == null || (maxAgeMillis > 0 && System.currentTimeMillis() - loaded.timestamp > maxAgeMillis)) {
            status = PlaylistStatus.NOT_LOADED;
            send("PLAYLIST_NOT_LOADED", null);
        } else {
            playlist = loaded;
            status = PlaylistStatus.LOADED;
            send("PLAYLIST_LOADED", null);
        }
    }

    private void expand(Intent intent) {
        // Read before the slow fetches, so the name and modes come from the playlist as it was
        // when expansion began. Without one, the built playlist has the Builder defaults and an
        // empty name.
        Playlist seed = playlist;
        Resources resources = getResources();
        // The four arrays are parallel: entry i of each describes one track, and each types entry
        // must be an AudioItem.Type name.
        String[] files = resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        String[] types = resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.tracks = new ArrayList<>();
        try {
            for (int i = 0; i < files.length; i++) {
                // An unknown type name or a shorter array throws a RuntimeException, which the
                // catch below turns into ERROR_EXPANDING.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    // A feed entry is replaced by all of its episodes in feed order, so the
                    // playlist can be longer than the arrays.
                    builder.tracks.addAll(fetchFeed(files[i]));
                } else {
                    AudioItem.Builder track = new AudioItem.Builder();
                    track.url = files[i];
                    track.title = titles[i];
                    track.description = descriptions[i];
                    track.type = type;
                    builder.tracks.add(track.build());
                }
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Any single failure discards the whole build. The old playlist stays in place and
            // ERROR is broadcast with the STATUS extra.
            e.printStackTrace();
            status = PlaylistStatus.ERROR_EXPANDING;
            send("ERROR", PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        if (seed != null) {
            builder.name = seed.name;
            builder.ordering = seed.ordering;
            builder.shuffleMode = seed.shuffleMode;
            builder.repeatMode = seed.repeatMode;
            builder.detailActivityClass = seed.detailActivity;
        }
        builder.createdMillis = System.currentTimeMillis();
        builder.status = Playlist.Builder.Status.DONE;
        // A new object with currentIndex -1, so whatever track was current in the old playlist is
        // no longer marked.
        playlist = builder.build();
        status = PlaylistStatus.EXPANDED;
        send("PLAYLIST_EXPANDED", null);
    }

    private void save(String fileName) {
        // Taken once, so a setPlaylist call during the write can't mix two playlists in one file.
        Playlist current = playlist;
        try {
            if (current == null || fileName == null) {
                // Sent through the same catch, so nothing to save is reported as ERROR_SAVING like
                // a failed write.
                throw new IOException("Nothing to save");
            }
            writePlaylist(current, getFileStreamPath(fileName));
            status = PlaylistStatus.SAVED;
            send("PLAYLIST_SAVED", null);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            send("ERROR", PlaylistStatus.ERROR_SAVING);
        }
    }

    private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = HttpDownloader.openConnection(url,
                "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
        // The stream is closed by try-with-resources before the finally block disconnects.
        try (InputStream in = connection.getInputStream()) {
            return parseFeed(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The episodes of an RSS 2.0 feed: each item with an enclosure, its title, description,
     * pubDate, itunes:author (else the channel's) and itunes:duration (seconds, m:ss or h:mm:ss),
     * with the channel's title as album. A feed that is not well-formed throws.
     */
    static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives the local name and getNamespace the URI, which lets
        // the itunes and plain checks below tell itunes:author from author.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        List<AudioItem.Builder> items = new ArrayList<>();
        String channelTitle = "";
        String channelAuthor = "";
        AudioItem.Builder item = null;
        boolean sawRss = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                boolean itunes = ITUNES.equals(parser.getNamespace());
                if ("rss".equals(name)) {
                    // Only recorded here; checked after the loop, so a document without an rss
                    // element is rejected only once it has been fully read.
                    sawRss = true;
                } else if ("item".equals(name)) {
                    item = new AudioItem.Builder();
                    // Starts empty so items without an enclosure can be dropped after parsing.
                    item.url = "";
                    items.add(item);
                } else if ("enclosure".equals(name) && item != null) {
                    String enclosure = parser.getAttributeValue(null, "url");
                    item.url = enclosure != null ? enclosure.trim() : "";
                } else if (itunes && "author".equals(name)) {
                    // nextText moves the parser to the element's end tag, so the loop goes on
                    // after it.
                    String author = parser.nextText().trim();
                    if (item != null) {
                        // An author inside an item sets that episode's artist; one at channel
                        // level becomes the default for all episodes.
                        item.artist = author;
                    } else {
                        channelAuthor = author;
                    }
                } else if (itunes && "duration".equals(name) && item != null) {
                    // Turned into whole seconds by parseDuration; unreadable text gives 0.
                    item.duration = parseDuration(parser.nextText());
                } else if (!itunes && parser.getNamespace().length() == 0) {
                    // Only elements with no namespace count, so a title or description in another
                    // namespace leaves these fields alone.
                    if ("title".equals(name)) {
                        String title = parser.nextText().trim();
                        if (item != null) {
                            item.title = title;
                        } else if (channelTitle.length() == 0) {
                            // Keeps only the first title outside an item, so a later image title
                            // at channel level can't replace the channel's own title.
                            channelTitle = title;
                        }
                    } else if ("description".equals(name) && item != null) {
                        // Kept as given, with markup such as HTML left in place.
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name) && item != null) {
                        item.date = parser.nextText().trim();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // Closing an item makes later elements apply to the channel again.
                item = null;
            }
        }
        if (!sawRss) {
            // Rejects well-formed XML whose root element is not rss, for example an Atom feed.
            throw new XmlPullParserException("Not an RSS feed");
        }
        List<AudioItem> episodes = new ArrayList<>();
        for (AudioItem.Builder episode : items) {
            // Items with no enclosure url, or an empty one, are skipped.
            if (episode.url.length() == 0) {
                continue;
            }
            episode.album = channelTitle;
            // An episode's own itunes author wins; an empty one takes the channel's.
            if (episode.artist.length() == 0) {
                episode.artist = channelAuthor;
            }
            // Every episode becomes REMOTE, to be played from its enclosure url.
            episode.type = AudioItem.Type.REMOTE;
            episodes.add(episode.build());
        }
        return episodes;
    }

    /** "95", "1:35" and "0:01:35" all give 95; anything else gives 0. */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            // 1:02:03 works out as ((0*60+1)*60+2)*60+3 = 3723. Blank text splits to a single
            // empty part, which fails to parse and gives 0.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    private void send(String name, PlaylistStatus errorStatus) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers of a local broadcast match only if their filter lists every category of the
        // intent, so their filters need the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorStatus != null) {
            // Only ERROR broadcasts carry this extra, which names ERROR_EXPANDING or ERROR_SAVING.
            intent.putExtra(EXTRA + "STATUS", errorStatus.name());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static void writePlaylist(Playlist playlist, File file) throws IOException, JSONException {
        JSONObject o = new JSONObject();
        o.put("name", playlist.name);
        // Putting a null value removes the key in org.json, so a null folder is left out of the
        // file and read back as null.
        o.put("folder", playlist.folder);
        o.put("detailActivity", playlist.detailActivity);
        o.put("timestamp", playlist.timestamp);
        o.put("ordering", playlist.ordering.name());
        o.put("shuffleMode", playlist.shuffleMode.name());
        o.put("repeatMode", playlist.repeatMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.tracks) {
            JSONObject t = new JSONObject();
            t.put("url", item.url);
            t.put("title", item.title);
            t.put("description", item.description);
            t.put("album", item.album);
            t.put("artist", item.artist);
            t.put("date", item.date);
            // Stored in whole seconds, as parseDuration gave it.
            t.put("duration", item.duration);
            t.put("type", item.type.name());
            tracks.put(t);
        }
        o.put("tracks", tracks);
        TextFiles.write(file, o.toString());
    }

    private static Playlist readPlaylist(Context context, File file) throws IOException, JSONException {
        // Missing required keys (name, timestamp, the three modes, tracks, and each track's url
        // and type) throw JSONException, and load then treats the file as not loaded.
        JSONObject o = new JSONObject(TextFiles.read(file));
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = o.getString("name");
        // Returns null when the key is absent, as it is when detailActivity was null at save time.
        builder.detailActivityClass = o.optString("detailActivity", null);
        builder.createdMillis = o.getLong("timestamp");
        builder.ordering = Playlist.Ordering.valueOf(o.getString("ordering"));
        builder.shuffleMode = Playlist.ShuffleMode.valueOf(o.getString("shuffleMode"));
        builder.repeatMode = Playlist.RepeatMode.valueOf(o.getString("repeatMode"));
        builder.tracks = new ArrayList<>();
        JSONArray tracks = o.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem.Builder track = new AudioItem.Builder();
            track.url = t.getString("url");
            // The optional fields default to an empty string, and duration to 0.
            track.title = t.optString("title");
            track.description = t.optString("description");
            track.album = t.optString("album");
            track.artist = t.optString("artist");
            track.date = t.optString("date");
            track.duration = t.optInt("duration");
            track.type = AudioItem.Type.valueOf(t.getString("type"));
            builder.tracks.add(track.build());
        }
        builder.status = Playlist.Builder.Status.DONE;
        Playlist loaded = builder.build();
        // folder is not a Builder field, so it is set on the built playlist.
        loaded.folder = o.isNull("folder") ? null : o.getString("folder");
        return loaded;
    }
}
