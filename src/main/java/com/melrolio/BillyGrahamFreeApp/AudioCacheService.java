/*
 * Keeps an in-memory audio download cache and coordinates four helper services around it:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Requests arrive through
 * onStartCommand or through direct calls on a bound instance. The helpers reply with local
 * broadcasts, and the four inner receivers turn those replies into cache changes and into this
 * service's own public broadcasts. The current AudioCacheMap is held in cache under the name
 * currentFile, while a static table maps file names to maps for every instance in the process.
 * Each status change marks the cache as unsaved, and a save starts when the last foreground
 * download ends, when the service is destroyed, or on request.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receiver callbacks from LocalBroadcastManager and onStartCommand both run on the main thread, so
 * the instance fields below are read and written without locks.
 */
public class AudioCacheService extends Service implements PendingCacheTask {

    /**
     * An event applies to this service when the cache file name it carries equals currentFile, or
     * when the current cache already has an entry for its URI. Events that apply update item
     * status, the downloading set and the foreground count. A finished download that was started
     * under another cache file is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // downloadFile stamps currentFile into each download request, so this is true only
            // when the same cache file is still current when the reply arrives.
            boolean currentCache = (cacheFileName !=null && cacheFileName.equals(currentFile));
            if (DOWNLOADER_DOWNLOADING_ACTION.equals(action)) {

                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri !=null && fromUri.length() > 0 &&
                        (currentCache || cache.isCached(fromUri))) {
                    String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The URI is also marked here, so downloads that reach this receiver without
                    // going through downloadFile are tracked as well; adding the same URI to the
                    // set a second time changes nothing.
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // When the URI is in the current cache but was started under another cache file, both
            // blocks below run: the item is recorded here and it is also sent to the updater.
            if (DOWNLOADER_DOWNLOADED_ACTION.equals(action)) {

                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri !=null && fromUri.length() > 0) {

                    if (currentCache || cache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The pending intent travels with the download request and is fired only
                        // once the file is on disk. A pending intent that was cancelled meanwhile
                        // is ignored.
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // The downloading state must be read before removeDownloading clears it. A
                        // download matched only through isCached releases its foreground hold only
                        // if it was marked as downloading.
                        boolean was_downloading = isDownloading(fromUri);
                        boolean decrementForeground = currentCache || was_downloading;
                        removeDownloading(fromUri);
                        broadcastDownloaded (fromUri, toPath);
                        if (decrementForeground) {
                            decrementForeground();
                        }
                    }

                    // requestUpdate copies every extra of this intent, so the updater also
                    // receives the autoplay flag and the pending intent. It drops the request when
                    // the cache file name, the URI or the path is empty.
                    if (!currentCache) {
                        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                        requestUpdate(cacheFileName, fromUri, toPath, intent);
                    }
                }
                return;
            }

            if (DOWNLOADER_PROGRESS_ACTION.equals(action)) {

                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri !=null && fromUri.length() > 0 &&
                        (currentCache || cache.isCached(fromUri))) {
                    long progressBytes = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0);
                    long totalBytes = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0);
                    String toPath = intent.getStringExtra(TO_PATH_EXTRA);
                    // baseName keeps only the last path segment, so /files/audio/talk.mp3 becomes
                    // talk.mp3 as the notification text.
                    String fileName = toPath !=null ? baseName(toPath) : "";

                    // Posting under the same id as startForeground replaces the foreground
                    // notification rather than adding a second one. The long byte counts are cast
                    // to int for the progress bar.
                    Notification notification = getNotificationBuilder().setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification );
                }
                return;
            }

            // Cancellation and error release the foreground hold only for downloads that belong to
            // the current file or are still in the downloading set. This keeps foregroundCount
            // paired with the increment made in downloadFile.
            if (DOWNLOADER_CANCELLED_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri !=null && fromUri.length() > 0 &&
                        (currentCache || cache.isCached(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (currentCache || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        decrementForeground();
                    }
                }
                return;
            }

            if (DOWNLOADER_ERROR_ACTION.equals(action)) {

                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri !=null && fromUri.length() > 0 &&
                        (currentCache || cache.isCached(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // This builds the same broadcast as broadcastErrorMessage(fromUri,
                    // errorMessage). A missing or empty message falls back to broadcastError,
                    // which sends an empty FILE_EXTRA and no message.
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the downloader's message is passed on as the error message
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
                        broadcast.putExtra(FILE_EXTRA, fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // The status is set to ERROR before the hold is released. The status callback
                    // therefore bumps the change time, and the save that decrementForeground may
                    // start includes the ERROR state.
                    if (currentCache || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Only a result for the name in savingFile is accepted, so a late reply about some other file
     * cannot clear the marker of the save in flight. Each accepted result frees the saver slot and
     * then loads pendingFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    // Changes made after this save started still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(cacheFilename);
                    // savingFile is cleared before loadFile runs, so startSaver accepts the next
                    // save for any name.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay
            // unsaved and the next saveIfChanged starts the save again.
            if (SAVER_CANCELLED_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);

                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    broadcastCancelled(cacheFilename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if (SAVER_ERROR_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);

                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles two kinds of load. Plain loads of the current file are started by loadFile. Merge
     * loads come from loadAndMerge and carry MERGE_AND_DELETE_EXTRA.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    boolean deleteFile = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                    if (deleteFile) {
                        // mergeAndDelete refuses currentFile's own name and any name with no map
                        // in caches. In those cases nothing is broadcast and loadingFile is left
                        // as it is.
                        if (mergeAndDelete(cacheFilename)) {
                            updateChangeTime();
                            broadcastLoaded(cacheFilename);
                            return;
                        }
                    } else {
                        // A plain load is applied only if its file is still currentFile, so a load
                        // that finishes after loadCache moved to another file is ignored.
                        // changeCache with keepCurrent merges the entries gathered in memory
                        // during the load into the loaded map.
                        if (cacheFilename.equals(currentFile)) {
                            changeCache(cacheFilename, true);

                            if (cacheFilename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // After the merge the map no longer matches the file on disk, so the
                            // change time is bumped to get it saved later.
                            updateChangeTime();
                            broadcastLoaded(cacheFilename);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            if (LOADER_CANCELLED_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);

                // Only the load in flight can be cancelled; a cancel for any other name is
                // ignored.
                if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
                    broadcastCancelled(cacheFilename);
                    loadingFile = "";
                }
                return;
            }

            if (LOADER_FILE_NOT_FOUND_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);
                boolean deleteFile = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                // A merge source that does not exist is recorded in preferences so loadAndMerge
                // skips it from then on. A missing file on a plain load is reported as a generic
                // error.
                if (deleteFile) {
                    setNotFound(AudioCacheService.this, cacheFilename);
                } else {
                    if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }

            if (LOADER_ERROR_ACTION.equals(action)) {
                String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);
                boolean deleteFile = intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false);
                // Errors on merge loads are not reported to listeners, and loadingFile is not
                // touched because merge loads never set it.
                if (!deleteFile && cacheFilename != null && cacheFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file.
     * Listeners get BROADCAST_DOWNLOADED_ACTION whether or not the URI is in the downloading set,
     * but the foreground hold is released only when it is.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(KEY_EXTRA);
                if (fromUri !=null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra(PATH_EXTRA);

                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
                    // The autoplay extras come from the downloader intent that requestUpdate
                    // copied, so the pending intent is fired here after the updater has finished.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    if (isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        broadcastDownloaded (fromUri, toPath);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            // Cancel and error from the updater only release the foreground hold; listeners get no
            // broadcast.
            if (UPDATER_CANCELLED_ACTION.equals(action)) {
                String fromUri = intent.getStringExtra(KEY_EXTRA);
                if (fromUri !=null && fromUri.length() > 0) {

                    if (isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        decrementForeground();
                    }
                }
                return;
            }

            if (UPDATER_ERROR_ACTION.equals(action)) {

                String fromUri = intent.getStringExtra(KEY_EXTRA);
                if (fromUri !=null && fromUri.length() > 0) {

                    if (isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Names the cache file that was current when a request was made. downloadFile and
     * cancelDownload put it on their requests, FileDownloaderReceiver reads it back, and
     * requestUpdate sets it for the updater.
     */
    public final static String AUDIO_CACHE_FILENAME_EXTRA =
            BuildConfig.APPLICATION_ID + ".extra.AUDIO_CACHE_FILENAME";

