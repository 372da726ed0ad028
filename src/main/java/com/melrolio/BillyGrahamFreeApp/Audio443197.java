/*
 * Shows an audio playlist, drives a bound playback service, and mirrors that service's state in
 * the seek bar, play/pause buttons, title text and list rows. The playlist is either built
 * synchronously from resource arrays or, when expandable, loaded, expanded and saved by a playlist
 * manager service whose results come back as local broadcasts. A long-press menu encodes the
 * action in the group id and the track position in the item id, and routes to track info,
 * ringtone-type settings, sharing, cache download/delete and playback control. Track info runs in
 * steps: a progress dialog starts a metadata task whose callback swaps it for an info dialog.
 * onStart binds and registers receivers, onStop saves, cancels, unbinds and unregisters.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapters call back into this activity through the implemented listener interfaces for taps,
 * long-press menus, playlist state and cache state, so this class is the single owner of the
 * playlist and service references those callbacks act on.
 */
public class Audio443197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, EpisodeAdapter.AdapterPlaylistListener, EpisodeAdapter.AdapterCacheListener {

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as -1 for a row that is no longer bound, are dropped here
        // before playTrack, which would otherwise set that index on the playlist before
        // discovering the adapter has no item there.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The view is looked up lazily and cached; if the layout has no time_current view the call
     * does nothing rather than failing, which lets the broadcast receiver and progress updater
     * call it at any time.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Cancelled and cleared in onStop, so a sync still running when the activity stops does not
     * post its adapter refresh afterwards.
     */
    private Audio443197.CacheSyncTask cacheTask;

