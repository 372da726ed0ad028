/*
 * Robolectric tests of the context-menu actions on the bundled audio screen, run with the local
 * podcast server serving the live stream's status page and episodes. Each test opens the screen in
 * setup, triggers a menu item through choose(), and then checks the resulting dialog, the default
 * sound set in RingtoneManager, a toast, or the started share intent. The app's storage permission
 * is granted or left out per test, and that changes whether a sound is set or the permission is
 * requested.
 */
package com.melrolio.BillyGrahamFreeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest {
    private AppHost host;
    private PodcastHost server;
    private Audio443197 screen;

    @Before
    public void openList() throws Exception {
        server = new PodcastHost();
        // The host binds its services before the screen is opened, so the screen starts with them
        // already bound.
        host = new AppHost().mediaLasts(60000).bindServices();
        screen = host.open(Audio443197.class).get();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The item id is the row position and the group id picks the action. The screen's handler is
     * called directly, without a long press, and host.run gives the resulting work up to 5000 ms.
     */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run(5000);
    }

    /**
     * A hidden view counts as empty text, so the tests check what the user sees rather than
     * leftover text.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() {
        choose(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", text(dialog, R.id.title_text));
        assertEquals("A short welcome.", text(dialog, R.id.description_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() {
        choose(6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title carries a second part taken from the server's status page. The live-stream
        // figures appear in their own text view, while the bundled track in the test above leaves
        // that view hidden.
        assertEquals("Live radio\n\nEvening Service", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatCantBeFetchedShowsTheTrackAlone() {
        // With the status page answering 404, the dialog is expected to fall back to the plain
        // title and description and keep the figures view hidden.
        server.files.put("/7.html", null);
        choose(6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void aTrackBecomesTheNotificationSoundOncePermitted() throws IOException {
        // The permission is granted before the action, so the sound is set without any request
        // being made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 1);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = screen.getContentResolver().openInputStream(sound);
             InputStream asset = screen.getAssets().open("Audio443197/playlist_2/hymn.wav")) {
            // The default notification sound must resolve to a byte-for-byte copy of the bundled
            // hymn asset.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void withoutPermissionTheScreenAsksFirst() {
        choose(3, 1);
        // Without the grant, the screen is expected to request write access and leave the alarm
        // sound unset.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) == null);
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream, which cannot be used as a sound even with the permission
        // granted.
        choose(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Unmounting storage makes row 1, which was accepted in the test above, fail with the
        // no-storage message instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 1);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        choose(4, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The shared text names the chosen row's title, here row 1.
        assertEquals("Listening to Hymn", shared.getStringExtra(Intent.EXTRA_TEXT));

        ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        // Clicking row 2 starts it playing, and the share menu item then sends the playing track's
        // title together with its stream URL on the local server.
        host.run(3000);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Sermon http://127.0.0.1:8089/episode1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
