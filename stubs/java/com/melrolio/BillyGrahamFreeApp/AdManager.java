package com.melrolio.BillyGrahamFreeApp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it shows no ad. A banner's
 * container stays empty, and an interstitial's follow-up action runs at once, as it would when no
 * interstitial is ready.
 */
public final class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void resume() {
        // no ad is loaded, so none is refreshed
    }

    public static void showInterstitial(Activity activity, Runnable afterwards) {
        afterwards.run();
    }

    public static void onActivityStopped(Activity activity) {
        // no ad holds on to the activity
    }
}