    /**
     * Reconciles the cache service's per-URL records with the current playlist and, when bound,
     * the playback service, off the main thread; it returns whether any record changed so
     * onPostExecute can redraw the list once. The activity field must be assigned before execute,
     * because doInBackground dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheChanged = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task returns false so no redraw happens.
            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is read once per run, so every track in this pass is judged against
                // the same online and Wi-Fi snapshot even if the network changes mid-loop.
                boolean isOnline = NetworkUtils.isNetworkAvailable();
                boolean isWifi = NetworkUtils.isWifi();

                if (activity.audioService != null) {
                    // Playback states are written only for tracks of the playlist the service is
                    // actually playing. Otherwise nowPlaying is AudioItem.empty(), which matches no
                    // track.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    AudioItem current;
                    String url;
                    boolean currentTrack;

                    // The loop checks isCancelled on each step, so a cancel from onStop stops it
                    // between tracks; changes already written to the cache service stay written.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        current = activity.playlist.getItem(i);
                        if (current == null) continue;

                        url = current.uri;
                        // currentTrack can only be true when samePlaylist is true, because
                        // nowPlaying is the empty item otherwise.
                        currentTrack = current.isSameItem(nowPlaying);

                        if (activity.cacheService.isCached(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // A flagged entry stays flagged only while online and its file still
                            // exists on disk; for example, going offline with the file present
                            // still clears the flag, because isOnline is false.
                            if (item.flagged) {
                                boolean stillCached = (isOnline && activity.isCachedFileAvailable(url));

                                if (!stillCached) {
                                    activity.cacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else {
                                // An unflagged DOWNLOADED entry is either promoted to flagged,
                                // when online with the file present, or reset to NONE; both
                                // outcomes count as a change.
                                if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedAndFlagged = (isOnline && activity.isCachedFileAvailable(url));

                                    if (cachedAndFlagged) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }

                            // The QUEUED and PLAYING/STREAMING checks below use the status from
                            // the item fetched at the top of this block.
                            CacheItem.CacheStatus status = item.status;

                            // Queued downloads start only on Wi-Fi and only for downloadable,
                            // non-live tracks; on mobile data a QUEUED entry is left queued for a
                            // later pass.
                            if (isWifi && status == CacheItem.CacheStatus.QUEUED) {
                                if (current.isDownloadable() && !current.streamType.isLive()) {
                                    activity.cacheService.download(current.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!samePlaylist || !currentTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; in any other service state its cache status is left
                        // untouched.
                        if (samePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the flag and DOWNLOADED reconciliation
                    // runs; playback statuses are neither demoted nor set.
                    int count = activity.playlist.size();
                    AudioItem current;
                    String url;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        current = activity.playlist.getItem(i);
                        if (current == null) {
                            continue;
                        }

                        url = current.uri;
                        if (activity.cacheService.isCached(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            if (item.flagged) {
                                boolean stillCached = (isOnline && activity.isCachedFileAvailable(url));

                                if (!stillCached) {
                                    activity.cacheService.setFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else {
                                if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cachedAndFlagged = (isOnline && activity.isCachedFileAvailable(url));

                                    if (cachedAndFlagged) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // A cancelled run leaves the list as it is, even if some records were already changed
            // in the background.
            if (isCancelled()) {
                return;
            }

            // Changes are per URL and can touch any row, so the whole adapter is invalidated
            // rather than single items.
            if (cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Must be set by whoever creates the task before execute; all reads in doInBackground go
         * through it.
         */
        Audio443197 activity;
    }

    // Fields saved in saved instance state
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded from a remote source; onCreateOptionsMenu keeps the
     * refresh item only while this is set, and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Background colour from the toolbar swatch, applied to the inflated music controls bar.
     */
    private int toolbarColor;

    /**
     * Screen rotation captured in onCreate; -1 means it has not been read yet.
     */
    private int lastRotation = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Dereferenced without null checks in many handlers, so the layout set in setContentView must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel, saved
     * across recreation, and used by onPrepareDialog to decide whether to fill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch returned nothing; volatile because the
     * callback that writes it may run off the main thread, and isNewLastBadHtml compares against
     * it to skip refetching that URL.
     */
    volatile String lastBadHtml;
    /**
     * Text shown in the track info dialog; written by fillTrackInfo, read by onPrepareDialog and
     * saved in onSaveInstanceState so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's description, saved while the dialog is showing and
     * reapplied after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The metadata task in flight; non-null means a fetch is running, and both the progress
     * dialog's cancel and onDestroy cancel it through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; saved as a parcelable so that after recreation onCreate
     * sees a pending fetch and reloads the playlist at once instead of waiting for a day-old save.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated in onCreateDialog for the info dialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach its child views.
     */
    private View trackInfoView;

    /** Current playlist. */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheTask pendingCacheTask;

    /**
     * Looked up lazily; seekBar and trackTitleView are dropped in onStop so the next lookup after
     * a restart finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused so that rapid shuffle and repeat messages replace one another
     * instead of queueing up.
     */
    private Toast toast = null;

    /**
     * Starting tint values; applyThemeColors in onCreate overwrites primaryColor whenever the
     * toolbar theme attribute resolves, and always recomputes accentColor.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Whether the playlist comes from the manager's load and expand cycle rather than straight
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available; cleared
     * whenever an auto-start is attempted.
     */
    private boolean autoStartPending;

    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; every handler
     * checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection; handlers that need it check for null and many fall back to
     * starting the cache service with an intent instead.
     */
    private AudioCacheService cacheService;

    /**
     * serviceBound is set by the connection callback while bindRequested is set as soon as
     * bindService is called, so together they stop onStart from binding twice while a connection
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Each receiver is non-null exactly while registered with the local broadcast manager, between
     * onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Switches that decide which long-press entries populateContextMenu adds and whether
     * onContextItemSelected acts on them, and whether share sits in the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Current phase of the time-label blink while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it, such as dialog
     * swaps after a metadata fetch, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index passed in the launching intent, or -1 for none; consumed once by whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Pending action while permissions are requested: 1 ringtone, 2 notification sound, 3 alarm,
     * matching the context menu group ids and the permission request codes; -1 means nothing
     * pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared against the no-track string.
     */
    private String statusText;
    
    /**
     * -1 means the app name resource has not been resolved yet; onCreate resolves it once.
     */
    int appNameResId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio443197_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability is answered by a navigator shared by all instances, keyed by the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean initialized = true;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour, so the controls bar keeps its layout
        // background; the foreground is still passed on, and applyThemeColors treats -1 as a
        // request to derive it from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout wrapper = (LinearLayout)findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, wires clicks, restores saved fields, then either starts an asynchronous
     * playlist load or builds the playlist from resources; the service is not bound yet, so
     * playback state is applied later in onStart and onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio443197_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so later lookups by
            // R.id.music_controls find the inflated bar.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All transport and mode buttons route to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter updates do not change the RecyclerView's own size, so it can skip a relayout of
        // itself on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and reused by both share paths for the fallback text.
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getNameResId(this);
        }

        // True when the saved state says the info dialog was open or a fetch was in progress; it
        // makes the expandable branch reload the playlist immediately.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key strings here must stay identical to those written in onSaveInstanceState, or
            // the values silently read back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed straight to the view so the last status is visible before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // If the playlist manager is already loading, this instance waits for its broadcast
        // instead of starting a second load or building a static list.
        if (!Audio443197_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio443197_track_types,
                    R.array.Audio443197_track_files);
            // An expandable playlist is loaded asynchronously, and the result arrives in
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately while track info is shown, otherwise only when older than a day
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A static playlist is built synchronously from the four parallel resource arrays
                // and shown at once; its id is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio443197/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio443197_track_files,
                        R.array.Audio443197_track_titles,
                        R.array.Audio443197_track_descriptions,
                        R.array.Audio443197_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from saved preferences first, so a user choice survives
                // rebuilding the list.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed here; after recreation it was
            // already restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio443197_track_types, R.array.Audio443197_track_files);
            }
            // The refresh spinner is requested now; if the menu does not exist yet,
            // showRefreshProgress remembers to show it later.
            if (Audio443197_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the foreground from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track position,
     * which onContextItemSelected decodes; nothing is added for an invalid position.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the Playlist item
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is offered only when the playlist returns an item
                // for this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // groupId, itemId, order, title
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the switch and telephony; notification, alarm and share depend
            // only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // groupId, itemId, order, title
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // groupId, itemId, order, title
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // groupId, itemId, order, title
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share); // groupId, itemId, order, title
            }
        }
    }

    /**
     * Builds the share text as "title (artist, album, year)", omitting missing parts. For title
     * "Song", artist "A", no album and year "1999" it gives "Song (A, 1999)"; with only a title it
     * is just "Song"; if showUrl is set the URI is appended after a space. With no title the URI
     * alone is used, and with a null item the text is empty before being wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String who = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    who = title + " (";

                    if (hasArtist) {
                        who += artist;

                        if (hasAlbum) {
                            who += ", " + album;
                        }

                        if (hasYear) {
                            who += ", " + year;
                        }
                    } else if (hasAlbum) {
                        who += album;
                        if (hasYear) {
                            who += ", " + year;
                        }
                    } else if (hasYear) {
                        who += year;
                    }

                    who += ")";
                } else {
                    who = title;
                }

                if (item.showUrl()) {
                    if (who.length() > 0) {
                        who += " ";
                    }
                    who += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    who = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, who);
    }
    
    /**
     * An item id of -1 carries no position and goes straight to the base class; groups not listed
     * here also fall through to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId) {
                // For groups 1 to 3, when system settings are writable (always so before API 23)
                // the flow goes on to the storage permission step; otherwise the user is asked to
                // grant settings access first, and the pending fields carry the choice across that
                // round trip.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemIndex);
                        } else {
                            // We need permission to modify system settings
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                // If no item can be found, a toast explains why and no share sheet opens.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem itm = playlist.getItem(itemIndex);
                            if (itm != null) {
                                String message = describeTrack(itm);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameProvider.getName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the track and shows the progress dialog; its onPrepareDialog starts the
                // metadata task.
                case 6:
                    // Get track info
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemIndex);
                        if (itm != null) {
                            trackInfoItem = itm;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the track and plays it when done: a PLAY intent for this index and
                // playlist is wrapped in a PendingIntent that the cache service fires after the
                // download, with a second PendingIntent inside it that lets the service load the
                // saved playlist JSON first.
                case 11:
                    // Download item to cache, then play it
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemIndex);
                        if (itm != null &&
                                itm.isDownloadable() &&
                                !itm.streamType.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load intents are not merged with each other or with
                            // earlier ones by the platform's PendingIntent matching.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = itm.title;

                            Intent playOnLoadedIntent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.PLAY", null, this, AudioService.class);
                            playOnLoadedIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", itemIndex);
                            playOnLoadedIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playOnLoadedIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playOnLoadedIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYLIST_MANAGER_PREFIX", Audio443197_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playOnLoadedIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TITLE", title);
                            }

                            intent = Audio443197_PlaylistManager.createLoadIntent(this, "Audio443197_playlist.json");
                            int loadRequestCode = IdGenerator.next();

                            // Set up the playlist load PendingIntent.
                            PendingIntent playlistLoadIntentPending = PendingIntent.getService(this, loadRequestCode, intent, 0);
                            playOnLoadedIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntentPending);

                            PendingIntent playbackIntentPending = PendingIntent.getService(this, requestCode, playOnLoadedIntent, 0);
                            if (playbackIntentPending != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // it is started with a DOWNLOAD intent carrying the URI, the
                                // autoplay flag and the playback PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(itm.uri, false, true, playbackIntentPending);
                                } else {
                                    intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", itm.uri);
                                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", true);
                                    intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY_INTENT", playbackIntentPending);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // PendingIntent.getService returned nothing, so nothing is
                                // downloaded and the user is told the service could not start.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download item to cache
                    if (playlist != null) {
                        AudioItem itm = playlist.getItem(itemIndex);
                        if (itm != null &&
                                itm.isDownloadable() &&
                                !itm.streamType.isLive()) {
                            // Plain download without playback; same direct-call or start-intent
                            // choice as the case above.
                            if (cacheService == null) {
                                intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", itm.uri);
                                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(itm.uri, false);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel downloading item to cache
                    if (playlist != null && cacheService != null) {
                        AudioItem itm = playlist.getItem(itemIndex);
                        if (itm != null) {
                            cacheService.cancelDownload(itm.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service holds this playlist and the long-pressed row is
                // its current track; otherwise it is ignored.
                case 16:
                    // Pause audio
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(true);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop follows the same rule as pause: this playlist, current track only.
                case 17:
                    // Stop audio
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(true);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // On the service's current track this seeks to 0 and resets the stored progress;
                // on any other track only the stored progress is reset, which needs the cache
                // service. The list is redrawn only if something changed.
                case 18:
                    // Move to beginning of item
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                            }
                            updateView = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                            updateView = true;
                        }

                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file, directly through the bound cache service or by starting
                // it with a DELETE intent.
                case 19:
                    // Remove item from download cache
                    if (playlist != null ) {
                        AudioItem itm = playlist.getItem(itemIndex);
                        if (itm != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.melrolio.BillyGrahamFreeApp.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", itm.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(itm.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching;
     * the base activity keeps created dialogs, so removeDialog(3) is what forces a fresh progress
     * dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo so a later recreation does
                            // not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out of the progress dialog cancels the fetch and clears its item;
                    // the dialog is removed only when a task existed.
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The scroll position and current track are written each time the activity leaves the
     * foreground, so restoreListPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 are the pending ringtone types and map to ringtone, notification and
     * alarm; a denied or cancelled request does nothing, and in every case the pending fields are
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Runs on each showDialog: for dialog 2 it fills the fields from the stored strings, for
     * dialog 3 it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filling only happens while showingTrackInfo is set; the flag is set just before
                // showDialog(2) in showTrackInfo.
                if (showingTrackInfo && trackInfoView != null) {
                    // Setup data into dialog
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    String artist = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        artist = trackInfoArtist;
                    }
                    if (artist != null) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(artist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    String album = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        album = trackInfoAlbum;
                    }
                    if (album != null) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(album);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    String year = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        year = trackInfoYear;
                    }
                    if (year != null) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(year);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    String shoutcast = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        shoutcast = trackInfoShoutcast;
                    }
                    if (shoutcast != null) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(shoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    String description = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        description = trackInfoDescription;
                    }
                    if (description != null) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(description);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling before layout would have no content height to
                            // scroll into.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Chooses the fetch by source: live streams use stream metadata unless the URI is the
            // last one that failed, assets are opened by file descriptor, and everything else is
            // read by URI. A null item removes the progress dialog.
            case 3: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // A URL whose last fetch failed is not requested again; the dialog shows
                        // blank info instead.
                        if (isNewLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamMetadataTask task = new StreamMetadataTask(new UrlTrackInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // Do not attempt to load known bad URL.
                            // Show blank track info for live stream.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // Asset paths are relative to the playlist folder when there is
                                // one; for example folder "audio" and URI "a.mp3" open
                                // "audio/a.mp3", while an empty or null folder opens "a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // Posted rather than called directly, so the progress dialog is removed after
                    // the current showDialog call has finished.
                    handler.post(new NoTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Result handler for live stream metadata; a null result records the URI as failed and is
     * still shown, which fillTrackInfo treats like empty info.
     */
    static final class UrlTrackInfoCallback implements TrackInfoTask.Callback {
        private final Audio443197 activity;
        private final AudioItem item;

        UrlTrackInfoCallback(Audio443197 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info == null) {
                // Remember the failing URL so it is not requested again.
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Result handler for asset and file metadata; it always forwards to showTrackInfo, whatever
     * the result.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Callback {
        private final Audio443197 activity;
        private final AudioItem item;

        TrackInfoCallback(Audio443197 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Posted when an asset cannot be opened, so the user still gets the info dialog with the
     * item's own title and description.
     */
    static class TrackInfoFallbackRunnable implements Runnable {
        Audio443197 activity;
        AudioItem item;

        TrackInfoFallbackRunnable(Audio443197 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // The asset could not be opened; show track info without metadata.
            activity.showTrackInfo(item, TrackInfo.empty());
        }
    }

    /**
     * Posted when the progress dialog was prepared with no item to fetch; it just takes the dialog
     * down.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        private final Audio443197 activity;

        NoTrackInfoRunnable(Audio443197 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state across recreation; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Properties are restored in onCreate() instead.
    }

    /**
     * Writes every key that onCreate reads back; the track info item is written only while a fetch
     * is pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save fields
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // value is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service with a START intent and BIND_AUTO_CREATE, so the service is
     * created if it is not running; the seek bar update at the end runs before the connection
     * arrives and so shows the stopped state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to an existing audio service instance
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so they see only broadcasts
        // sent inside this app's process.
        if(audioServiceReceiver == null) {
            // Register broadcast receiver from audio service
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.melrolio.BillyGrahamFreeApp.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register broadcast receiver from SetRingtoneService

            IntentFilter ringtoneIntentFilter = new IntentFilter("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register broadcast receiver from PlaylistManager

            IntentFilter playlistIntentFilter = new IntentFilter("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Order matters: the playlist is saved while still owned here, a running cache sync is
     * cancelled, the service is unbound with both bind flags reset so onStart can bind again,
     * receivers are unregistered, cached views are dropped and the refresh spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writers do
        // not race on the same playlist file.
        if (playlistExpandable && !Audio443197_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Hide action bar progress indicator
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
        } else {
            return;
        }
        Intent intent;

        // The service is handed the current playlist before the play intent, so it plays this list
        // at its current index (0 when there is no playlist).
        if (id == R.id.play) {
            // Start/resume play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service holds this playlist it moves the track itself; otherwise only the
            // local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text reports the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message = null;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
        
    /**
     * Stops the paused-state blink and leaves the time label visible; it does nothing unless both
     * the timer and the view exist.
     */
    private void resetTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Applies the playback service's broadcasts to the controls; all of them are ignored while the
     * service is not holding this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts when audio of current playlist is not playing.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.melrolio.BillyGrahamFreeApp.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.STATE");
                intent.getIntExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must send one of the enum names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // any real position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }

                    // While paused the time label blinks until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows show per-track state, so the list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.melrolio.BillyGrahamFreeApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(DisplayFormat.formatTime(pos));
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string; while the service is stopped any other
                // text is replaced by "", unless the title already shows the no-track string.
                String value = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                }

                setTrackTitle(value);

            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melrolio.BillyGrahamFreeApp.broadcast.ERROR".equals(action)) {
                // Errors from the service are shown in place of the track title.
                String value = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the ringtone service's two actions; both branches are empty, so results are received
     * without any change to this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results; both loaded and expanded replace the local playlist with
     * the manager's copy and push it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service with no playlist counts as the same.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getLoadedPlaylist hands over the playlist the manager loaded; null means nothing is
                // available and the view stays as it is.
                Playlist loadedPlaylist = Audio443197_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat and shuffle from preferences override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not saved.
                // Expand and save the playlist from a static list.
                expandPlaylist();
            } else if ("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio443197_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Progress is hidden even when getLoadedPlaylist returned nothing, so the refresh
                // indicator never spins forever after an expand.
                hideRefreshProgress();

            } else if ("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; only ERROR_EXPANDING is acted on, by
                // hiding the refresh spinner, and valueOf throws if the STATUS extra is not a
                // PlaylistState name.
                String statusText = intent.getStringExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistState status = PlaylistState.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; it is started on pause and
     * reset by resetTitleBlink.
     */
    private RepeatingRunner blinkTimer = new RepeatingRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes position and time once, then reposts itself one second later while the service is
     * playing; it stops once the service is not playing, the seek bar is gone or the service is
     * null. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int value = audioService.getPosition();
                if (value != -1) {
                    seekBar.setProgress(value);
                    setCurrentTime(DisplayFormat.formatTime(value));
                } else {
                    seekBar.setProgress(value);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Pulls the service out of the binder's reference, then refreshes the controls, restarts the
     * blink if this playlist is paused, and reconciles playlists before honouring any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Give the service this playlist, or adopt the service's copy when it is the same list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's list; if the
                // service already holds the same playlist, its copy is adopted so the activity,
                // adapter and service share one object and its current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoStart(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track wins over a plain auto-start; both requests are consumed here
                // so neither replays on a later connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Loads the shared cache index first and then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio443197_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping pendingCacheTask on disconnect leaves no task tied to the lost service.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local cursor first, then looks the item up through the adapter and gives up if
     * there is none; with the service bound it hands over the playlist, enables auto-start and
     * sends a play intent for the index, and with no service reference nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the view up again after playback starts.
            trackTitleView = null;

            // If the connection was lost the same play intent is used to bind again; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the reused toast shows the latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only expandable playlists are refreshed on return: a list the manager reports as EXPANDED is
     * expanded again, a SAVED one is reloaded if older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistState status = Audio443197_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistState.SAVED) {
                // Reload the playlist if it is more than a day old
                loadPlaylistIfStale(86400000L); // 1000 * 60 * 60 * 24
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing, so it is saved and compared correctly.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Named preferences hold repeat and shuffle modes, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrolio.BillyGrahamFreeApp.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers an empty playlist with the right id and modes as the manager's loaded playlist,
     * then asks the manager to fill it from the resource arrays, save it to the JSON file and
     * broadcast PLAYLIST_EXPANDED; the spinner stays until that or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio443197_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Audio443197/playlist_2";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.activityClassName = getClass().getName();

        Audio443197_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio443197_track_files);
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio443197_track_titles);
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio443197_track_descriptions);
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio443197_track_types);
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME", "Audio443197_playlist.json");
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The saved preference wins. readSavedRepeatMode supplies OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when it returns null, which happens when
     * getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. commit writes synchronously so the values exist before the activity can be
     * killed.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise any phone type
     * other than NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs a bound cache service and a non-empty URI, and checks that the mapped cache file
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * If the refresh menu item does not exist yet, startProgressWhenReady is set and
     * onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshProgress() {
        // Remember to show the progress once the refresh item exists
        boolean pending = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share lives in the action bar it is pinned as always shown with its icon; otherwise
        // it is removed from the menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        boolean showProgress = false;

        // The refresh item is kept and remembered only for expandable playlists, and a deferred
        // spinner request is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, showProgress);
    }

    /**
     * Unhandled items, and the shuffle entries whose handled flag stays false, also reach the base
     * class through the final or.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean menuHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The list position is saved before expanding so the refreshed list can scroll back to
            // it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuHandled = false;
                break;
            }

            // Each repeat entry applies only with a playlist present; otherwise the base class
            // gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuHandled = false;
                }
                break;
            }

            // Prefers the service's own title, unless it is the no-track string, plus its URI when
            // showUrl is set; without a service track it describes the local current item; if
            // everything is empty it falls back to the app name.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTitle();
                    if (trackName != null &&
                        trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.showUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNameProvider.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;
            }
            case R.id.stop: {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                menuHandled = false;
                break;
            }
        }

        return menuHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio entries that match the current saved modes each time the menu opens; any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get submenu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Check the radio item of the current shuffle mode
                int currentShuffleMode = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem subMenuItem = shuffleSubMenu.findItem(currentShuffleMode);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Get submenu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentRepeatMode = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        currentRepeatMode = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        currentRepeatMode = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                MenuItem subMenuItem = repeatSubMenu.findItem(currentRepeatMode);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks the seek bar up again on every call. When the service does not hold this playlist the
     * bar is disabled and reset and the title shows the no-track text; otherwise max, position and
     * total are taken from the service and the progress updater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the current text only when no title is shown yet or
                // it is the no-track string, so stream or error text stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int value = audioService.getPosition();
                // -1 from the service means no position yet and is shown as 0:00; a duration of -1
                // is shown the same way.
                if (value != -1) {
                    seekBar.setProgress(value);
                    setCurrentTime(DisplayFormat.formatTime(value));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                value = audioService.getDuration();
                if (value != -1) {
                    setTotalTime(DisplayFormat.formatTime(value));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it holds this playlist; the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(DisplayFormat.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * SEQUENTIAL and any other mode use the shuffle icon tinted with the accent colour; SHUFFLE
     * keeps the current icon and tints it with the primary colour to show it is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon in the primary colour (the
     * second setColorFilter replaces the first), and OFF or anything else the plain icon in the
     * accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update repeat indicator
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator and stores
     * it, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list; the service's playlist reuses that order
     * when the sizes agree or it has no items, and otherwise shuffles on its own. For example, a
     * 10-entry local order is copied to a 10-item service list but not to a 12-item one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                // Reuse this playlist's shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position; pending auto-play starts only if the service is stopped, or paused on a different
     * playlist. The intent's track is cleared even when it was not played.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto play only when the service is idle, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean autoPlayMatched = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayMatched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean autoPlayMatched = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayMatched)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending there is nothing more to do, and
                // autoStartPending stays as it is.
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Hands a new playlist to the service, keeping its place. If the service holds a playlist that
     * is not equal to the local one but has the same identity as the new one, the current track is
     * carried over; if it holds a different playlist altogether, the method returns and leaves the
     * service alone. The service's playback state is copied onto the new list first.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is looked up in the new list, then by URI. For example, a
                    // track at index 3 that moved to 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * setLoadedPlaylist must come before startService so the manager finds this playlist when the SAVE
     * action runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.SAVE", null,
                this, Audio443197_PlaylistManager.class);
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME", "Audio443197_playlist.json");
        Audio443197_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Loads the saved playlist, with the given maximum age
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.LOAD", null,
                this, Audio443197_PlaylistManager.class);
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME", "Audio443197_playlist.json");
        // maxAgeMillis is passed to the manager unchanged; callers pass 0 while track info is
        // pending and one day otherwise.
        intent.putExtra("com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lazily found and cached like the current time view; missing views are skipped.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the button argument;
     * back or outside-touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * With real stream info the title gets the stream title after a blank line, for example
     * "Live", separator, separator, "Now", and a five-line status block is built for the shoutcast
     * section. With null or the shared empty info only the item title is used and the section is
     * empty. Artist, album and year are reset to "" either way.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;

        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                    item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks and fallbacks: the task fields are cleared at once, and the
     * dialog swap is posted to the main-thread handler, which removes the progress dialog, fills
     * the fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, then not a live
     * stream. A ringtone also needs telephony. Each failure shows a toast and starts no
     * service.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(Audio443197.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio443197.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service receives the item, its playlist folder and the
                        // RingtoneManager type, and does the work; the result comes back as a
                        // local broadcast.
                        Intent intent = new Intent(Audio443197.this, SetRingtoneService.class);
                        intent.putExtra("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melrolio.BillyGrahamFreeApp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio443197.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio443197.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio443197.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type must be one of the three RingtoneManager types; anything else throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * False for a null URI or the one recorded as failed; for example after a failed fetch of URL
     * U, U gives false and any other URL true.
     */
    private boolean isNewLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * With -1 the primary colour becomes the contrast colour of the toolbar theme, and if the
     * theme attribute does not resolve it keeps its current value. The accent is the primary
     * tinted by that theme, or equal to the primary. Transport buttons and time and title text get
     * the primary colour; the shuffle and repeat indicators get the accent.
     */
    private void applyThemeColors(int foregroundThemeColor) {
        if (foregroundThemeColor == -1) {
            int toolbarTheme = ThemeAttributes.findThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundThemeColor = ThemeAttributes.contrastOf(ThemeAttributes.themeOf(this, toolbarTheme));
                primaryColor = foregroundThemeColor;
            }
        } else {
            primaryColor = foregroundThemeColor;
        }

        accentColor = primaryColor;

        int toolbarTheme = ThemeAttributes.findThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeAttributes.tint(ThemeAttributes.themeOf(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Records the pending choice, then checks the storage permission. If it is missing it either
     * shows a rationale dialog or asks directly, using the pending type (1 to 3) as the request
     * code so onRequestPermissionsResult can finish the job; if already granted it sets the sound
     * at once and clears the pending fields.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks for permission only after the user confirms; declining or
            // backing out clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio443197.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value starts
            // nothing.
            switch (type) {
                case 1: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an explanation and, on confirmation, opens the system screen where the user can let
     * this package modify settings, under request code 50; the pending fields stay set until
     * onActivityResult or a decline clears them.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.melrolio.BillyGrahamFreeApp");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Returning from the settings screen: if writing is now allowed and a choice is still
        // pending, the flow moves on to the storage permission step; otherwise the pending choice
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
     }
}
