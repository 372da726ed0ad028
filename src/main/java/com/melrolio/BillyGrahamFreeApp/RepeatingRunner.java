package com.melrolio.BillyGrahamFreeApp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until reset(). The screens use
 * it to blink the time of a paused track.
 */
public class RepeatingRunner implements Runnable {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public RepeatingRunner(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void reset() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
