package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, for example once an interstitial has closed.
 */
public class StartActivityAction implements Runnable {
    private final Context context;
    private final Intent intent;

    public StartActivityAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
