/*
 * Works on the named cache file in the foreground: it uses the map AudioCacheService holds for
 * that file or, when there is none, reads a private map from disk, with a missing file giving an
 * empty one. It records the download's file name, saved flag and status, then writes the file. A
 * map created here is not registered with AudioCacheService.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in a cache file that is not the current one, AUDIO_CACHE_FILENAME,
 * and saves that file. Broadcasts SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = BuildConfig.APPLICATION_ID + ".AudioCacheUpdater.broadcast.";
    /**
     * Holds the full path of the downloaded file; only its last segment is stored in the map.
     */
    private static final String PATH_EXTRA = BuildConfig.APPLICATION_ID + ".extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast, not even ERROR.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.KEY_EXTRA);
        String path = intent.getStringExtra(PATH_EXTRA);
        // The broadcast starts as ERROR and is replaced only after writeFile succeeds.
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // Example: "/x/audio_cache/12345_a.mp3" stores "12345_a.mp3", which getFilePath
            // resolves against the map's own directory. A null key or path throws here, which the
            // catch below reports as ERROR.
            map.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
            // The three setters each notify the listener and evict; DOWNLOADED is set last, so a
            // status listener sees the file name and saved flag already set.
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeFile(this, filename);
            broadcast = new Intent(BROADCAST + "SAVED");
            // Copies every extra of the request, PATH included, into the SAVED broadcast.
            broadcast.putExtras(intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.KEY_EXTRA, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification once the queue is empty and the service stops.
        stopForeground(true);
        super.onDestroy();
    }
}
