package com.melrolio.BillyGrahamFreeApp;

import android.os.AsyncTask;

/**
 * Finds the track info of one track off the main thread and hands it to its callback: null when
 * it could not be fetched, TrackInfo.empty() when there is none.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Callback {
        void onTrackInfo(TrackInfo info);

        /** Told when the task was cancelled; a callback with nothing pending ignores it. */
        default void onTaskCancelled() {
        }
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled(TrackInfo info) {
        callback.onTaskCancelled();
    }
}