    /**
     * Actions accepted by onStartCommand. START_ACTION and SET_ITEM_ACTION are accepted but change
     * nothing.
     */
    public final static String START_ACTION = BuildConfig.APPLICATION_ID + ".AudioCache.action.START";
    public final static String LOAD_CACHE_ACTION = BuildConfig.APPLICATION_ID + ".AudioCache.action.LOAD_CACHE";
    public final static String SAVE_CACHE_ACTION = BuildConfig.APPLICATION_ID + ".AudioCache.action.SAVE_CACHE";
    public final static String DOWNLOAD_ACTION = BuildConfig.APPLICATION_ID + ".AudioCache.action.DOWNLOAD";
    public final static String DELETE_ACTION = BuildConfig.APPLICATION_ID + ".AudioCache.action.DELETE";
    public final static String SET_ITEM_ACTION = BuildConfig.APPLICATION_ID + ".AudioCache.action.SET_ITEM";

    /**
     * Extra keys shared with callers and the helper services; every name is prefixed with the
     * application id.
     */
    public final static String FILENAME_EXTRA = BuildConfig.APPLICATION_ID+".extra.FILENAME";
    public final static String ONLY_IF_CHANGED_EXTRA = BuildConfig.APPLICATION_ID+".extra.ONLY_IF_CHANGED";
    public final static String FROM_URI_EXTRA = BuildConfig.APPLICATION_ID + ".extra.FROM_URI";
    public final static String TO_PATH_EXTRA = BuildConfig.APPLICATION_ID + ".extra.TO_PATH";
    public final static String OVERWRITE_EXTRA = BuildConfig.APPLICATION_ID + ".extra.OVERWRITE";
    public final static String ERROR_MESSAGE_EXTRA = BuildConfig.APPLICATION_ID + ".extra.ERROR_MESSAGE";
    public final static String STATUS_EXTRA = BuildConfig.APPLICATION_ID + ".extra.STATUS";
    public final static String MERGE_AND_DELETE_EXTRA = BuildConfig.APPLICATION_ID + ".extra.MERGE_AND_DELETE";
    public final static String KEY_EXTRA = BuildConfig.APPLICATION_ID + ".extra.KEY";
    public final static String ACCEPT_HEADER_EXTRA = BuildConfig.APPLICATION_ID + ".extra.ACCEPT_HEADER";
    public final static String TIMESTAMP_EXTRA = BuildConfig.APPLICATION_ID + ".extra.TIMESTAMP";
    public static final String AUTOPLAY_EXTRA = BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT_EXTRA = BuildConfig.APPLICATION_ID + ".extra.AUTOPLAY_INTENT";

