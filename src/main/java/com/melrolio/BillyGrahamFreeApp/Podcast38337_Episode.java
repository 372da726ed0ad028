/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching from a
 * detail screen. The lifecycle works in pairs: onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop saves the cache, unbinds both services
 * and unregisters the receivers, so the service references and receivers exist only between those
 * two calls. loadTrack fills the header, counter, date and description for the selected playlist
 * index. updateSeekBar, refreshPlaybackState, the receivers and the polling runnables keep the
 * play/pause buttons, seek bar, status text and download menu entries matched to what the services
 * report. Each action on the episode finds its item through trackIndex, and each event is matched
 * to the screen by comparing its uri with getCurrentFileUri.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity for one episode. The playlist comes from Podcast38337_PlaylistManager or is
 * adopted from the bound audio service. The index comes from saved state, the launching intent's
 * TRACK_INDEX extra, a TRACK_CHANGED broadcast or the go-to-current menu entry.
 */
public class Podcast38337_Episode extends AndromoActivity {

    /**
     * Ids of the long-press menu entries added through addMenuItemIfMissing and matched in
     * onContextItemSelected. Any id that is not one of these goes to the superclass in that
     * method's default branch.
     */
    private static final int PLAY_MENU_ID = 11;
    private static final int DOWNLOAD_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int STREAM_MENU_ID = 14;
    private static final int PLAY_LAST_SETTING_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int REWIND_MENU_ID = 18;
    private static final int DELETE_MENU_ID = 19;

    /**
     * Static, so it applies to every instance. When false, onPrepareOptionsMenu hides the
     * download, cancel and delete entries, and the context menu leaves out its two download
     * entries. updateDownloadMenuItems does not read it.
     */
    private static boolean downloadEnabled = true;

    /**
     * Position of this screen's parent activity within the activity_000_classes array. It is found
     * once in onCreate, stays -1 when no entry matches, and is passed to AppNameProvider.getName
     * in loadTrack.
     */
    int parentClassIndex = -1;

    private Playlist playlist;

    /**
     * Index into playlist of the episode on screen; -1 means nothing is loaded yet. It is restored
     * from the saved "Track" value in onCreate, or set by loadTrack only after the item lookup for
     * the new index succeeds.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share entry. When true, the share entry is
     * pinned to the action bar with its own icon.
     */
    private boolean showShareItem = true;

    /**
     * Mode used by the play button and the plain Play context entry. It is read again from
     * PodcastPreferences on every onStart. In playEpisode, STREAM plays an unsaved item straight
     * away, and any other mode downloads it first with autoplay.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept as single instances so updatePlayPauseButtons can switch the buttons container between
     * the play and pause actions by reassigning one of these.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Local broadcast hub created in onCreate. All three receivers are registered on it in onStart
     * and removed from it in onStop, so onCreate must run before either.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Used only to restore the status text 4500 ms after a DELETED broadcast for the shown file.
     */
    private final Handler handler = new Handler();

    /**
     * Views looked up lazily by their helper methods and cached here. onStop clears statusText and
     * seekBar so that both are looked up again after a restart, and so that positionUpdater stops
     * reposting itself.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Options menu entries kept from onCreateOptionsMenu so their visibility can be changed
     * outside onPrepareOptionsMenu. They stay null until the menu is first created, which is why
     * every update checks them for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Bound playback service, null whenever it is not connected. audioServiceConnected becomes
     * true only once the binder yields a service. serviceBindRequested stops onStart from asking
     * for a second bind while one is already pending.
     */
    private AudioService audioService;
    private boolean audioServiceConnected;
    private boolean serviceBindRequested;
    /**
     * Color applied to the play and pause icons and to the time, status, track and date texts.
     * applyTintColor replaces this default when it receives a color other than opaque white, or
     * when the toolbar theme supplies a contrast color.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Bound cache service that tracks download status and the saved playback position for each
     * uri. When it is null, download and delete actions send intents to the service instead, and
     * cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;

    /**
     * Playback position in milliseconds. Its max is set from the item's durationSeconds in
     * loadTrack, or from the service's duration in updateSeekBar.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Each receiver field is non-null only while that receiver is registered. This lets onStart
     * skip registering it again and lets onStop unregister it exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last toolbar background applied to the controls bar and the header. It is not updated when
     * the swatch reports opaque white.
     */
    private int toolbarColor;

