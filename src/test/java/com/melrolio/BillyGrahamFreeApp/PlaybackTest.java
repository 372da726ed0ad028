/*
 * Drives the Audio443197 screen against the real AudioService. It covers tapping rows, the play,
 * pause, stop, next and previous controls, shuffle and repeat, the seek bar, the blinking paused
 * time, a failing data source and a track running to its end. Each test builds an AppHost whose
 * shadowed media last 60 seconds, opens the screen and keeps the service instance. It then checks
 * the service's state and the views after AppHost.run has let the main thread settle. Time-based
 * cases move the main looper's clock with idleFor instead of waiting.
 */
package com.melrolio.BillyGrahamFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
    private AppHost host;
    private Audio443197 screen;
    private AudioService service;

    @Before
    public void openScreen() {
        host = new AppHost().mediaLasts(60000).bindServices();
        screen = host.open(Audio443197.class).get();
        service = host.service(AudioService.class);
    }

    /**
     * Clicks a laid-out row; the 3 s run lets the service start before anything is checked.
     */
    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run(3000);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run(3000);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATrackPlaysIt() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Hymn", text(R.id.track_title));
        // A maximum of 60000 matches the length mediaLasts gives every data source.
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_detail);
        assertEquals("Playing", row.getText().toString());
    }

    @Test
    public void playWithNoTrackChosenPlaysTheFirstTrackAndThenTheChosenRow() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Welcome", text(R.id.track_title));
        RecyclerView list = screen.findViewById(R.id.recycler);
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_detail);
        assertEquals("Playing", row.getText().toString());

        // After row 1 is tapped and stopped, play must start row 1 again rather than row 0.
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run(3000);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void pausePlayAndStopActOnTheService() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run(3000);
        assertTrue(service.isStopped());
        // Stopping must reset the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrderWhenShuffleIsOn() {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, service.trackIndex);
        click(R.id.prev);
        assertEquals(0, service.trackIndex);

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        // Repeat-all lets next wrap past the end of the order. The expected track is the entry
        // after track 0's place in shuffleOrder, modulo four tracks: with an order 2,0,3,1, track
        // 0 sits at 1 and next is entry 2, track 3; with track 0 last, at 3, (3+1)%4 wraps to
        // entry 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        int position = playlist.shuffleOrder.indexOf(0);
        click(R.id.next);
        assertEquals((int) playlist.shuffleOrder.get((position + 1) % 4), service.trackIndex);
    }

    @Test
    public void theRepeatButtonCyclesAndTheModeSurvivesARestart() {
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen on the same host finds the service still on all tracks, so its first click
        // cycles on to off.
        Audio443197 restarted = host.open(Audio443197.class).get();
        restarted.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(restarted.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A drag to 30000 ms must seek the service and show 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run(1000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void aPausedTracksTimeBlinks() {
        tapRow(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        boolean seenHidden = false;
        // The clock moves by RepeatingRunner.INTERVAL_MILLIS four times, with a check after each
        // step, because the label is hidden only on some ticks; once play resumes it must be
        // visible.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RepeatingRunner.INTERVAL_MILLIS));
            seenHidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(seenHidden);
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aDataSourceThatFailsShowsTheErrorAndStops() {
        // The exception is tied to one episode's data source, which tapping row 2 is expected to
        // reach; the service must stop and show the message as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8089/episode1.wav"),
                new IOException("unreachable"));
        tapRow(2);
        assertTrue(service.isStopped());
        assertEquals("unreachable", text(R.id.track_title));
    }

    @Test
    public void aTrackThatEndsAdvancesByTheRepeatMode() {
        tapRow(3);
        // 61 s passes the 60 s length mediaLasts sets, so row 3's track ends; with repeat off the
        // service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        host.run(1000);
        assertTrue(service.isStopped());

        // Two clicks set repeat to all tracks. When row 3, the last row, ends, playback must wrap
        // to track 0, keep playing and not stream.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tapRow(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
        host.run(1000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);
        assertFalse(service.isStreaming());
    }
}
