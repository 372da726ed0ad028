/*
 * Handles one load request at a time on the IntentService worker thread: the named file is parsed
 * into a fresh map, which is then either folded into the map the cache service already shares
 * under that name or registered as that map. The outcome goes out as one local broadcast. A
 * request with no file name is dropped without a broadcast.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map AudioCacheService keeps under that name, making the
 * map if there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers match the whole action: this prefix followed by LOADED, FILE_NOT_FOUND or ERROR.
     */
    private static final String BROADCAST = BuildConfig.APPLICATION_ID + ".AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(AudioCacheService.FILENAME_EXTRA) : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The file is read into its own map, so a read that fails partway leaves the shared
            // map unchanged; merge then keeps the shared map's entries, except unsaved ones the
            // file has saved.
            AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            loaded.readFile(this, filename);
            if (map != null) {
                map.merge(loaded);
            } else {
                AudioCacheService.putCacheMap(filename, loaded);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
        // intent cannot be null here, because a null intent gives a null file name and returns
        // early.
        broadcast.putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
