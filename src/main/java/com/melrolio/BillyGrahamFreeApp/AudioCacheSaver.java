/*
 * Runs as a foreground service for the length of each write, so a process started through
 * startForegroundService can finish saving. Only a map that AudioCacheService already holds can be
 * written, and the file is rewritten from that map alone. ERROR covers a missing or empty file
 * name, an absent map and a failed write.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService keeps under FILENAME to that cache file, in the foreground,
 * and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = BuildConfig.APPLICATION_ID + ".AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService.
     */
    static Notification notification(Context context) {
        // Uses the notification channel id "audio_cache"; AudioCacheUpdater shows the same
        // notification under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the service is in the foreground
        // before the worker thread starts the write.
        startForeground(R.id.audio_download_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(AudioCacheService.FILENAME_EXTRA) : null;
        // A null file name never reaches getCacheMap, and the result stays ERROR.
        AudioCacheMap map = filename != null ? AudioCacheService.getCacheMap(filename) : null;
        String result = "ERROR";
        if (map != null && filename.length() > 0) {
            try {
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra may be null when the request had no file name.
        broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification once the queue is empty and the service stops.
        stopForeground(true);
        super.onDestroy();
    }
}
