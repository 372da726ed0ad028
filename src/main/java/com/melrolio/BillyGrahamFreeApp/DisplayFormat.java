package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and sizes as the screens show them.
 */
public final class DisplayFormat {

    /**
     * "m:ss", or "h:mm:ss" from an hour on; 0 and negative times give "0:00".
     */
    public static String formatTime(int millis) {
        return formatDuration(Math.max(0, millis) / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills a pattern such as "Downloading %1$s of %2$s" with the two sizes, "1.2 MB" style.
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    public static String formatBytesProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * The size in kilobytes, which keeps any file a progress bar shows within an int.
     */
    public static int formatByteSize(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
