/*
 * Takes a track from an intent, copies its audio into the shared Ringtones, Notifications or
 * Alarms folder, and registers the copy in the media store with flags for the chosen sound type.
 * It then makes the copy that type's default sound. From Android Q on, the media store creates the
 * file and the audio is written into its stream; on earlier versions the file is written directly
 * and a row pointing at its path is inserted. open chooses the audio source and copy moves the
 * bytes. The outcome goes out as a local broadcast: RINGTONE_SET, or ERROR with the exception's
 * message.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, a downloaded file or a server's file) to external storage, adds it
 * to the media store as a ringtone, notification sound or alarm, and makes it that default sound.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = BuildConfig.APPLICATION_ID + ".SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The success intent is built first and replaced in the catch block, so exactly one
        // broadcast is sent whichever way the work ends.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item == null || item.streamType.isLive()) {
                throw new IOException("A live stream cannot be a ringtone");
            }
            if (!NetworkUtils.isStorageAvailable()) {
                throw new IOException(getString(R.string.error_external_storage_not_available));
            }
            // Any type other than notification or alarm, including the ringtone default used when
            // the extra is absent, lands in the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only a name ending in .wav is labelled WAV; every other name is labelled MPEG audio.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File copy = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(copy));
                // Before Q the row has to carry the file's absolute path, and the content uri for
                // the insert is derived from that same path.
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + copy);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failure such as a null uri on the item still
            // ends in an ERROR broadcast rather than a crash.
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Both streams are closed whether or not the copy succeeds, output first; a read of zero or
     * fewer bytes ends the loop.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /** The track's audio: the asset, the cache's copy, or the file on its server. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset name, so folder "sermons" and uri
            // "a.mp3" open "sermons/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        // The cached copy is used only when the cache map exists, marks the uri as saved and the
        // file is still on disk; otherwise the audio comes from the local path or over the
        // network.
        if (cache != null && cache.isSaved(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return item.isLocal() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }
}
