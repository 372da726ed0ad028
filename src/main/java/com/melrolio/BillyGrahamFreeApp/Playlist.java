/*
 * Holds an ordered list of audio items with the index of the current one, shuffle and repeat modes
 * and descriptive fields, and moves that index forward or back in play order. PlaylistBuilder
 * gathers items from resource arrays or, off the main thread, by fetching RSS feeds and turning
 * each item with an enclosure into a remote track; build() then copies its fields into a new
 * Playlist and shuffles it when asked. PlaylistStore writes a Playlist's fields and items to a
 * private JSON file and reads them back, with a state field that can be set to CANCELLED while it
 * works.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current track, play order and repeat mode. Screens build it
 * from their track arrays; the playlist managers expand its feed entries, save it and load it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC lists come from the app's arrays; MANUAL ones are the listener's. */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /** AUTOMATIC: a track ended; MANUAL: the listener asked for the next one. */
    public enum AdvanceReason { AUTOMATIC, MANUAL }

    /**
     * Created lazily by ensureInitialized and shared by all playlists, so every shuffle draws from
     * one generator.
     */
    private static Random random;

    public String id;
    public String title;
    /** Asset sub-folder: an asset's path is folder + "/" + uri. */
    public String folder;
    public String activityClassName;
    public String activityClassSuffix;
    public String directory;
    public String fileExtension;
    public String author;
    public String coverImageFilename;
    public String baseUrl;
    public String baseMimeType;
    public long skipSeekIntervalMillis;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Each entry is an index into items; while shuffling it is a permutation of 0 to size - 1.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the list was built from its sources; saving keeps it. */
    public long timestamp;
    /**
     * -1 means no current track; volatile so a read on another thread sees the latest write.
     */
    private volatile int currentIndex = -1;

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when some entry of the types array is a feed, which only the playlist manager can
     * expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter of the two arrays, so a type past the last file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.of(types[i]) == AudioItem.StreamType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list, -1 included.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index >= 0 test keeps -1 from matching while there is no current track.
     */
    public boolean isCurrent(int index) {
        return index >= 0 && index == currentIndex;
    }

    /**
     * The same list, by id, whichever instance holds it.
     */
    public boolean isSameAs(Playlist other) {
        // Lists with a null id never count as the same, not even one compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Identity only, unlike isSameAs: a copy read back from the store is a different object
        // and answers false.
        return this == other;
    }

    public int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches nothing and gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Three items give a random permutation of [0, 1, 2]; the new list replaces shuffleOrder
        // rather than reordering it in place.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Indices in play order: the shuffle order while shuffling, else 0, 1, 2, ... */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for a different item count, is rebuilt so that every
            // index in it is valid for items.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ended stays current under ONE_TRACK;
     * past the last track the list wraps under ALL_TRACKS (and, for the listener's Next,
     * ONE_TRACK) and ends under OFF. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended keeps the same track under ONE_TRACK; a Next from the listener
        // falls through and moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position is 0 and play starts at the first
        // track in play order. With order [2, 0, 1] and current 1: indexOf is 2, position 3
        // reaches the size, OFF returns false, and the other modes wrap to order[0], which is 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves back one track in play order; from the first it wraps unless repeat is OFF.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // From no current track indexOf is -1 and position -2; since -1 is not a valid index the
        // OFF test passes over it, so previous selects the last track in play order even with
        // repeat OFF.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF && isValidIndex(currentIndex)) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist: on the main thread from a screen's arrays, or in a playlist manager, where
     * addTracks expands each feed entry into the feed's episodes.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String directory;
        public String fileExtension;
        public String author;
        public String coverImageFilename;
        public String baseUrl;
        public String baseMimeType;
        public long skipSeekIntervalMillis;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because addTracks writes these flags on a worker thread while cancel, isQueued
         * and isRunning may be called from another.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set when a feed can't be read; build() then returns null even though the items read
         * before it are still held.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // Titles, descriptions and types may be shorter than files: at() supplies "" for each
            // missing entry, and StreamType.of receives "" for a missing type.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.StreamType.of(at(types, i))));
            }
            return this;
        }

        /**
         * Adds one track per index; a feed entry adds the feed's episodes instead. Runs on a
         * worker thread and stops between entries once cancelled. A feed that can't be read makes
         * build() give null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            started = running = true;
            try {
                // Cancel is checked between entries; a feed already being read stops at its own
                // check inside readFeed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.StreamType type = AudioItem.StreamType.of(at(types, i));
                    if (type == AudioItem.StreamType.FEED) {
                        // An exception from a feed leaves the loop at once, so the entries after
                        // it are not read.
                        items.addAll(readFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 200 is accepted; any other status, including a redirect HttpURLConnection
                // doesn't follow, such as one from http to https, fails the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName keeps the prefix, which is why
                // "itunes:duration" and "itunes:author" are matched as whole strings.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Text is reset at each start tag, so at an end tag it holds only what
                        // came after the last opening tag, which for a leaf element is its
                        // content.
                        text = "";
                        if ("item".equals(name)) {
                            episode = new AudioItem("", "", null, AudioItem.StreamType.REMOTE);
                            // Each episode starts with the builder's author, and an author or
                            // itunes:author tag inside the item replaces it.
                            episode.author = author != null ? author : "";
                        } else if (episode != null && "enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        String value = text.trim();
                        if ("item".equals(name)) {
                            // An item with no enclosure url, or an empty one, is dropped.
                            if (episode.uri != null && episode.uri.length() > 0) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("title".equals(name)) {
                            episode.title = value;
                        } else if ("description".equals(name)) {
                            episode.description = value;
                        } else if ("pubDate".equals(name)) {
                            episode.pubDate = value;
                        } else if ("author".equals(name) || "itunes:author".equals(name)) {
                            episode.author = value;
                        } else if ("itunes:duration".equals(name)) {
                            episode.durationSeconds = parseDuration(value);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /** "1:02:03", "2:03" or "123" as seconds; 0 when it doesn't parse. */
        static int parseDuration(String value) {
            int seconds = 0;
            try {
                // Each part multiplies the running total by 60: "1:02:03" gives 1, then 62, then
                // 3723. An empty value or a part like "xx" throws and gives 0.
                for (String part : value.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isQueued() {
            // True only before addTracks has begun and while not cancelled.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Null when a feed could not be read.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The folder is the id, so asset paths in a built list are id + "/" + uri.
            playlist.folder = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            if (activityClassName != null) {
                // Keeps the text after the last dot, so "a.b.PlayerActivity" gives
                // "PlayerActivity"; a name with no dot is kept whole, since lastIndexOf gives -1.
                playlist.activityClassSuffix = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            }
            playlist.directory = directory;
            playlist.fileExtension = fileExtension;
            playlist.author = author;
            playlist.coverImageFilename = coverImageFilename;
            playlist.baseUrl = baseUrl;
            playlist.baseMimeType = baseMimeType;
            playlist.skipSeekIntervalMillis = skipSeekIntervalMillis;
            // A copy, so items added to the builder later don't reach the built list.
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            // A SHUFFLE list comes with its order ready, while currentIndex stays at -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so it can be set to CANCELLED while read or write runs; both check
         * it before touching the result.
         */
        public volatile StoreState state = StoreState.IDLE;
        /** When the stored playlist was built. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it
         * can't be read or isn't a playlist.
         */
        public void read(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Checked after each read, so a cancel stops reading, and the return below leaves
                // state at CANCELLED without parsing.
                for (int n; (n = in.read(buffer)) > 0 && state != StoreState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == StoreState.CANCELLED) {
                    return;
                }
                // Bytes are decoded only after all are read, so a UTF-8 character split across two
                // buffers still comes out whole.
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp is required: a file without it fails as a JSONException, which
                // sets FAILED and throws IOException.
                timestamp = json.getLong("timestamp");
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * Parses the JSON kept by a successful read, and its timestamp comes from that read too.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.timestamp = timestamp;
                // The null fallback returns null for a field write left out because it was null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.activityClassName = json.optString("activityClassName", null);
                result.activityClassSuffix = json.optString("activityClassSuffix", null);
                result.directory = json.optString("directory", null);
                result.fileExtension = json.optString("fileExtension", null);
                result.author = json.optString("author", null);
                result.coverImageFilename = json.optString("coverImageFilename", null);
                result.baseUrl = json.optString("baseUrl", null);
                result.baseMimeType = json.optString("baseMimeType", null);
                result.skipSeekIntervalMillis = json.optLong("skipSeekIntervalMillis");
                // source, shuffleMode, repeatMode, shuffleOrder and items are required; an unknown
                // enum name throws IllegalArgumentException, which also becomes IOException below.
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A file without currentIndex starts with no current track.
                result.currentIndex = json.optInt("currentIndex", -1);
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    result.shuffleOrder.add(order.getInt(i));
                }
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and streamType are required; a missing title or other string reads as
                    // "", while a missing description reads as null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description", null),
                            AudioItem.StreamType.valueOf(track.getString("streamType")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.pubDate = track.optString("pubDate");
                    item.author = track.optString("author");
                    item.durationSeconds = track.optInt("durationSeconds");
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", playlist.timestamp);
                // org.json's put with a null value removes the key, so null fields are absent from
                // the file and read back as null through optString's null fallback.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("activityClassSuffix", playlist.activityClassSuffix);
                out.put("directory", playlist.directory);
                out.put("fileExtension", playlist.fileExtension);
                out.put("author", playlist.author);
                out.put("coverImageFilename", playlist.coverImageFilename);
                out.put("baseUrl", playlist.baseUrl);
                out.put("baseMimeType", playlist.baseMimeType);
                out.put("skipSeekIntervalMillis", playlist.skipSeekIntervalMillis);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("pubDate", item.pubDate);
                    track.put("author", item.author);
                    track.put("durationSeconds", item.durationSeconds);
                    track.put("streamType", item.streamType.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                // Checked after the JSON is built and before the file is opened, so a cancel up to
                // this point leaves any existing file untouched.
                if (state == StoreState.CANCELLED) {
                    return;
                }
                // MODE_PRIVATE replaces an earlier file of the same name instead of appending to
                // it.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Playlist not written", e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isQueued() {
            return state == StoreState.IDLE;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }
}