    /**
     * Extras used only between this service and its helpers, or in its own error and status
     * broadcasts.
     */
    private static final String FILE_EXTRA = BuildConfig.APPLICATION_ID + ".extra.FILE";
    private static final String PATH_EXTRA = BuildConfig.APPLICATION_ID + ".extra.PATH";
    private static final String PROGRESS_BYTES_EXTRA = BuildConfig.APPLICATION_ID + ".extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA = BuildConfig.APPLICATION_ID + ".extra.TOTAL_BYTES";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA =
            BuildConfig.APPLICATION_ID + ".extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Local broadcasts sent to the app. Each carries CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must include that category or it will not match.
     */
    public static final String BROADCAST_DOWNLOADING_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.DELETED";

    public static final String LOADED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.LOADED";
    public static final String SAVED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.SAVED";
    public static final String CANCELLED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.CANCELLED";
    public static final String STATUS_CHANGE_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions exchanged with the helper services. The receivers registered in onCreate filter on
     * the broadcast actions, and the two action names are sent as requests.
     */
    private static final String DOWNLOADER_CANCEL_ACTION =
            BuildConfig.APPLICATION_ID + ".FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED_ACTION =
            BuildConfig.APPLICATION_ID + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING_ACTION =
            BuildConfig.APPLICATION_ID + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS_ACTION =
            BuildConfig.APPLICATION_ID + ".FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED_ACTION =
            BuildConfig.APPLICATION_ID + ".FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR_ACTION =
            BuildConfig.APPLICATION_ID + ".FileDownloader.broadcast.ERROR";

