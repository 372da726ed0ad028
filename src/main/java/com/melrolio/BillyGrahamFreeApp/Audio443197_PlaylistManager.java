/*
 * Runs playlist work on a background worker thread: it loads a stored playlist subject to an age
 * limit, expands the loaded playlist with tracks taken from string-array resources, and saves it
 * back to a file. Each outcome is recorded twice: as a PlaylistState name in private
 * SharedPreferences, which other components poll through the static read and is helpers, and as a
 * local broadcast carrying the state, filename or playlist id. The loaded playlist lives in a
 * static field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setLoadedPlaylist
 * left there. CANCEL is acted on in onStartCommand on the main thread, which flags the store and
 * builder that the worker thread is using.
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

public class Audio443197_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.action.CANCEL";

    /**
     * Receivers of these broadcasts read EXTRA_STATUS on NOT_LOADED and ERROR, EXTRA_FILENAME
     * where a filename applies, and EXTRA_PLAYLIST_ID on LOADED, EXPANDED, and on ERROR when an id
     * is known.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.PLAYLIST_ID";
    // String extra holding PlaylistState.name()
    static final String EXTRA_STATUS = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the preferences file, which holds only the STATUS key written by setStatus.
     */
    private static final String PREFS_NAME = "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty; a later EXPAND or SAVE handled by a new instance still finds it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread. store holds the read store during a load
     * and the write store during a save.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never cleared, so any LOAD or EXPAND still handled by this same instance
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last state passed to setStatus; the broadcasts read it, so setStatus
     * must run before the matching broadcast.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns PREFS_NAME plus a dot, which is also the start of every ACTION name; the EXTRA keys
     * use a different prefix and don't match it.
     */
    public static String getPrefix() {
        return "com.melrolio.BillyGrahamFreeApp.Audio443197.PlaylistManager.";
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here too, so this returns true through both the load and the
     * expansion step.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistState.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written, for instance before the first
     * setStatus.
     */
    static PlaylistState readStatus(ContextWrapper context) {
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws if the stored text is not a current PlaylistState constant name, so
            // renaming a constant breaks values saved earlier.
            status = PlaylistState.valueOf(prefs.getString(STATUS, PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started from this intent
     * accepts a stored playlist however old it is; a LOAD intent without this extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String extraFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio443197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, extraFilename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio443197_PlaylistManager() {
        super("Audio443197_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start, before IntentService queues the intent, so CANCEL
     * takes effect while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Request cancellation of any concurrent expanding or loading thread
            if (store != null) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued here; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get the requested action.
            final String action = intent.getAction();

            // In a LOAD, a missing filename gives ERROR_LOADING, and a cancel seen after the read
            // gives CANCELLED_LOADING. Otherwise a null result broadcasts NOT_LOADED with the
            // state that loadPlaylist set, and a real playlist becomes loadedPlaylist and is
            // announced with its id.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);

                // Get the playlist source filename from the intent's extras.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                    86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist tmpPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // All three cancel signals are checked after the read, since the main thread
                    // may have set any of them while store.read was running; expander here is
                    // whatever an earlier EXPAND in this instance left.
                    if (!cancelled
                            && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (tmpPlaylist == null) {
                            // The status tells why the playlist was not loaded.
                            Intent broadcastIntent= new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else if (tmpPlaylist != null) {
                            // Broadcast a "loaded" event only when an actual playlist has been loaded.
                            Intent broadcastIntent= new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = tmpPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This replaces whatever state loadPlaylist set, even FRESH, and the
                        // playlist just read is dropped without updating loadedPlaylist.
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);

                // The static field is read once, so a setLoadedPlaylist call from elsewhere during
                // expansion doesn't change the source used below.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Resource IDs of the string arrays describing the tracks
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist tmpPlaylist = null;

                    // Should we save the playlist after expanding?
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // gives true here, and savePlaylist then reports ERROR_SAVING; only an empty
                    // string skips saving quietly.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the arrays are read, so a
                            // CANCEL arriving during addTracks or build can reach it through
                            // onStartCommand.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The constructor takes only the id and title, so the remaining
                                // playlist attributes are copied from the source here, before
                                // build.
                                expander.directory = sourcePlaylist.directory;
                                expander.fileExtension = sourcePlaylist.fileExtension;
                                expander.author = sourcePlaylist.author;
                                expander.coverImageFilename = sourcePlaylist.coverImageFilename;
                                expander.activityClassName = sourcePlaylist.activityClassName;

                                tmpPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only the builder's own cancel flag is checked here, so a builder cancelled
                    // mid-build reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander == null || !expander.isCancelled()) {
                        if (tmpPlaylist != null){
                            setStatus(PlaylistState.EXPANDED);
                            // AudioService gets the old playlist before loadedPlaylist is swapped
                            // to the expanded one below.
                            AudioService.onPlaylistReplaced(sourcePlaylist);

                            if (tmpPlaylist != null) {
                                // Broadcast an "expanded" event only when an actual playlist has been expanded.
                                Intent broadcastIntent= new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = tmpPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Save the playlist after expanding if the caller asked for it.
                            if (saveAfterExpanding) {
                                savePlaylist(tmpPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistState.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // This saves whatever loadedPlaylist holds at this moment; with nothing loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistState.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))  {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeds and the age check passes. Otherwise it
     * returns null with the reason in status: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
     * when the store was cancelled or reports failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistMillis) {
        Playlist tmp = null;

        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // now is taken before the read, so time spent reading doesn't count toward the
                // age.
                long now = System.currentTimeMillis();
                store.read(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {
                    // Since && binds tighter than ||, a limit of 0 or less accepts any age.
                    // Example: with the one-day limit of 86400000 and a timestamp written 7200000
                    // ms ago, ageMillis is 7200000, inside the range, so the playlist is FRESH; a
                    // timestamp later than now gives a negative age and STALE.
                    long ageMillis = now - store.timestamp;
                    if (maxAgePlaylistMillis <= 0
                            || ageMillis >= 0
                            && ageMillis <= maxAgePlaylistMillis) {
                        tmp = store.toPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        AudioService.onPlaylistLoaded(tmp);
                    } else {
                        setStatus(PlaylistState.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return tmp;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING, as does an IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = playlist != null
            && filename != null && !"".equals(filename);

        if (success) {
            setStatus(PlaylistState.SAVING);
            // Replacing store with a write store means onDestroy leaves it alone while status is
            // SAVING, though a CANCEL from onStartCommand still marks it CANCELLED.
            store = new Playlist.PlaylistStore(playlist);

            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                success = false; // makes the condition below handle errors
            }
        }

        if (!success) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must handle either
     * one being absent; the state sent is whatever setStatus set last.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio443197_PlaylistManager.loadedPlaylist = playlist;
    }

    private void setStatus(PlaylistState status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistState status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit() writes synchronously on the worker thread, so the state is stored
                // before the broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Saves are left to finish: the store is flagged cancelled only when status isn't SAVING and
     * the store is still queued or running.
     */
    @Override
    public void onDestroy() {
        // Request cancellation of any concurrent expanding or loading thread
        if (status != PlaylistState.SAVING &&
                store != null && (store.isQueued() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isQueued() || expander.isRunning())){
            expander.cancel();
        }

        super.onDestroy();
    }


}
