/*
 * Answers whether a network is connected, whether that network is Wi-Fi, and whether external
 * storage is mounted, reaching the connectivity service through the current application.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. They take no Context, so they ask the running application for its
 * connectivity service.
 */
public final class NetworkUtils {

    /**
     * Null when there is no current application, no connectivity service or no active network, and
     * both network checks then answer false.
     */
    private static NetworkInfo activeNetwork() {
        Application application = android.app.ActivityThread.currentApplication();
        if (application == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED means mounted with read and write access, so a read-only mount answers
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
