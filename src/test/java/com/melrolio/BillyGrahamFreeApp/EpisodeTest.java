/*
 * Covers the podcast list and the episode screen it opens: an episode's fields, up navigation, the
 * list's context menu and repeat control, playing, downloading, deleting, sharing, preferences and
 * feed reloads. Each test starts a PodcastHost and an AppHost whose media last 60 seconds and
 * whose binds reach the real AudioService and AudioCacheService, then opens Podcast38337 and keeps
 * both service instances. Robolectric only records an activity start, so openEpisode builds the
 * episode screen by hand from the recorded intent. Menu actions go through clickMenuItem or
 * onContextItemSelected, each followed by AppHost.run, so started services reach the kept
 * instances.
 */
package com.melrolio.BillyGrahamFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class EpisodeTest {
    /**
     * Keys for rows 0 and 1, as the player and cache assertions use them.
     */
    static final String FIRST = "http://127.0.0.1:8089/episode1.wav";
    static final String SECOND = "http://127.0.0.1:8089/episode2.wav";

    private AppHost host;
    private PodcastHost server;
    private Podcast38337 list;
    private AudioService player;
    private AudioCacheService cache;

    /**
     * The AppHost is built before the list opens, so the list binds to the same service instances
     * that player and cache read from.
     */
    @Before
    public void openList() throws Exception {
        server = new PodcastHost();
        host = new AppHost().mediaLasts(60000).bindServices();
        list = host.open(Podcast38337.class).get();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The click only records an Intent with the list's shadow. The assertion checks that the row
     * targets Podcast38337_Episode; that Intent then builds and sets up the screen, and the host
     * runs for up to five seconds.
     */
    private Podcast38337_Episode openEpisode(int position) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast38337_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast38337_Episode episode = Robolectric.buildActivity(Podcast38337_Episode.class, intent).setup().get();
        host.run(5000);
        return episode;
    }

    /**
     * Same replay as in the cache tests: position becomes the item id and the group is set apart,
     * with a run of up to ten seconds after it.
     */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        host.run(10000);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * clickMenuItem dispatches an options item on the given screen; the run afterwards lets any
     * service it started be delivered.
     */
    private void click(android.app.Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run(10000);
    }

    @Test
    public void tappingAnEpisodeShowsItOnTheEpisodeScreen() {
        Podcast38337_Episode episode = openEpisode(1);
        assertEquals("The Second Sermon", text(episode, R.id.title_text));
        // Row 1 is expected to be the second of two feed items.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("A short second episode.", text(episode, R.id.description_text));
        assertEquals("0:02", text(episode, R.id.time_total));
        assertEquals("Podcast", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void anEpisodeWithoutADescriptionShowsNoDescriptionAlsoAfterAReload() throws Exception {
        // The served feed is rewritten without the second episode's description element, so the
        // first keeps its text and the second must fall back to "No description".
        server.files.put("/feed.xml", new String(Files.readAllBytes(Paths.get("stubs/podcast/feed.xml")), StandardCharsets.UTF_8)
                .replace("<description>A short second episode.</description>", "").getBytes(StandardCharsets.UTF_8));
        click(list, R.id.refresh);
        assertEquals("A short first episode.", text(openEpisode(0), R.id.description_text));
        assertEquals("No description", text(openEpisode(1), R.id.description_text));

        // A new list screen is opened and both episodes checked again, so the missing description
        // holds beyond the refresh that caused it.
        list = host.open(Podcast38337.class).get();
        assertEquals("A short first episode.", text(openEpisode(0), R.id.description_text));
        assertEquals("No description", text(openEpisode(1), R.id.description_text));
    }

    @Test
    public void upReturnsToTheEpisodeList() {
        Podcast38337_Episode episode = openEpisode(0);
        // Home as up must both start the list screen and finish the episode screen.
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast38337.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void theListsContextMenuStreamsPausesRewindsAndStops() {
        // Groups 14, 16, 18 and 17 are replayed on row 0 in turn, with the service's state checked
        // after each run.
        choose(14, 0);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(FIRST, player.getCurrentItem().uri);
        choose(16, 0);
        assertTrue(player.isPaused());
        // Seeking to 5 s first makes the later position of 0 show that group 18 moved the player,
        // not that it was still at the start.
        player.seekTo(5000);
        choose(18, 0);
        assertEquals(0, player.getPosition());
        choose(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void theListsRepeatControlCyclesOneAllAndOff() {
        // Only the id is set on this bare View, so the test relies on the list's onClick telling
        // controls apart by id; three clicks step through one track, all tracks and off.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        list.onClick(repeat);
        assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        list.onClick(repeat);
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        list.onClick(repeat);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListStoppedBeforeItsServicesConnectUnbindsThem() {
        // No host.run comes between start and stop; stopping this early must still record two
        // unbound connections, one for each service bindServices set up.
        ActivityController<Podcast38337> early = Robolectric.buildActivity(Podcast38337.class).create().start();
        early.stop();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesntHoldLoadsItFirst() throws Exception {
        // The playlist is taken before a new AppHost is built. Its new AudioService gets the
        // pending intent's command through run without holding this playlist, so it must end up
        // playing from a different playlist object.
        Playlist playlist = Podcast38337_PlaylistManager.getCurrentPlaylist();
        host = new AppHost().mediaLasts(60000).bindServices();
        AudioService renewed = host.service(AudioService.class);
        Podcast38337.getPlayPendingIntent(list, playlist, 1, "The Second Sermon", IdGenerator.next()).send();
        host.run(10000);
        assertTrue(renewed.isPlaying());
        assertEquals("The Second Sermon", renewed.getCurrentItem().title);
        assertTrue(renewed.getPlaylist() != playlist);
    }

    @Test
    public void goToCurrentTrackShowsWhatTheServicePlays() {
        // Row 0 is streamed before row 1's screen is opened, so the screen shows another episode
        // until goto_current_track switches it to the one the service plays.
        choose(14, 0);
        Podcast38337_Episode episode = openEpisode(1);
        click(episode, R.id.goto_current_track);
        assertEquals("The First Sermon", text(episode, R.id.title_text));
    }

    @Test
    public void playStreamsFromTheSavedPositionAndTheBarKeepsThePosition() {
        // A stored progress of 1500 ms is where play must start; the upper bound of 1900 leaves up
        // to 400 ms for playback during the run.
        cache.setProgress(SECOND, 1500);
        Podcast38337_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        host.run(5000);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertTrue(player.getPosition() >= 1500 && player.getPosition() < 1900);

        episode.findViewById(R.id.pause).performClick();
        host.run(3000);
        assertTrue(player.isPaused());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag by hand; the seek must reach the player and also be
        // stored as the episode's progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.run(3000);
        assertEquals(1000, player.getPosition());
        assertEquals(1000, cache.getProgress(SECOND));

        click(episode, R.id.rewind);
        assertEquals(0, player.getPosition());
        click(episode, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheFile() {
        // commit writes synchronously, so the mode is set before the episode screen opens and play
        // is pressed.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString(PodcastPreferences.PREFS_DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
        Podcast38337_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        host.run(10000);
        assertTrue(cache.isSaved(FIRST));
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(FIRST, player.getCurrentItem().uri);
    }

    @Test
    public void theEpisodeMenuDownloadsAndDeletes() {
        Podcast38337_Episode episode = openEpisode(0);
        click(episode, R.id.download);
        assertTrue(cache.isSaved(FIRST));
        String path = cache.getFilePath(FIRST);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        // invalidateOptionsMenu and a short run rebuild the menu, so its item visibility follows
        // the finished download.
        episode.invalidateOptionsMenu();
        host.run(1000);
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        click(episode, R.id.delete);
        assertFalse(new File(path).exists());
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePreferencesSetTheDefaultPlayMode() {
        // The preferences screen is started from the list's menu and, like the episode screen,
        // built by hand from the recorded Intent.
        click(list, R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals(preferences.getString(R.string.options_menu_preferences),
                ((Toolbar) preferences.findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferences.PREFS_DEFAULT_PLAY_MODE);
        // The summary follows the value: "Stream" by default, then the DOWNLOAD entry's label
        // after setValue; getDefaultPlayMode must read the same value back.
        assertEquals("Stream", mode.getSummary().toString());

        mode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void toolbarsShowTheirTitlesAndTheControlsTakeTheToolbarColours() {
        // Opened on the same host as the list; both screens' time labels are expected in white.
        Audio443197 audio = host.open(Audio443197.class).get();
        assertEquals("Audio", ((Toolbar) audio.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Podcast", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Color.WHITE, ((TextView) audio.findViewById(R.id.time_current)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) openEpisode(0).findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void shareFromTheListAndTheEpisodeSendsTheTrack() {
        // Group 4 on row 1 shares from the context menu, and that text carries the episode's date
        // in parentheses; the toolbar share of the playing track further down carries none.
        choose(4, 1);
        assertEquals("Listening to The Second Sermon (Dec 14, 2026) " + SECOND,
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Podcast38337_Episode episode = openEpisode(1);
        shadowOf(list).getNextStartedActivity();
        click(episode, R.id.share);
        Intent shared = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(SECOND));
        // Streaming row 0 first gives the list's share action a current track to send.
        choose(14, 0);
        click(list, R.id.share);
        assertEquals("Listening to The First Sermon " + FIRST,
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDateThatDoesntParseIsShownAsItIsAndAnEmptyFeedListsNothing() {
        // DateParser.parse returns null for text it can't read and epoch milliseconds for an RFC
        // 822 style date.
        assertNull(DateParser.parse("last Sunday"));
        assertEquals(1765101600000L, DateParser.parse("Sun, 07 Dec 2025 10:00:00 +0000").getTime());
        // A one-item feed whose pubDate doesn't parse must show the raw text on the episode
        // screen.
        server.files.put("/feed.xml", ("<rss version=\"2.0\"><channel><item><title>Odd</title><pubDate>last Sunday</pubDate>"
                + "<enclosure url=\"" + FIRST + "\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        click(list, R.id.refresh);
        assertEquals("last Sunday", text(openEpisode(0), R.id.date_text));

        // An empty channel must leave the adapter with no items after a refresh.
        server.files.put("/feed.xml", "<rss version=\"2.0\"><channel/></rss>".getBytes(StandardCharsets.UTF_8));
        click(list, R.id.refresh);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
