package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, for texts that have no track to name.
 */
public final class AppNameProvider {

    /** The string resource of the app's label. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string of nameRes, or the app's label when nameRes names no string.
     */
    public static String getName(Context context, int nameRes) {
        try {
            if (nameRes > 0) {
                return context.getString(nameRes);
            }
        } catch (Resources.NotFoundException e) {
            // fall back to the label
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
