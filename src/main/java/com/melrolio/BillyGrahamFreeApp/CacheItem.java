package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;

/**
 * What the audio cache knows of one remote file: its status, whether a downloaded copy is saved,
 * the copy's file name and the position reached in it.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelRes;

        CacheStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** True while a downloaded copy is saved. */
    public boolean flagged;
    public String fileName = "";
    /** Milliseconds played. */
    public int progress;

    /**
     * The item of a key the cache doesn't hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