    private static final String SAVER_SAVED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_LOADED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_SET_DOWNLOADED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR_ACTION =
            BuildConfig.APPLICATION_ID + ".AudioCacheUpdater.broadcast.ERROR";

    /**
     * SharedPreferences file holding one boolean per cache file whose merge load found no file.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    private final static String ITEM_NOT_FOUND_MSG_PREFIX = "notfound";

    /**
     * Cuts at the last '/', or at the last '\' if there is no '/'. For example, a/b/c.mp3 gives
     * c.mp3, dir\x.mp3 gives x.mp3, a plain name is returned unchanged, and null gives an empty
     * string.
     */
    private static String baseName(String filename) {
        if (filename == null) { return "";}
        int i = filename.lastIndexOf('/');
        if (i < 0) {
            i = filename.lastIndexOf('\\');
        }
        if (i >= 0) { filename = filename.substring(i+1);}
        return filename;
    }

    /**
     * Static, so it outlives any one service instance and is shared by all of them in the process.
     * It is created lazily as a ConcurrentHashMap on the first put.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Counts showForeground calls not yet matched by decrementForeground; the notification is
     * removed when the count returns to zero.
     */
    private int foregroundCount;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds, and the cache counts as unsaved
     * while the change time is later. saveStartTime records when the save in flight began.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Empty means cache is an in-memory map not tied to any file, and loadCache merges such a map
     * into the next file it loads.
     */
    private String currentFile = "";
    /**
     * savingFile and loadingFile name the save and the load in flight and are empty when idle.
     * They stay null until onCreate sets them, and a null value still lets startSaver and loadFile
     * proceed.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A file to load once the saver is idle; it is cleared when that load starts or completes.
     */
    private String pendingFile = "";
    /**
     * URIs with a download in flight, or null when there are none.
     */
    private Set<String> downloadingFiles;

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Saves through a live instance when the caller has one. Otherwise the service is started with
     * ONLY_IF_CHANGED_EXTRA, which saves only if a running instance already has changes; a newly
     * created instance has none.
     */
    static void requestSave(Context context, AudioCacheService service) {

        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent i = new Intent(AudioCacheService.SAVE_CACHE_ACTION, null, context.getApplicationContext(), AudioCacheService.class);
            i.putExtra(AudioCacheService.ONLY_IF_CHANGED_EXTRA, true);
            context.startService(i);
        }
    }

    /**
     * Each call raises the count and posts the foreground notification again under the same id, so
     * repeated calls still show a single notification.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The count is clamped at zero, so an extra decrement cannot push it negative. For example,
     * two downloads give a count of 2. The first finish leaves 1 and the notification stays; the
     * second reaches 0, starts a save if anything changed and removes the notification.
     */
    private void decrementForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves under currentFile; when currentFile is empty, startSaver rejects the name and nothing
     * is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile);
        }
    }

    private void updateChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Saves unconditionally, even with no changes, after registering cache under currentFile.
     */
    private void saveCurrent() {
        putCacheMap(currentFile, cache);

        startSaving(currentFile);
    }

    /**
     * The preference key is notfound_ followed by the file name, so old.cache becomes
     * notfound_old.cache. apply writes to disk in the background, but later reads in this process
     * see the value at once.
     */
    private static void setNotFound(Context context, String key) {
        if (key !=null && key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(ITEM_NOT_FOUND_MSG_PREFIX+"_"+key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty key.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean notFound = false;
        if (key !=null && key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                // A key that was never written reads as false.
                notFound = settings.getBoolean(ITEM_NOT_FOUND_MSG_PREFIX+"_"+key, false);
            }
        }
        return notFound;
    }

    /**
     * Both times start at 0, so a new instance reports no changes until a status change or a load
     * bumps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A second request for the name already loading is dropped, not queued. The loader is started
     * with plain startService, while the saver and updater use startForegroundService.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    private void startSaving(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A request for the file already being saved is dropped, not queued. The map is registered in
     * caches under the file name before the intent, which carries only that name, is sent.
     * ContextCompat uses startForegroundService on Android O and later and startService below
     * that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra(FILENAME_EXTRA, filename);
            savingFile = filename;
            // This start time becomes lastSaveTime when the save succeeds, so changes made while
            // the save runs remain unsaved.
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes cacheFileName current. If no map is registered under that name, a new empty map is
     * registered and a load is started; the old in-memory map is left out until the load result
     * merges its replacement. Otherwise the registered map gets this service's callbacks and, when
     * keepCurrent is set, takes in the old map's entries before replacing it.
     */
    private void changeCache(String cacheFileName, boolean keepCurrent) {
        AudioCacheMap newCache = getCacheMap(cacheFileName);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusCallback = statusCallback;

            putCacheMap(cacheFileName, cache);
            loadFile(cacheFileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;

            if (keepCurrent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        currentFile = cacheFileName;
    }

    /**
     * Returns true only for a name other than currentFile that has a map in caches. That map takes
     * in the current cache's entries and becomes the current cache under currentFile. The source
     * file is then deleted, marked as not found and removed from caches.
     */
    private boolean mergeAndDelete(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 &&
                !cacheFilename.equals(currentFile)) {
            AudioCacheMap oldCache = AudioCacheService.getCacheMap(cacheFilename);
            if (oldCache != null) {

                if (oldCache != null) {
                    oldCache.deleteCallback = deleteCallback;
                    oldCache.statusCallback = statusCallback;

                    if (oldCache != cache && cache != null) {
                        oldCache.merge(cache);
                    }

                    cache = oldCache;
                    putCacheMap(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // FileDeleteTask deletes the file and its result is not used.
                File cacheFile = getFileStreamPath(cacheFilename);
                final String cacheFilePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists())
                {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    // the outcome is not reported
                }
            });
                    deleteTask.execute(cacheFilePath);
                }

                // Marking the name as not found and removing it from caches keeps loadAndMerge
                // from loading it again.
                setNotFound(this, cacheFilename);
                AudioCacheService.putCacheMap(cacheFilename, null);

                return true;
            }

        }
        return false;
    }

    /**
     * The set is created on first use and set back to null by removeDownloading once it is empty,
     * so every reader must handle null.
     */
    private void markDownloading(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new android.support.v4.util.ArraySet<>();
        }
        downloadingFiles.add(key);
    }

    /**
     * Returns false for a null key and when no download is in flight.
     */
    final boolean isDownloading(String key) {
        return downloadingFiles != null && key != null && downloadingFiles.contains(key);
    }

    private void removeDownloading(String key) {
        if (downloadingFiles != null) {
            downloadingFiles.remove(key);
            if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
            }
        }
    }

    /**
     * One builder is reused for every notification and has channel id audio_cache, created in
     * onCreate. Callers change this single builder, so a value one caller sets, such as progress,
     * stays on later notifications unless it is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process receive them.
     */
    final void broadcastLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(LOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, fromUri);
        broadcast.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Copies every extra of the downloader's reply first, then sets the cache file name, key and
     * path on top. The updater is started as a foreground service.
     */
    private void requestUpdate(String cacheFilename, String key, String path, Intent intent) {
        if (cacheFilename !=null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() &&
            path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent(UPDATER_SET_DOWNLOADED_ACTION, null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, cacheFilename);
            updateIntent.putExtra(KEY_EXTRA, key);
            updateIntent.putExtra(PATH_EXTRA,  path);
            android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {

        // notify any listeners that an error has occurred
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        broadcast.putExtra(FILE_EXTRA, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends no message and an empty FILE_EXTRA; it is used when no file or message is known.
     */
    final void broadcastError() {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILE_EXTRA, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, fromUri);
        broadcast.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, fromUri);
        broadcast.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, fromUri);
        broadcast.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(CANCELLED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder that wraps this instance, giving clients direct
        // access to the final methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, the channel must exist before a notification can use it. It has
        // low importance, no lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already built a cache, so it is replaced only if it is null or
        // the shared EMPTY map. statusCallback is attached here because it is declared after cache
        // and was still null when cache was built.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusCallback = statusCallback;

        // Each receiver registers with LocalBroadcastManager, and onDestroy unregisters the same
        // objects.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(DOWNLOADER_DOWNLOADED_ACTION);
            downloadFilter.addAction(DOWNLOADER_DOWNLOADING_ACTION);
            downloadFilter.addAction(DOWNLOADER_PROGRESS_ACTION);
            downloadFilter.addAction(DOWNLOADER_CANCELLED_ACTION);
            downloadFilter.addAction(DOWNLOADER_ERROR_ACTION);
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED_ACTION);
            saverFilter.addAction(SAVER_CANCELLED_ACTION);
            saverFilter.addAction(SAVER_ERROR_ACTION);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The saver and loader markers are set to empty to mark them idle once their
                // receivers are listening.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED_ACTION);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND_ACTION);
            loaderFilter.addAction(LOADER_CANCELLED_ACTION);
            loaderFilter.addAction(LOADER_ERROR_ACTION);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(UPDATER_SAVED_ACTION);
            loaderFilter.addAction(UPDATER_CANCELLED_ACTION);
            loaderFilter.addAction(UPDATER_ERROR_ACTION);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, loaderFilter);
            }
        }
    }

    /**
     * Receivers are removed first so no helper reply reaches a destroyed instance. The save then
     * starts while cache is still set. The callbacks are detached last because the map can stay in
     * the static caches table, and it must not call into this instance afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service for these
     * commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {

            return START_NOT_STICKY;
        }

        if (action.equals(SAVE_CACHE_ACTION)) {
            // An empty or missing file name falls back to currentFile. With both empty, startSaver
            // rejects the name and no save starts.
            String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);
            if ((cacheFilename == null || cacheFilename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                cacheFilename = currentFile;
            }
            // ONLY_IF_CHANGED_EXTRA skips the save when lastChangeTime is not later than
            // lastSaveTime; without it the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                startSaving(cacheFilename);
            }
            return START_NOT_STICKY;
        }

        if (action.equals(LOAD_CACHE_ACTION)) {
            // The same currentFile fallback applies, and loadFile ignores an empty name or the
            // name already loading.
            String cacheFilename = intent.getStringExtra(FILENAME_EXTRA);
            if ((cacheFilename == null || cacheFilename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                cacheFilename = currentFile;
            }
            loadFile(cacheFilename);

            return START_NOT_STICKY;
        }

        if (action.equals(SET_ITEM_ACTION)) {
            return START_NOT_STICKY;
        }

        if (action.equals(DELETE_ACTION)) {
            String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
            deleteItem(fromUri);
            return START_NOT_STICKY;
        }

        // The extras are passed straight to downloadFile, and its boolean result is dropped.
        if (action.equals(DOWNLOAD_ACTION)) {
            String fromUri = intent.getStringExtra(FROM_URI_EXTRA);

            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored.
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap cache) {
        if (cacheFilename !=null && cacheFilename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(cacheFilename, cache);
                } else {
                    caches.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been stored.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename !=null && cacheFilename.length() > 0) {
            return caches != null ? caches.get(cacheFilename) : null;
        }
        return null;
    }

    /**
     * Passed to every AudioCacheMap this service adopts. It reports a deleted file or an error
     * message containing the path.
     */
    final private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback () {

        @Override
        public void onDelete(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in text order, so deleteCallback must stay above this line.
     * statusCallback comes later and is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Every status change marks the cache as unsaved. It is broadcast with the status name and the
     * key in FILE_EXTRA, then forwarded to statusListener if one is set.
     */
    final private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            updateChangeTime();

            Intent statusIntent = new Intent();
            statusIntent.setAction(AudioCacheService.STATUS_CHANGE_ACTION);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(STATUS_EXTRA, status.name());
            statusIntent.putExtra(AudioCacheService.FILE_EXTRA, key);
            broadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener statusListener;

    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            return cache.getProgress(key);
        }

                return -1;
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets the cache's saved flag for the key.
     */
    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setSaved(key, flag);
        }
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final boolean download(String fromUri, boolean autoplay) {
        // Never forces a new download and has no pending intent to fire.
        return downloadFile (fromUri, false, autoplay, null);
    }

    public final boolean downloadFile(String fromUri, boolean overwrite,
                                boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already downloading returns true at once and adds no second foreground hold, so
        // duplicate requests cannot raise foregroundCount.
        if (isDownloading(fromUri)) {
            return true;
        }

        // keep the service in the foreground while downloads are pending
        showForeground( getNotificationBuilder()
                .setContentText("")
                .build() );

        // Every path that does not start a download calls decrementForeground to undo the
        // showForeground above. Only a started download keeps the hold until a downloader or
        // updater reply releases it.
        if (cache != null && fromUri !=null && fromUri.length() > 0) {

            // Unless overwrite is set, an item flagged as saved whose file still exists is marked
            // READY and reported as already in the cache. A saved item whose file is gone falls
            // through to a new download.
            if (!overwrite && cache.isSaved(fromUri))
            {
                String cacheFileName = cache.getFilePath(fromUri);
                if (new File(cacheFileName).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, cacheFileName);
                    decrementForeground();
                    return true;
                }
            }

            // With no network the method returns false and the item's status is not changed.
            if (NetworkUtils.isNetworkAvailable()) {

                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File destDir = new File(cache.getDirectory());
                destDir.mkdirs();

                // The new file name is assigned before the path is read, so TO_PATH_EXTRA points
                // at that name.
                String newFileName = cache.newFileName(fromUri);
                cache.setFileName(fromUri, newFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, fromUri);
                intent.putExtra(TO_PATH_EXTRA, cache.getFilePath(fromUri));
                intent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
                intent.putExtra(AUTOPLAY_EXTRA, autoplay);
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
                }
                // The downloader is always told false here. The overwrite argument only decides
                // whether the saved-file check above is skipped.
                intent.putExtra(OVERWRITE_EXTRA, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA,
                        unacceptableMimeTypes);

                startService(intent);
                // The URI is marked after the downloader starts; the DOWNLOADING broadcast marks
                // it again, which has no further effect.
                markDownloading(fromUri);

                return true;

            }
        }
        decrementForeground();
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only QUEUED or DOWNLOADING items get a cancel request, and any other state sends
            // nothing. The request carries currentFile the same way download requests do.
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_CANCEL_ACTION, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(FROM_URI_EXTRA, fromUri);
                intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any saved key, even when its path is empty and nothing changes, and before
     * an asynchronous delete has finished. Unsaved, empty or null keys return false.
     */
    public final boolean deleteItem(String key) {
        if (cache != null && key !=null && key.length() > 0 &&
                cache.isSaved(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File audioFile = new File(path);
                // An existing file is cleared from the cache only after FileDeleteTask reports
                // success. A file already gone is cleared at once and no DELETED broadcast is
                // sent.
                if (audioFile.exists()) {
                    FileDeleteTask deleteAudioTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setSaved(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteAudioTask.execute(path);
                } else {
                    cache.setSaved(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * These lookups read the current cache and return a neutral value when there is none:
     * CacheItem.empty(), false, or an empty string.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final boolean isSaved(String key) {
        if (cache != null) {
            return cache.isSaved(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Switches the current cache. For example, with a.cache current, a request for b.cache saves
     * a.cache and then makes b.cache current without merging. With no current file, the in-memory
     * entries are merged into b.cache. A request for a.cache itself changes nothing. An empty name
     * is ignored.
     */
    public final void loadCache(String newCacheFileName) {
        if (newCacheFileName.length() > 0) {

            // an existing cache is carried over into the new one
            if (cache != null) {
                // the requested cache is already the current one
                if (newCacheFileName.equals(currentFile))
                {
                    return;
                }

                // with no current cache file, merge the existing cache into the new one;
                //    otherwise save it first
                if (currentFile != null && currentFile.length() > 0) {
                    // saveCurrent registers the old map under the old name and starts its save
                    // before changeCache replaces cache.
                    saveCurrent();
                } else {
                    changeCache(newCacheFileName, true);
                    return;
                }
            }

            changeCache(newCacheFileName, false);
        }
    }

    /**
     * Starts a load flagged for merging. The loader receiver passes the result to mergeAndDelete,
     * so the file's entries join the current cache and the file is removed. Names marked as not
     * found, currentFile itself and empty names are skipped.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename))  {
            if (!filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FILENAME_EXTRA, filename);
                intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
                startService(intent);
            }
        }
    }

}