    // Toggled on every blink of the current time text
    private boolean timeTextVisible;

    // Decides whether the parent activity can be navigated to
    private static AndromoActivity.ParentNavigator navHelper = new AndromoActivity.ParentNavigator();

    // -- ActionBar

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // -- Andromo AndromoActivity

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, relative to the app package. onCreate
        // searches the same array to set parentClassIndex.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static ParentNavigator, using the "material" key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the ids looked up in onCreate and
        // applyTintColor. Each lookup tolerates a missing view.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the toolbar's background and text colors. Opaque white 0xffffffff is treated as no
     * color: the background is then left unchanged, and applyTintColor falls back to the theme's
     * contrast color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // Apply the toolbar color to the playback controls and the episode header
        if (background != 0xffffffff) {
            toolbarColor = background;
            // The controls bar and the header are both cast to LinearLayout, so a view of another
            // type under either id would fail the cast. A view that is missing is skipped.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even when the background was white, so the icons and texts are retinted on every
        // swatch.
        applyTintColor(text);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38337_activity_title);
    }

    /**
     * Resolves the tint and applies it to two icons with SRC_IN, which keeps each icon's shape and
     * replaces its colors, and to five text views. Opaque white means no color was chosen. In that
     * case the theme's contrast color is used if toolbar_theme resolves; otherwise the previous
     * tintColor is kept. For example, onCreate passes 0xffffffff, so with no toolbar theme the
     * default 0xdfffffff stays.
     */
    private void applyTintColor(int color) {
        if (color == 0xffffffff) {
            // No explicit color given; use the color of the toolbar theme, if there is one
            int themeAttr = ThemeAttributes.findThemeRes(this, R.attr.toolbar_theme);
            // A zero result is treated as the attribute being absent, and the color is left
            // unchanged.
            if (themeAttr != 0) {
                color = ThemeAttributes.contrastOf(ThemeAttributes.themeOf(this, themeAttr));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    // -- End AndromoActivity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners only. Binding the services and registering the receivers
        // wait for onStart, which also loads the track once the playlist has been fetched.
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38337_activity_title);

        // Replaces the stub with the episode_controls layout, so the play and pause buttons looked
        // up next exist only after this inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the playback controls, keeping the stub's own id on the inflated view
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Nothing was inflated
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on either button, or on the buttons container, opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // -- Determine parent activity array index
        if (parentClassIndex == -1) {
            // Searches each class-name array for the parent of this screen, prefixing
            // getPackageName() and a dot so that the entries can be relative. For example, an
            // entry "Podcast38337" becomes the package name plus ".Podcast38337" and matches at
            // its index j. The outer loop stops at the first array with a match; with a single
            // array id it runs once.
            int[] arrayIds = new int[] { R.array.activity_000_classes };
            for (int i = 0; i < arrayIds.length; i++) {
                int arrayId = arrayIds[i];
                String[] classNames = getResources().getStringArray(arrayId);
                String packageName = getPackageName() + ".";
                for (int j = 0, n = classNames.length; j < n; j++) {
                    String fullClassName = packageName + classNames[j];
                    if ("com.melrolio.BillyGrahamFreeApp.Podcast38337".equals(fullClassName)) {
                        parentClassIndex = j;
                        break;
                    }
                }
                if (parentClassIndex != -1) {
                    break;
                }
            }
        }

        // -- Check state and handle intent
        if (savedInstanceState != null) {
            // The activity is being recreated
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38337_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackNumber);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Opaque white asks applyTintColor for the theme color. onToolbarSwatchReady may later
        // retint with the toolbar's actual text color.
        applyTintColor(0xffffffff);
    }

    @Override
    public void onStart() {
        // Fetches the playlist, loads the track, reads the play mode, binds both services and
        // registers the receivers. onStop undoes the binding and the registration.
        super.onStart();
        // The manager is asked only when no playlist is held, so a playlist adopted from the audio
        // service, or set by onNewIntent, is kept across a stop and start.
        if (playlist == null) {
            playlist = Podcast38337_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, from saved state or an earlier load, takes priority over the
            // intent. An intent TRACK_INDEX of -1, or a missing one, loads nothing.
            if(trackIndex != -1){
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service
        if (!audioServiceConnected && !serviceBindRequested) {
            // The flag is set before binding so that a second onStart cannot bind again. The
            // connection callback, not this call, sets audioServiceConnected.
            serviceBindRequested = true;
            Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", Podcast38337.PLAYER_TYPE_BACKGROUND);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds; BIND_IMPORTANT raises its priority. When it is already connected, the shared
        // cache file and the podcast cache file are only reloaded.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            // audio_cache.dat is loaded first and Podcast38337_cache.dat is merged into it, the
            // same order the connection callback uses.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast38337_cache.dat");
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.BillyGrahamFreeApp.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DELETED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ERROR");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.LOADED");
            filter.addAction("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // With the audio service not yet bound, this only looks up the seek bar and returns. The
        // connection callback calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // The cache state is saved first, while audioCacheService may still be set. Then each
        // service is unbound and its flags are cleared so that the next onStart binds it again.
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these views forces a fresh lookup after a restart. positionUpdater checks
        // seekBar for null, so its repost loop ends here.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //we save the track index of the current playlist
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist managerPlaylist = Podcast38337_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }
            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNumber != -1) {
                loadTrack(trackNumber);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Download and play
        if (audioCacheService != null && playlist != null) {
            // First branch: the item can be downloaded and is not yet saved. Download, cancel and
            // stream entries are chosen from its cache status, and pause and stop entries from the
            // service state.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isSaved(getCurrentFileUri())) {
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, PLAY_MENU_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, DOWNLOAD_MENU_ID, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CANCEL_DOWNLOAD_MENU_ID, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered only when no playback or transfer is under way for this file.
                // For example, QUEUED or NONE still shows it, while DOWNLOADING, STREAMING or
                // PAUSED hides it.
                boolean showStreamMenuItem = true;
                CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentFileUri());
                if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                        cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                        cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                        cacheStatus == CacheItem.CacheStatus.PLAYING ||
                        cacheStatus == CacheItem.CacheStatus.PAUSED) {
                    showStreamMenuItem = false;
                }
                if (showStreamMenuItem) {
                    addMenuItemIfMissing(menu, STREAM_MENU_ID, R.string.audio_context_menu_stream);
                }

                // Pause and stop
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, PAUSE_MENU_ID, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, STOP_MENU_ID, R.string.audio_context_menu_stop);
                }
            } else {
                // Item is already saved or cannot be downloaded
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PLAY_LAST_SETTING_MENU_ID, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PLAY_LAST_SETTING_MENU_ID, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, PAUSE_MENU_ID, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, STOP_MENU_ID, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears whenever the seek bar is past zero, even for a track the service is
            // not playing. The handler then rewinds only if the service holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, REWIND_MENU_ID, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.isSaved(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, DELETE_MENU_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry in group 0 with order 0 unless an item with that id already exists, so each id
     * appears at most once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int resId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, resId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case PLAY_MENU_ID:
                if (playlist == null)
                    return true;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null)
                    return true;
                // Download-and-play: a new request code from IdGenerator keeps this PendingIntent
                // distinct from earlier ones. The cache service fires it once the download
                // finishes so that playback starts.
                int requestCode = IdGenerator.next();
                PendingIntent pendingIntent = Podcast38337.getPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false, true, pendingIntent);
                } else {
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", true);
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;

            case DOWNLOAD_MENU_ID:
                // Plain download, with no pending intent. The intent fallback sends AUTOPLAY
                // false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                // Cancel works only through the bound service. With no service bound, the
                // selection is consumed and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;

            case STREAM_MENU_ID:
                // STREAM forces streaming whatever the default mode is. PLAY_LAST_SETTING uses the
                // mode read from preferences in onStart.
                playEpisode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;

            case PLAY_LAST_SETTING_MENU_ID:
                playEpisode(playerType);
                getActivityTitleForAnalytics();
                break;

            case PAUSE_MENU_ID:
                // pausePlayback checks the same condition again before it acts.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;

            case STOP_MENU_ID:
                // Stop is sent to the service as a STOP intent, and only when the service holds
                // this playlist, whichever of its tracks it is on.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case REWIND_MENU_ID:
                // isPlaylistPlaying guarantees audioService is non-null. The service seeks to 0,
                // and the saved position of the playlist's current item is cleared. The seek bar
                // and time are reset only if that current track is the one shown.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case DELETE_MENU_ID:
                // Delete downloaded file
                if (audioCacheService != null) {
                    // Deletes through the bound service when there is one, otherwise by a DELETE
                    // intent carrying the uri.
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps the entries whose visibility changes with cache and playback
        // state. The three-argument call passes the inflater and menu to the superclass's own
        // overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Show always
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes visibility each time the menu is shown. Go-to-current appears only when the
        // service holds this playlist and the playlist's current index is set and differs from the
        // shown one. For example, a current index of 4 with index 2 on screen makes it visible.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download shows for a downloadable, unsaved item whose status allows a new download;
        // cancel shows while it is QUEUED or DOWNLOADING; delete shows for a downloadable item
        // that is saved. All three are hidden when downloads are off or the cache service or
        // playlist is missing.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUri();
            boolean visibleDownloadItem = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isSaved(fromUri)) {
                visibleDownloadItem = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(visibleDownloadItem && isDownloadable(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visibleDownloadItem && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isSaved(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text is "title (author, artist, date) " followed by the item uri, built
                // from whichever fields are present and wrapped in the listening_to string. For
                // example, title T, no author, artist A and a parseable date D give "T (A, D) "
                // plus the uri. With no playlist, the activity title is shared instead.
                String message = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String item_title = shareItem.title;
                        String item_author = shareItem.author;
                        String item_artist = shareItem.artist;
                        String item_pub_date = shareItem.pubDate;

                        boolean has_author = item_author != null && item_author.length() > 0;
                        boolean has_artist = item_artist != null && item_artist.length() > 0;
                        boolean has_pub_date = item_pub_date != null && item_pub_date.length() > 0;

                        if (has_author || has_artist || has_pub_date) {
                            String text = item_title + " (";
                            Date theDate;
                            if (has_author) {
                                text = text + item_author;
                                if (has_artist) {
                                    text = text + ", " + item_artist;
                                }
                                if (has_pub_date) {
                                    // A date that cannot be parsed is dropped, leaving the
                                    // parentheses with only the author and artist.
                                    theDate = DateParser.parse(item_pub_date);
                                    if (theDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, theDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (has_artist) {
                                text = text + item_artist;
                                if (has_pub_date) {
                                    theDate = DateParser.parse(item_pub_date);
                                    if (theDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, theDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (has_pub_date) {
                                // When the date is the only field and it cannot be parsed, the
                                // text becomes the title followed by empty parentheses.
                                Date d = DateParser.parse(item_pub_date);
                                if (d != null) {
                                    text = text + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            item_title = text + ")";
                        }
                        item_title = item_title + " ";

                        message = item_title + shareItem.uri;
                    }
                    title = message;
                }

                // No chooser is forced; the system resolves any app that handles ACTION_SEND with
                // text/plain.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.download:
                // Same steps as the DOWNLOAD context entry: a direct service call when bound,
                // otherwise an intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    // Have service download file
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                // Delete downloaded file
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Have service delete file
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.stop:
                // Same rule as the STOP context entry: the intent is sent only when the service
                // holds this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same steps as the REWIND context entry.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                String error = null;
                // Jumps to the playlist's current index. A missing playlist, or a current index of
                // -1, shows a toast with the reason instead.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    error = getString(R.string.no_current_track);
                } else {
                    error = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only for DOWNLOADING, so a queued file counts as not downloading, unlike in
     * isQueuedOrDownloading. Both return false when no cache service is bound.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A new download is allowed unless the file is queued, downloading, downloaded or playing. Any
     * other status, such as NONE, CANCELLED or ERROR, allows it. With no cache service bound,
     * nothing is downloadable.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isCurrentFile(String fromUri) {
        // Null and empty uris never match, so an event without a uri cannot match a screen that
        // has no item, for which getCurrentFileUri returns "".
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    private boolean isPlayingThisTrack() {
        // True when the service holds the same playlist and its trackIndex equals the shown index,
        // whether it is playing, paused or stopped.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    private boolean isPlaylistPlaying() {
        // Like isPlayingThisTrack, but ignores which track the service is on.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isPlaylistAtTrack() {
        // Compares the playlist's own current index with the shown one; the service is not
        // consulted.
        return (playlist != null &&
                playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Chooses how to play the shown item. Local or remote items, and files already saved, go
     * straight to the service with PLAY. An unsaved item streams in STREAM mode, and in any other
     * mode it is downloaded with autoplay. Each PLAY intent carries the seek bar position in
     * milliseconds, so playback starts where the bar is, and that position is also stored in the
     * cache.
     */
    private void playEpisode(PlayerType playerType) {
        if(playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service receives this playlist before any PLAY intent is sent, and autostart is
        // switched on, so the TRACK_INDEX extra is read against this playlist.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = Podcast38337.PLAYER_TYPE_BACKGROUND;
            audioService.setAutoStart(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null){
            return;
        }

        if (item.isLocal() || item.isRemote()) {
            // If it's already local or remote, there's no reason to download it
            Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", Podcast38337.PLAYER_TYPE_BACKGROUND);
            int seekTo = getSeekPosition();
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAndBindAudioService(intent);
            return;
        }

        // Pending items, and items that cannot be downloaded, are not played at all.
        if (item.isPending())
            return;

        if (!item.isDownloadable())
            return;

        // From here on, the cache service is needed to tell whether the file is saved, so without
        // it only a toast is shown.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isSaved(item.uri)) {
            Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", Podcast38337.PLAYER_TYPE_BACKGROUND);
            int seekTo = getSeekPosition();
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(item.uri, seekTo);
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            // The status reads STREAMING instead of PLAYING when the service is already streaming
            // this same file.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                    audioService.isPlaying() && audioService.isStreaming())
                status = CacheItem.CacheStatus.STREAMING;
            showCacheStatus(status);
            startAndBindAudioService(intent);
        } else {
            if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", Podcast38337.PLAYER_TYPE_BACKGROUND);
                int seekTo = getSeekPosition();
                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                // The reverse case: STREAM mode shows PLAYING when the service is already playing
                // this file without streaming.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                        audioService.isPlaying() && !audioService.isStreaming())
                    status = CacheItem.CacheStatus.PLAYING;
                showCacheStatus(status);
                startAndBindAudioService(intent);
            } else {
                // Download-then-play runs only when the status allows a new download, the uri is
                // non-empty and storage is available. The position is stored before the download
                // starts. A false result from downloadFile shows a toast, and nothing else reports
                // failure here.
                if (isDownloadable(item.uri)) {
                    String fromUri = item.uri;
                    if (fromUri != null && fromUri.length() > 0) {
                        if (NetworkUtils.isStorageAvailable()) {
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            boolean result = audioCacheService.downloadFile(fromUri, false, true, Podcast38337.getPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next()));
                            if (!result) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes index the shown episode and refreshes everything derived from it: title, counter,
     * date, description, cache status, saved position, duration and menu entries, ending with the
     * service's playback state. An index with no item leaves trackIndex and the screen unchanged.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String date = "";
        // The date is shown relative to now with minute granularity and abbreviated units and
        // months. A pubDate that cannot be parsed is shown as written.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date theDate = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (theDate != null) {
                date = DateUtils.getRelativeTimeSpanString(theDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.pubDate;
            }
        }

        TextView rollupText = (TextView) findViewById(R.id.title_text);
        if (rollupText != null) {
            rollupText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to
            // x_of_y.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(text);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string; an empty one is shown as it is.
            if (description == null)
                description = getString(R.string.no_description);
            descriptionText.setText(description);
        }

        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // No artist is shown for podcast episodes
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The status text comes from the cache. The download bar is hidden unless this file is
        // downloading, so a bar left over from another episode disappears.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Only a saved position above 0 moves the bar and time; otherwise their previous values
        // remain.
        restoreCachedProgress(item.uri);

        // Seconds become the seek bar max in milliseconds; for example, 1800 s gives 1,800,000. An
        // item without a duration keeps the earlier max and total text.
        if (item.durationSeconds > 0) {
            String text = DisplayFormat.formatDuration(item.durationSeconds);
            setTotalTimeText(text);
            if (getSeekBar() != null) {
                int durationMS = item.durationSeconds * 1000;
                seekBar.setMax(durationMS);
            }
        }

        updateGotoCurrentItem();
        updateDownloadMenuItems();
        // Brings the buttons and status text in line with the bound service, if there is one.
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppNameProvider.getName(this, parentClassIndex)).append(")");
    }

    /**
     * Looks the bar up lazily, because it may be needed before any progress broadcast has found
     * it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Position for the next PLAY intent or download; 0 when the seek bar is missing.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Shows the stored position for the uri on the bar and as formatted time. Does nothing when no
     * cache service is bound or when nothing above 0 is stored.
     */
    private void restoreCachedProgress(String fromUri) {
        if (audioCacheService != null) {
            int ms = audioCacheService.getProgress(fromUri);
            if (ms > 0 && getSeekBar() != null) {
                seekBar.setProgress(ms);
                String text = DisplayFormat.formatTime(ms);
                setCurrentTimeText(text);
            }
        }
    }

    /**
     * Starts the service with the PLAY intent, so it keeps running after unbinding, and binds with
     * the same intent if not yet connected. When already connected, the seek bar is refreshed now;
     * otherwise the connection callback refreshes it.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Acts only when the service is on this exact track. The cache status is marked PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Follows the same rules as onPrepareOptionsMenu, except that cancel shows only while
     * DOWNLOADING and downloadEnabled is not consulted. The menu is invalidated only when a
     * visibility actually changed, so repeated progress broadcasts do not rebuild it each time.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && (playlist != null)) {
            String fromUri = getCurrentFileUri();
            boolean visible = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isSaved(fromUri)) {
                visible = true;
            }
            if (downloadItem != null) {
                boolean downloadVisible = (visible && isDownloadable(fromUri));
                if (downloadItem.isVisible() != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = (visible && isDownloading(fromUri));
                if (cancelDownloadItem.isVisible() != cancelDownloadVisible) {
                    cancelDownloadItem.setVisible(cancelDownloadVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteItemVisible = (item != null && item.isDownloadable() && audioCacheService.isSaved(getCurrentFileUri()));
                if (deleteItem.isVisible() != deleteItemVisible) {
                    deleteItem.setVisible(deleteItemVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows go-to-current when the service holds this playlist with a track shown and the
     * playlist's current index differs from that track. The menu is invalidated only on a change.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !isPlaylistAtTrack());
            if (visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing when no cache service is bound, leaving the previous status text.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            showCacheStatus(status);
        }
    }

    /**
     * Updates the controls from the audio service's playback state.
     */
    private void refreshPlaybackState() {
        if (audioService == null)
            return;

        // The buttons follow isPlaying alone here, while updateSeekBar also requires the service
        // to be on this track.
        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        // Same state handling as the STATE_CHANGED branch of AudioServiceReceiver. Playing
        // restarts position updates, Paused blinks the time, Stopped resets the bar to 0, and
        // Preparing shows buffering for a downloadable item that is not fully cached.
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() &&
                        (audioCacheService == null || !audioCacheService.isSaved(item.uri))) {
                    // If audio item is downloadable and it hasn't been completely cached,
                    // show buffering status when preparing to play
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Prefers the cache's status for the uri and falls back to defStatus when that status is NONE
     * or no cache service is bound. For example, a saved file that is playing shows DOWNLOADED
     * rather than PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus defStatus) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE)
            return defStatus;
        return status;
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Looks up the seek bar again on every call. It then shows either the cached position, when
     * the service is not prepared or is on another track, or the service's live position and
     * duration, starting the one-second positionUpdater loop while playing. Finally it installs
     * the drag listener and syncs the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
        if (!audioService.isPrepared() || !samePlaylist) {
            // Service is either not playing this track or not prepared for playback.
            AudioItem item;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            // So use cached data, if available, for initial status and progress display
            if (audioCacheService != null && item != null) {
                // A stored position of 0 or below resets the bar and shows "0:00".
                int seekPosition = audioCacheService.getProgress(item.uri);
                String currentTime;
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    currentTime = DisplayFormat.formatTime(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // Service is playing this track.
            seekBar.setMax(audioService.getDuration());

            String seekText;
            // Position and duration come from the service, replacing the max that loadTrack
            // derived from the feed's duration.
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                seekText = DisplayFormat.formatTime(position);
            } else {
                seekBar.setProgress(0);
                seekText = "0:00";
            }
            setCurrentTimeText(seekText);

            String durationText;
            int duration = audioService.getDuration();
            if (duration > 0) {
                durationText = DisplayFormat.formatTime(duration);
            } else {
                durationText = "0:00";
            }
            setTotalTimeText(durationText);
            if (audioService.isPlaying()) {
                // Starts the polling loop, which reposts itself every 1000 ms while the service is
                // playing.
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here, since setProgress calls from code arrive with fromUser
                // false. A drag always updates the time text and the stored position, but seeks
                // the service only when it is on this track, so dragging on another track sets
                // where the next play starts.
                if (fromUser && audioService != null) {
                    boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex);
                    if (samePlaylist) {
                        audioService.seekTo(progress);
                    }
                    String durationText = DisplayFormat.formatTime(progress);
                    setCurrentTimeText(durationText);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause shows only when the service is playing this exact track.
        boolean isPlaying = audioService.isPlaying() && samePlaylist;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Exactly one of play and pause is visible, and a click on the container does the matching
     * action: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private SeekBar getSeekBar() {
        // Lookup is lazy because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at the index, so callers
     * can compare it with equals. The receivers reject empty uris before comparing, so "" never
     * matches an event.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        // Returns NONE when no cache service is bound.
        return audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    // Blinks the current time text while playback is paused
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets the blinker and forces the time visible. It is skipped when the time view has never
     * been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.reset();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at "0:00" without touching the stored cache position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Each run applies timeTextVisible and then flips it, so the time alternates between shown and
     * hidden until stopBlinking resets it.
     */
    private RepeatingRunner blinker = new RepeatingRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Polls the service once per second and updates the bar only when the service is on this
     * track. It reposts while the service plays, even on another track. The loop ends when
     * playback pauses or stops, or when onStop clears seekBar or audioService.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex);
                if (samePlaylist) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String text = DisplayFormat.formatTime(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the mode read from preferences.
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect, reconciles this playlist with the service's. An empty service playlist, or a
     * different idle one, is replaced by this playlist. If the service holds the same playlist,
     * its instance is adopted so both share state. A different playlist that is preparing, playing
     * or paused is left alone. With no playlist of its own, the screen adopts the service's
     * playlist when the activity class name matches.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can return null. In that case the connection is not marked
            // connected and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;
            // Runs before the reconciliation below, so it compares against the playlist held at
            // the moment of connection.
            updateSeekBar();

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = Podcast38337.PLAYER_TYPE_BACKGROUND;
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                } else if (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // Leave the playlist of a busy service alone

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = Podcast38337.PLAYER_TYPE_BACKGROUND;
                }
                supportInvalidateOptionsMenu();
                // Starts blinking when the service is already paused on the shown item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                Playlist service_playlist = audioService.getPlaylist();
                if ((service_playlist != null && service_playlist.size() > 0) &&
                        (audioService.playerType == Podcast38337.PLAYER_TYPE_BACKGROUND)) {
                    // Matches either the exact class name or one containing the playlist's class
                    // suffix, then shows the service's current track.
                    String fullClassName = Podcast38337_Episode.this.getClass().getName();
                    if ((fullClassName.equals((service_playlist.activityClassName))) ||
                            (fullClassName.contains(service_playlist.activityClassSuffix))) {
                        playlist = service_playlist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connection flag and the reference are cleared; serviceBindRequested stays
            // set.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast38337_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean samePlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);
                        if (audioService == null || !samePlaylist) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles playback broadcasts. STATE_CHANGED applies only when it comes from the background
     * player, names the playlist's current item, and that item is the one shown. Any other state
     * change resets this screen's controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrolio.BillyGrahamFreeApp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.STATE");
                int playerType = intent.getIntExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.melrolio.BillyGrahamFreeApp.extra.CURRENT_ITEM");

                if (playerType != Podcast38337.PLAYER_TYPE_BACKGROUND || playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameItem(playlist.getCurrentItem())) {
                    // This is not our item
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // valueOf throws if STATE is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                    showCacheStatus(status);
                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    showCacheStatus(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                    showCacheStatus(status);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() &&
                                (audioCacheService == null || !audioCacheService.isSaved(item.uri))) {
                            // If audio item is downloadable and it hasn't been completely cached,
                            // show buffering status when preparing to play
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentItem();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and are stored in the cache, so
                // the last position heard is kept. Updates for other files are ignored.
                String fileUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.melrolio.BillyGrahamFreeApp.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String text = DisplayFormat.formatTime(position);
                        setCurrentTimeText(text);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown here
            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.TRACK_CHANGED".equals(action)) {
                int currentIndex = intent.getIntExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", -1);
                // Follows the service to its new track in this playlist. The same index is ignored
                // to avoid reloading.
                if (currentIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(currentIndex);
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.ERROR".equals(action)) {
                // Shows the error only while a service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress for the shown file only. With a known total, the status shows x of
     * y, and both byte counts are turned into ints by formatByteSize for the bar, which hides once
     * progress reaches max. With no total, only the byte count is shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long bytes = intent.getLongExtra("com.melrolio.BillyGrahamFreeApp.extra.PROGRESS_BYTES", 0);

                    long totalBytes = intent.getLongExtra("com.melrolio.BillyGrahamFreeApp.extra.TOTAL_BYTES", 0);

                    if (totalBytes > 0) {
                        String text = DisplayFormat.formatProgress(context,
                                bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(text);
                        int progress = DisplayFormat.formatByteSize(bytes);
                        int max = DisplayFormat.formatByteSize(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = DisplayFormat.formatBytesProgress(context,
                                bytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(text);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download of the shown file hides the bar and refreshes the menu
                // entries.
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    String error = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, each is acted on only when its uri
     * equals the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FILENAME");
                // A LOADED broadcast for either of the two cache files read in onStart refreshes
                // the menu entries, since saved states may have changed.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38337_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // Records DOWNLOADED for the file, storing the audio service's current
                    // position with it when a service is bound.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (audioService != null) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    // Shows "deleted" for 4500 ms, then restores a status from the service
                    // (PLAYING or PAUSED) or from the cache, and refreshes the menu. The delayed
                    // runnable reads the fields when it runs, so it uses whichever services are
                    // bound at that time.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38337_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancellation from the cache service for the shown file updates the status and
                // menu entries but, unlike the download receiver, leaves the progress bar as it
                // is.
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the uri under FILE rather than FROM_URI. STATUS must be a
                // CacheStatus name, or valueOf throws.
                String fromUri = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
