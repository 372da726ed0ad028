/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread, one
 * LOAD, EXPAND or SAVE intent at a time, and reports each outcome through local broadcasts. Every
 * step records a PlaylistState both in the volatile status field and in private shared
 * preferences, so other components can poll progress through readStatus and the isX helpers
 * without binding to the service. The playlist lives in a static field that LOAD and EXPAND
 * replace and that EXPAND and SAVE read, so a playlist must be loaded or set with
 * setCurrentPlaylist before either of those can succeed. CANCEL is acted on in onStartCommand on
 * the main thread, where it sets a flag and cancels the current store and builder; onHandleIntent
 * then does nothing with it.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38337_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
            // local broadcast manager.

    public static String getPrefsName() {
        return "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.";
    }

    /**
     * The single preferences file that putStatus writes and readStatus reads; both must use the
     * same name for polling to see the service's state.
     */
    private static final String PREFS_NAME =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager";

    /**
     * Key holding the PlaylistState name; readStatus turns it back with valueOf, so only enum
     * constant names may be stored here.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    static final String ACTION_LOAD =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent through the local broadcast manager with CATEGORY_DEFAULT, so only
     * receivers in this process registered for that category see them.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Used both as a request extra and in every broadcast that reports a filename.
     */
    static final String EXTRA_FILENAME =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when absent, LOAD
     * uses DEFAULT_EXPIRY_AGE_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string arrays for EXPAND and default to 0 when missing.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Applied only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts
     * 0, so intents it builds skip the age check.
     */
    private static final long DEFAULT_EXPIRY_AGE_MILLISECS = 86400000L;
            // one day.

    private volatile boolean cancelled;
            // <code>true</code> if loading, expanding, or saving has been cancelled.

    private volatile Playlist.PlaylistBuilder expander;
            // the playlist expander.

    private volatile Playlist.PlaylistStore loader;
            // the playlist loader or saver.

    private static Playlist currentPlaylist;
            // the last loaded or expanded playlist.

    private volatile PlaylistState status;
            // state of the loading or expanding process.


    public Podcast38337_PlaylistManager() {
        // The name is given to the IntentService worker thread; status starts as UNKNOWN only in
        // memory, and nothing is written to preferences until the first setStatus.
        super(Podcast38337_PlaylistManager.class.getSimpleName());
        status = PlaylistState.UNKNOWN;
    }


    /**
     * Creates an intent for loading a filename with default values.
     * @param context the context within which this method creates the intent.
     * @param filename the filename of the playlist to load.
     * @return the created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class, so only this service receives it.
        Intent intent = new Intent(
                Podcast38337_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Podcast38337_PlaylistManager.class);
        intent.putExtra(
                Podcast38337_PlaylistManager.EXTRA_FILENAME,
                filename);
        // Zero disables the age check, so any stored copy is accepted however old it is.
        intent.putExtra(
                Podcast38337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }


    /**
     * Loads a playlist from a file.
     * @param filename the filename of the playlist file.
     * @return the playlist object, or <code>null</code> if loading the playlist failed.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;

        // A fresh store is made for each load and kept in the field, so onStartCommand and
        // onDestroy can mark it cancelled while read is running.
        loader = new Playlist.PlaylistStore();
        if (loader == null) { return null; }

        playlist = null;
        try {
            // Attempt to read the playlist file.
            long now = System.currentTimeMillis();
            loader.read(this, filename);

            // If it succeeds, create the playlist.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: maxAge 86400000 with a timestamp 90000000 ms old gives age > maxAge,
                // which sets STALE and returns null; a negative age (a timestamp in the future) is
                // also treated as stale.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistState.STALE);
                    return playlist;
                }
                // If the store was cancelled or failed without throwing, this branch is skipped
                // and null is returned with status left as the caller set it, which is LOADING
                // when called from onHandleIntent.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistState.FRESH);
                // AudioService is told only about playlists that pass the age check.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ex) { setStatus(PlaylistState.NOT_FOUND); }
        catch (IOException ex) { ex.printStackTrace(); setStatus(PlaylistState.ERROR_LOADING); }

        // Return the playlist object.
        return playlist;
    }


    /**
     * Reads the stored playlist state.
     * @param contextWrapper the context wrapper from which to read the status.
     * @return the playlist state.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState playlistState = PlaylistState.UNKNOWN;
        // Reads the same private file that putStatus writes, so the result can come from an
        // earlier run of the service.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        // Read the playlist state from storage.

        if (null != preferences && preferences.contains(PREFS_STATUS)) {
            // The default name applies only if the key exists without a string value; a missing
            // key already leaves the result as UNKNOWN.
            final String key = PlaylistState.UNKNOWN.name();
            String statusName = preferences.getString(PREFS_STATUS, key);
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistState
            // constant name.
            playlistState = PlaylistState.valueOf(statusName);
        }
        // Return the playlist state.

        return playlistState;
    }


    /**
     * Installs a playlist for EXPAND and SAVE without loading it; this neither changes status nor
     * notifies AudioService.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * Saves the supplied playlist to the specified filename.
     * @param playlist the playlist to be saved.
     * @param filename the filename under which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // One flag covers both invalid arguments and a failed write, so both end in the same
        // ERROR_SAVING path.
        boolean error = false;

        // A null playlist, a null filename or an empty filename skips the write and is reported as
        // ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistState.SAVING);
            // The store wraps the playlist and is kept in the loader field; onDestroy leaves it
            // alone while status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) { return; }
            try { loader.write(this, filename);
                // SAVED is written before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) { ex.printStackTrace(); error = true; }
        }
        else { error = true; }

        if (error) {
            setStatus(PlaylistState.ERROR_SAVING);
            // The playlist id is not passed; a null filename is left out of the broadcast.
            broadcastError(filename, null);
        }
    }


    /**
     * Saves the playlist loading/expanding/saving status.
     * @param status the new status value.
     */
    private void setStatus(PlaylistState status) {
        // The field is updated for this instance and the preferences for pollers; broadcastError
        // reads the field, so status must be set before any error broadcast.
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        // Reports the filename of a successful save to local receivers.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast38337_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void putStatus(String prefsStatus, PlaylistState status) {
        // Runs on whichever thread calls setStatus, normally the worker thread.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                                                Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(prefsStatus, status.name());
                // commit() writes synchronously, so the new state is on storage before the next
                // step runs.
                prefsEditor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        // Carries the current status name; a null filename or playlist id is left out rather than
        // put as null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(Podcast38337_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(Podcast38337_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * Checks whether the playlist is being expanded.
     * @param contextWrapper the context wrapper from which to read the status.
     * @return <code>true</code> if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted state, not the service instance, so they work when the
        // service is not running.
        PlaylistState playlistState = Podcast38337_PlaylistManager.readStatus(contextWrapper);
        return (playlistState == PlaylistState.EXPANDING);
    }


    /**
     * Checks whether the playlist is being loaded or expanded.
     * @param contextWrapper the context wrapper from which to read the status.
     * @return <code>true</code> if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Podcast38337_PlaylistManager.readStatus(contextWrapper);
        return (playlistState == PlaylistState.LOADING ||
                playlistState == PlaylistState.EXPANDING);
    }


    /**
     * Checks whether the playlist is being saved or expanded.
     * @param contextWrapper the context wrapper from which to read the status.
     * @return <code>true</code> if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Podcast38337_PlaylistManager.readStatus(contextWrapper);
        return (playlistState == PlaylistState.SAVING ||
                playlistState == PlaylistState.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service context is not ready
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The store is not marked cancelled while status is SAVING, so an in-progress save is left
        // to finish.
        if (status != PlaylistState.SAVING && null != loader &&
                (loader.isQueued() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                    // cancel the playlist loading operation if it is running.
        }

        // The builder is cancelled through its own cancel(), while the store is cancelled by
        // setting its state directly.
        if (null != expander && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
                    // cancel the playlist expanding operation if it is running.
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null == intent) { return; }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before validation, so pollers see work has started even if the
            // filename then proves invalid.
            setStatus(PlaylistState.LOADING);
            String filename = intent.getStringExtra(Podcast38337_PlaylistManager.EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_EXPIRY_AGE_MILLISECS);
            // A null or empty filename gives ERROR_LOADING without any read.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistState.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // A cancel takes precedence over the result, so even a successfully loaded playlist is
            // not made current; an expander cancelled by an earlier intent on this instance also
            // counts here.
            if (cancelled ||
                    null != loader && loader.isCancelled() ||
                    null != expander && expander.isCancelled()) {
                setStatus(PlaylistState.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (null != loadedPlaylist) {
                // Replaces the shared playlist that EXPAND and SAVE then operate on.
                currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Podcast38337_PlaylistManager.EXTRA_FILENAME, filename);
                    // Receivers get both the filename and the loaded playlist's id.
                    broadcast.putExtra(Podcast38337_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        currentPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the store
                // failed without throwing.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(Podcast38337_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            // Stays null if there is no current playlist, so the error broadcast then carries no
            // id.
            String currentPlaylistId = null;
            Playlist workingPlaylist = null;

            setStatus(PlaylistState.EXPANDING);

            if (null != currentPlaylist) {
                currentPlaylistId = currentPlaylist.id;

                // All four ids must name existing string arrays, since getStringArray throws
                // Resources.NotFoundException for an id that does not exist, as with the default
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent was handled stops the expansion before
                // any work is done.
                if (cancelled) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                            // Broadcast the cancelled event.
                    return;
                }

                else if (null != currentPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Kept in the field so a CANCEL arriving in onStartCommand can reach the
                        // builder while it runs.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                                currentPlaylist.title);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.baseUrl = currentPlaylist.baseUrl;
                            expander.baseMimeType = currentPlaylist.baseMimeType;
                            expander.coverImageFilename = currentPlaylist.coverImageFilename;
                            expander.skipSeekIntervalMillis = currentPlaylist.skipSeekIntervalMillis;
                            expander.activityClassName = currentPlaylist.activityClassName;
                                    // copied from the current playlist, since the resource
                                    // arrays do not hold them.

                            workingPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            // Attempt to expand the playlist.
                        }
                    }
                }

                // Checked after build, so a cancel during expansion discards any result.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                
                else if (null != workingPlaylist) {
                    setStatus(PlaylistState.EXPANDED);
                    // This receives the playlist as it stood before expansion; currentPlaylist is
                    // replaced by the expanded one only below.
                    AudioService.onPlaylistReplaced(currentPlaylist);

                    if (workingPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = workingPlaylist;
                                // sets the current playlist to the expanded playlist.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the EXPANDED broadcast; status then moves on to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(workingPlaylist, filename);
                    }
                }
                else {
                    // Reached when the builder produced no playlist or resources were unavailable.
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else {
                // Broadcast an error.
                setStatus(PlaylistState.ERROR_EXPANDING);
                // Reached when no playlist has been loaded or set.
                broadcastError(null, currentPlaylistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist reports ERROR_SAVING right away.
            setStatus(PlaylistState.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        else if (ACTION_CANCEL.equals(action)) { ; }
    }


    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
     * expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so later intents handled by this same instance also
                // see it.
                cancelled = true;
                        // sets the cancelled flag.

                if (null != loader) { loader.state = Playlist.PlaylistStore.StoreState.CANCELLED; }
                        // cancels any running playlist loading or saving operation.
                if (null != expander) { expander.cancel(); }
                        // cancels any other running playlist expanding operation.

                stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
