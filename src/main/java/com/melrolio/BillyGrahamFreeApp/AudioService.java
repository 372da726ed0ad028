/*
 * Receives commands on the main thread through onStartCommand. onPlay either waits for a playlist
 * to be loaded or calls play, which builds a new MediaPlayer and prepares it asynchronously;
 * onPrepared then starts it. onCompletion advances the playlist or stops. Each state change is
 * mirrored into the playlist's playbackState and broadcast, and while the state is Playing a
 * ticker broadcasts the position every second. Playlist managers reach the running service through
 * the static instance, and their hooks are posted to the main-thread handler.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist it holds with a MediaPlayer: an asset from the
 * playlist's folder, a file the audio cache downloaded, or the remote URL streamed. It takes the
 * actions PLAY, PAUSE, STOP, PREVIOUS and NEXT, is bound for its state, and tells the screens what
 * it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped also follows an error or a
     * failed start.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The action, broadcast and extra names are built on the application id, so other apps'
     * intents of the same short names do not match.
     */
    private static final String ACTION = BuildConfig.APPLICATION_ID + ".audio.action.";
    private static final String BROADCAST = BuildConfig.APPLICATION_ID + ".broadcast.";
    private static final String EXTRA = BuildConfig.APPLICATION_ID + ".extra.";
    static final String PLAY_ACTION = ACTION + "PLAY";
    static final String PAUSE_ACTION = ACTION + "PAUSE";
    static final String STOP_ACTION = ACTION + "STOP";
    static final String PREVIOUS_ACTION = ACTION + "PREVIOUS";
    static final String NEXT_ACTION = ACTION + "NEXT";
    /** The cache file whose downloads are played from disk. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /**
     * Copied from the PLAYER_TYPE extra of a bind or PLAY, and returned in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    /**
     * Index of the track last started, or -1 before any play or after an idle playlist is dropped.
     */
    public volatile int trackIndex = -1;

    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition, getDuration and seekTo
     * check it before touching the player.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    /**
     * When false, a prepared track waits Paused; a later PLAY for the same index resumes it
     * through onPlay's fast path.
     */
    private boolean autoStart = true;
    private String title = "";
    /**
     * Stored by play and applied in onPrepared, because a player cannot seek before it is
     * prepared.
     */
    private int seekOnPrepare;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used only when no playlist is held; otherwise the playlist's own repeatMode counts.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A PLAY for a playlist this service doesn't hold waits here until the list is loaded. */
    private String awaitedPlaylistId;
    /**
     * awaitedIndex and awaitedSeek hold the PLAY's index and seek until playlistLoaded consumes
     * them.
     */
    private int awaitedIndex;
    private int awaitedSeek;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops re-posting itself as soon as the state is anything but Playing.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by a playlist manager on its worker thread once it has read a playlist: a PLAY that
     * waits for this list then plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so a service destroyed meanwhile is still handled consistently in
        // this call.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting to the main-thread handler keeps playlist and player changes on one thread
            // with the commands and callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager before it replaces a playlist with its new expansion. An idle
     * service lets go of the old list, so nothing plays from entries that may be gone; the screen
     * hands the new list over.
     */
    static void onPlaylistReplaced(final Playlist old) {
        final AudioService service = instance;
        if (service != null && old != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Acts only when the service still holds that same list object and is Stopped;
                    // a playing or paused service keeps the old list.
                    if (service.playlist == old && service.state == PlaybackState.Stopped) {
                        service.playlist = null;
                        service.trackIndex = -1;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper runs the ticker and the hooks; the hooks need this handler before the
        // instance is published.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set last, so a hook never sees an instance without a handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Removes a pending tick, so no position is broadcast from a destroyed service.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // Clears the reference only if a newer instance has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        // Each bind returns a new binder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            onPlay(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (PREVIOUS_ACTION.equals(action)) {
            // The playlist decides whether there is a previous track; play then starts the index
            // it reports as current, at 0.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // After the process is killed, the system does not recreate the service to replay a
        // command.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        // A PLAY without a TRACK_INDEX (or with a negative one) plays the playlist's current
        // index, or 0 when there is none.
        int fallback = playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index < 0) {
            index = fallback;
        }
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list has to be loaded first, for example after a download in a new process.
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            awaitedSeek = seek;
            String awaitedTitle = intent.getStringExtra(EXTRA + "TITLE");
            if (awaitedTitle != null) {
                setTitle(awaitedTitle);
            }
            // Asks whoever sent the PLAY to load the playlist; the play continues only when
            // onPlaylistLoaded reports a list with the awaited id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.getMessage());
                }
            }
            return;
        }
        // Resumes the paused, prepared player instead of rebuilding it. A SEEK_TO extra is applied
        // only when present, so a resume without it continues where it paused.
        if (index == trackIndex && state == PlaybackState.Paused && prepared && player != null) {
            if (intent.hasExtra(EXTRA + "SEEK_TO")) {
                player.seekTo(seek);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        play(index, seek);
    }

    private void playlistLoaded(Playlist loaded) {
        // A loaded list with any other id is ignored, and the wait stays pending.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(loaded.id)) {
            awaitedPlaylistId = null;
            playlist = loaded;
            play(awaitedIndex, awaitedSeek);
        }
    }

    /**
     * Starts the track at index of the playlist, at seekMillis.
     */
    private void play(int index, int seekMillis) {
        Playlist list = playlist;
        // An invalid index or a missing list reports an error and leaves the current player
        // untouched.
        if (list == null || !list.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The previous player is released first, and prepared goes false, so nothing reads a
        // player that is being replaced.
        releasePlayer();
        list.setCurrentIndex(index);
        trackIndex = index;
        currentItem = list.getItem(index);
        seekOnPrepare = seekMillis;
        setTitle(currentItem.title);
        // Title and TRACK_CHANGED go out before preparing, so the screens show the new track while
        // it loads.
        broadcastTrackChanged();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cached = cachedFile(currentItem);
            streaming = false;
            // Order matters: an asset always plays from the APK, then a downloaded copy, then the
            // uri itself. Example: folder "sermons" and uri "a.mp3" open the asset
            // "sermons/a.mp3".
            if (currentItem.isAsset()) {
                String folder = list.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                // A FILE item played by path is not streaming; only non-local uris set the flag.
                streaming = !currentItem.isLocal();
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so the later onPrepared always follows
            // it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy of the item, when the audio cache has one on disk. */
    private static String cachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // A copy is used only for a REMOTE item marked saved whose file still exists. A saved
        // entry whose file was deleted returns null, so the track streams.
        if (cache != null && item.isDownloadable() && cache.isSaved(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A seek of 0 is skipped, so the track starts from its beginning.
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        if (autoStart) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        // When advance returns false, the service stops and releases the player.
        if (list != null && list.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(list.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion, and the playlist does not advance.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void pause() {
        // A pause during Preparing or Paused does nothing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Cleared before the release, so position and seek calls stop using the player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Keeps the held playlist's playbackState equal to the service's state.
            list.playbackState = newState;
        }
        // Removes any pending tick before posting, so at most one ticker runs; each Playing state
        // restarts it with an immediate broadcast.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The item travels as a Parcelable, so receivers get a copy of it.
        if (currentItem != null) {
            intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setTitle(String text) {
        // A null title becomes "", so getTitle never returns null.
        title = text != null ? text : "";
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", title);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", millis);
        // Carries the track's uri, so receivers can tell which track the position belongs to.
        intent.putExtra(EXTRA + "FILE", currentItem != null ? currentItem.uri : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries CATEGORY_DEFAULT, as do those of the cache services.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist the next PLAY resolves its TRACK_INDEX against; it takes the service's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Does not touch trackIndex or the player; the next PLAY, PREVIOUS or NEXT uses the new
        // list.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = state;
        }
    }

    /**
     * The track being played, or the empty item.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;
        return item != null ? item : AudioItem.empty();
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTrack() {
        // A Preparing or Paused track counts; only Stopped does not.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing from the network rather than from a file. */
    public boolean isStreaming() {
        // The flag stays set after a stop, so the state is checked as well.
        return streaming && state != PlaybackState.Stopped;
    }

    /** Milliseconds, or -1 with no prepared track. */
    public int getPosition() {
        MediaPlayer mediaPlayer = player;
        // A player that is still preparing also gives -1.
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        MediaPlayer mediaPlayer = player;
        return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared && player != null) {
            // Broadcasts the new position at once, so screens need not wait for the next tick.
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // setPlaylist does not copy the service's repeatMode into a new list, so after a list is
        // set, that list's own mode is returned.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a prepared track starts playing at once. */
    public void setAutoStart(boolean start) {
        // Takes effect at the next onPrepared; a player already playing is not affected.
        autoStart = start;
    }

    /**
     * These getters return the static action strings, for callers that hold the service rather
     * than the class.
     */
    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }
}
