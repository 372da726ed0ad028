/*
 * Drives the download cache through the podcast list's context menu, then checks what the
 * AudioCacheService, its files, the list rows, the notification and the toasts show. Each test
 * starts a PodcastHost and builds an AppHost whose shadowed media last 60 seconds and whose binds
 * reach the real services. It then opens Podcast38337 and keeps the AppHost's own
 * AudioCacheService instance. A menu choice is replayed by handing a RoboMenuItem with a group and
 * a position to onContextItemSelected, then letting AppHost.run deliver started services and drain
 * the main thread. The server is closed after every test.
 */
package com.melrolio.BillyGrahamFreeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/**
 * Runs on an 800dp-high screen; rowDetail reads view holders, and those exist only for rows that
 * are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CacheTest {
    /**
     * The key the cache is queried with after acting on row 0.
     */
    static final String EPISODE = "http://127.0.0.1:8089/episode1.wav";

    private AppHost host;
    private PodcastHost server;
    private Podcast38337 screen;
    private AudioCacheService cache;

    /**
     * The server starts before the screen opens, and host.open runs the main thread for up to ten
     * seconds, so the list has had its chance to load before any choice is made.
     */
    @Before
    public void openList() throws Exception {
        server = new PodcastHost();
        host = new AppHost().mediaLasts(60000).bindServices();
        screen = host.open(Podcast38337.class).get();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Ten seconds is only an upper bound: AppHost.run returns once 1.5 seconds pass with no
     * main-thread work and no newly started service.
     */
    private void choose(int group, int position) {
        choose(group, position, 10000);
    }

    /**
     * RoboMenuItem's constructor takes the item id, used here as the row position, and the group
     * is set apart; onContextItemSelected picks the action from both before the host runs for at
     * most millis.
     */
    private void choose(int group, int position, long millis) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run(millis);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, which would
     * end the test in a NullPointerException here.
     */
    private String rowDetail(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_detail)).getText().toString();
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCache() throws Exception {
        choose(12, 0);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
        // The file is compared byte for byte with the stub under stubs/podcast, so changing the
        // stub changes what the cache must hold.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/podcast/episode1.wav")),
                Files.readAllBytes(Paths.get(cache.getFilePath(EPISODE))));
        assertTrue(rowDetail(0).endsWith(screen.getString(R.string.status_downloaded)));
        // Once the download has ended, the service must have left the foreground, and no playback
        // may have started.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void downloadAndPlayPlaysTheFile() {
        // Row 1 is expected to end up playing from the cached file rather than streaming.
        choose(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("The Second Sermon", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A 200 ms server pause and a run capped at 1.5 seconds keep the download unfinished, so
        // its status, notification title and a progress above zero can be checked before group 13
        // is chosen.
        server.pauseMillis = 200;
        choose(12, 0, 1500);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(EPISODE));
        Notification shown = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(screen.getString(R.string.status_downloading), shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        choose(13, 0);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EPISODE));
        // The partial file must be gone, not only the status changed.
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileWithItsToast() {
        choose(12, 0);
        String path = cache.getFilePath(EPISODE);
        choose(19, 0);
        assertFalse(new File(path).exists());
        assertFalse(cache.isSaved(EPISODE));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeleteThatFailsIsReported() throws Exception {
        choose(12, 0);
        File path = new File(cache.getFilePath(EPISODE));
        // Replacing the file with a non-empty directory at the same path makes File.delete fail,
        // since a directory with entries can't be deleted; the cache must then still count the
        // episode as saved and name the path in the toast.
        path.delete();
        new File(path, "inside").mkdirs();
        choose(19, 0);
        assertTrue(cache.isSaved(EPISODE));
        assertEquals(screen.getString(R.string.unable_to_delete_file, path.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineADownloadStaysKnownAndCanBeDeletedAndNoDownloadStarts() {
        // A list opened through its own controller can later be stopped and started after the
        // network is gone.
        ActivityController<Podcast38337> list = host.open(Podcast38337.class);
        screen = list.get();
        choose(12, 0);
        String path = cache.getFilePath(EPISODE);
        // A null active network means no connection; stopping and starting the list runs its
        // lifecycle again while offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        list.stop().start();
        host.run(5000);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
        assertTrue(cache.isSaved(EPISODE));
        assertTrue(rowDetail(0).endsWith(screen.getString(R.string.status_downloaded)));

        // Offline, group 12 on a saved row and on an unsaved one must still leave the service out
        // of the foreground.
        choose(12, 0);
        choose(12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
        choose(19, 0);
        assertFalse(new File(path).exists());
        assertFalse(cache.isSaved(EPISODE));
    }

    @Test
    public void aStatusChangedWhileTheCacheIsSavingIsSavedAgain() throws Exception {
        choose(12, 0);
        // The status changes once before the save request and again 5 ms after it, so the second
        // change may land while that save is in progress; a later requestSave must then start
        // AudioCacheSaver again.
        cache.setStatus(EPISODE, CacheItem.CacheStatus.PAUSED);
        AudioCacheService.requestSave(screen, cache);
        Thread.sleep(5);
        cache.setStatus(EPISODE, CacheItem.CacheStatus.STOPPED);
        host.run(5000);
        AudioCacheService.requestSave(screen, cache);
        // host.run has already taken the first save's intent off the started-service queue, so
        // this one comes from the second requestSave; null means none was started.
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save == null ? null : save.getComponent().getClassName());
    }

    @Test
    public void aRefusedTypeOrAServerErrorEndsInError() {
        // The first episode is given a refused content type; the download must end in ERROR and
        // the toast must name the type.
        server.types.put("/episode1.wav", "text/html");
        choose(12, 0);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(EPISODE));
        assertEquals("Refused content type text/html", ShadowToast.getTextOfLatestToast());

        // A null entry for the second episode's path must end that download in ERROR too.
        server.files.put("/episode2.wav", null);
        choose(12, 1);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus("http://127.0.0.1:8089/episode2.wav"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadIsStillKnownWhenTheServiceAndScreensStartAnew() {
        choose(12, 0);
        // The save runs before a new AppHost is built; that AppHost clears AudioCacheService's
        // static caches field and creates new service instances, so the checks below test what
        // outlasts both.
        AudioCacheService.requestSave(screen, cache);
        host.run(5000);

        host = new AppHost().bindServices();
        screen = host.open(Podcast38337.class).get();
        AudioCacheService renewed = host.service(AudioCacheService.class);
        assertTrue(renewed != cache);
        assertTrue(renewed.isSaved(EPISODE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, renewed.getStatus(EPISODE));
        assertTrue(rowDetail(0).endsWith(screen.getString(R.string.status_downloaded)));
    }
}
