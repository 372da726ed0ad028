/*
 * Robolectric tests for the app's playlist screens and their two playlist-manager services, run
 * against a local podcast server that is started fresh before each test. The screen tests open an
 * activity through AppHost and read the titles shown by its RecyclerView. The service tests
 * register a LocalBroadcastManager receiver, send LOAD, EXPAND, SAVE or CANCEL intents, and
 * compare the last broadcast with an expected "NAME STATUS" string. A seeded playlist id, a named
 * JSON file in app storage and the server's feed together decide each answer. The last test drives
 * Playlist's advance and previous logic directly, with no service or screen.
 */
package com.melrolio.BillyGrahamFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The h800dp qualifier makes the screen tall enough for every row to be laid out; a row off screen
 * has no view holder, so titles() would hit a null row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaylistTest {
    /**
     * This must match the file name the podcast screen saves its playlist under, because the cache
     * test reads and rewrites this file directly.
     */
    private static final String PODCAST_FILE = "Podcast38337_playlist.json";
    /**
     * The feed has a single item, so once it is served, a list reading exactly "A New Sermon"
     * shows that the feed was fetched again rather than read from the saved file.
     */
    private static final String ONE_EPISODE_FEED = "<rss version=\"2.0\"><channel><title>Sermons</title><item>"
            + "<title>A New Sermon</title><enclosure url=\"http://127.0.0.1:8089/episode2.wav\" type=\"audio/x-wav\"/>"
            + "</item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The receiver registered by listen() fills this list, and send() clears it before each action
     * so that only that action's broadcasts are counted.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The server binds port 8089 in its constructor, so it is created per test and closed in
     * stop(); otherwise the next test could not bind the port again.
     */
    private PodcastHost server;

    @Before
    public void serve() throws Exception {
        server = new PodcastHost();
        host.bindServices();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Reads the title text of each adapter position in order, so the result depends on every row
     * having a bound view holder.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            titles.add(((TextView) row.itemView.findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Each call opens a new podcast screen, so each call runs the screen's load-or-expand path
     * again.
     */
    private List<String> podcastTitles() {
        return titles((RecyclerView) host.open(Podcast38337.class).get().findViewById(R.id.recycler));
    }

    @Test
    public void theAudioScreenListsItsTracksByTitle() {
        RecyclerView list = host.open(Audio443197.class).get().findViewById(R.id.recycler);
        // The four titles are the bundled tracks in adapter order; the manager test expects the
        // same count of 4 after an expand.
        assertEquals(Arrays.asList("Welcome", "Hymn", "Sermon", "Live radio"), titles(list));
    }

    @Test
    public void thePodcastScreenExpandsTheFeedSavesItAndReloadsItUnderADayOld() throws Exception {
        List<String> episodes = Arrays.asList("The First Sermon", "The Second Sermon");
        // The first open has no saved file, so the titles must come from the served feed, and the
        // screen is expected to write them to PODCAST_FILE.
        assertEquals(episodes, podcastTitles());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath(PODCAST_FILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("The Second Sermon"));

        // Swapping the feed while the saved file is still fresh should change nothing: the next
        // open must still show the two original episodes, proving the cache was used.
        server.files.put("/feed.xml", ONE_EPISODE_FEED.getBytes(StandardCharsets.UTF_8));
        assertEquals(episodes, podcastTitles());

        JSONObject stale = new JSONObject(saved);
        // Backdates the saved timestamp by 2 × 86,400,000 ms (48 hours), which is past the one-day
        // limit, so the next open must ignore the file and fetch the one-episode feed.
        stale.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = app.openFileOutput(PODCAST_FILE, Context.MODE_PRIVATE)) {
            out.write(stale.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(Arrays.asList("A New Sermon"), podcastTitles());
    }

    @Test
    public void aFeedThatCantBeReachedEndsInErrorExpandingWithTheProgressHidden() {
        // A null body makes the server answer 404 for the feed.
        server.files.put("/feed.xml", null);
        Podcast38337 screen = host.open(Podcast38337.class).get();
        assertEquals(PlaylistState.ERROR_EXPANDING, Podcast38337_PlaylistManager.readStatus(screen));
        RecyclerView.Adapter list = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // On failure the screen may have no adapter at all or an empty one, and either counts as
        // showing nothing.
        assertTrue(list == null || list.getItemCount() == 0);
        // A null action view on the refresh item means no progress view is left on it after the
        // error.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Podcast38337 screen = host.open(Podcast38337.class).get();
        // The feed is replaced after the first open, so only the refresh click can produce the new
        // single title.
        server.files.put("/feed.xml", ONE_EPISODE_FEED.getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run(10000);
        assertEquals(Arrays.asList("A New Sermon"), titles((RecyclerView) screen.findViewById(R.id.recycler)));
        // The refresh item's action view must be null again once the refresh has finished.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    /**
     * The filter takes five action names, each as prefix + "broadcast." + name, plus
     * CATEGORY_DEFAULT, and the receiver appends every match to broadcasts.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the action to the manager and gives the last broadcast's name and status. */
    private String send(String prefix, Class<?> manager, String action, String filename) {
        // The manager class is set explicitly, so the intent goes to that service, and its action
        // is built from the same prefix that listen() used.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILENAME", filename);
        // Saving after expanding is switched off, so an EXPAND answers with its own broadcast and
        // SAVE has to be sent as a separate step.
        intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // The screen name chosen here prefixes the four string-array resource names, for example
        // "Podcast38337_track_titles". getIdentifier returns 0 for a name that does not exist.
        String arrays = manager == Audio443197_PlaylistManager.class ? "Audio443197" : "Podcast38337";
        intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.FILES_RES_ID", app.getResources().getIdentifier(arrays + "_track_files", "array", app.getPackageName()));
        intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.TITLES_RES_ID", app.getResources().getIdentifier(arrays + "_track_titles", "array", app.getPackageName()));
        intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(arrays + "_track_descriptions", "array", app.getPackageName()));
        intent.putExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", app.getResources().getIdentifier(arrays + "_track_types", "array", app.getPackageName()));
        // Clearing first means the broadcast read afterwards can only come from this action.
        broadcasts.clear();
        app.startService(intent);
        host.run(10000);
        // If no broadcast arrives, size() - 1 is -1, and get throws, failing the test.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(BuildConfig.APPLICATION_ID + ".PlaylistManager.extra.STATUS");
        // Keeps the text after the last dot of the action and appends any status. For example,
        // ".broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
        // NOT_FOUND".
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    @Test
    public void theAudioManagerAnswersLoadExpandAndSave() {
        String prefix = Audio443197_PlaylistManager.getPrefix();
        listen(prefix);
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = "Audio443197/playlist_2";
        Audio443197_PlaylistManager.setLoadedPlaylist(seed.build());
        // a.json has not been saved yet, so LOAD has to report NOT_FOUND, while the seeded
        // playlist id is what EXPAND works from next.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(prefix, Audio443197_PlaylistManager.class, "LOAD", "a.json"));
        assertEquals("PLAYLIST_EXPANDED", send(prefix, Audio443197_PlaylistManager.class, "EXPAND", "a.json"));
        assertEquals(PlaylistState.EXPANDED, Audio443197_PlaylistManager.readStatus(app));
        assertEquals(4, Audio443197_PlaylistManager.getLoadedPlaylist().size());
        assertEquals("PLAYLIST_SAVED", send(prefix, Audio443197_PlaylistManager.class, "SAVE", "a.json"));
        assertEquals(PlaylistState.SAVED, Audio443197_PlaylistManager.readStatus(app));
        // Clearing the loaded playlist makes the following LOAD read a.json back from storage.
        // Getting "Live radio" at index 3 (the fourth track) shows that the saved content came
        // back.
        Audio443197_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send(prefix, Audio443197_PlaylistManager.class, "LOAD", "a.json"));
        assertEquals(PlaylistState.FRESH, Audio443197_PlaylistManager.readStatus(app));
        assertEquals("Live radio", Audio443197_PlaylistManager.getLoadedPlaylist().getItem(3).title);

        // CANCEL is sent with nothing being expanded; the following EXPAND is expected to end in
        // ERROR CANCELLED_EXPANDING.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, Audio443197_PlaylistManager.class));
        host.run(2000);
        assertEquals("ERROR CANCELLED_EXPANDING", send(prefix, Audio443197_PlaylistManager.class, "EXPAND", "a.json"));
        // Exactly one broadcast means no PLAYLIST_EXPANDED was sent before the error.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio443197_PlaylistManager.readStatus(app));
    }

    @Test
    public void thePodcastManagerAnswersLoadExpandAndSaveAndItsErrors() throws Exception {
        String prefix = Podcast38337_PlaylistManager.getPrefsName();
        listen(prefix);
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = "Podcast38337/podcast_playlist_4";
        Podcast38337_PlaylistManager.setCurrentPlaylist(seed.build());
        assertEquals("PLAYLIST_EXPANDED", send(prefix, Podcast38337_PlaylistManager.class, "EXPAND", "p.json"));
        assertEquals("The First Sermon", Podcast38337_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // The duration of 2 seconds is read from the first episode served by the stub server.
        assertEquals(2, Podcast38337_PlaylistManager.getCurrentPlaylist().getItem(0).durationSeconds);
        assertEquals("PLAYLIST_SAVED", send(prefix, Podcast38337_PlaylistManager.class, "SAVE", "p.json"));
        assertEquals("PLAYLIST_LOADED", send(prefix, Podcast38337_PlaylistManager.class, "LOAD", "p.json"));
        assertEquals(PlaylistState.FRESH, Podcast38337_PlaylistManager.readStatus(app));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(prefix, Podcast38337_PlaylistManager.class, "LOAD", "missing.json"));
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so the file exists but cannot be parsed; this separates
            // ERROR_LOADING from the NOT_FOUND returned for missing.json.
            out.write("{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(prefix, Podcast38337_PlaylistManager.class, "LOAD", "broken.json"));

        // With the feed answering 404, EXPAND must end in an ERROR broadcast with ERROR_EXPANDING.
        server.files.put("/feed.xml", null);
        assertEquals("ERROR ERROR_EXPANDING", send(prefix, Podcast38337_PlaylistManager.class, "EXPAND", "p.json"));

        app.startService(new Intent(prefix + "action.CANCEL", null, app, Podcast38337_PlaylistManager.class));
        host.run(2000);
        assertEquals("ERROR CANCELLED_EXPANDING", send(prefix, Podcast38337_PlaylistManager.class, "EXPAND", "p.json"));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Podcast38337_PlaylistManager.readStatus(app));
    }

    @Test
    public void advancingFollowsRepeatAndShuffle() {
        Playlist playlist = new Playlist();
        for (String uri : new String[] {"a", "b", "c"}) {
            playlist.items.add(new AudioItem(uri, uri, "", AudioItem.StreamType.ASSET));
        }
        // Index 2 is the last of the three items, so automatic advancing with the default repeat
        // mode is expected to return false.
        playlist.setCurrentIndex(2);
        assertTrue(!playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance stays on index 2, while a manual advance wraps
        // round to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous() from index 0 wraps to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is [1, 2, 0] and the current index is 2, so the next entries are 0 and
        // then 1, which the two advances below check.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
    }
}
