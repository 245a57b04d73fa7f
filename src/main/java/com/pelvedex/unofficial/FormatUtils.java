package com.pelvedex.unofficial;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and byte-size texts for the player screens.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times
     * count as 0.
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }

    /**
     * Formats a duration in seconds like formatTime.
     */
    public static String formatDuration(long seconds) {
        return formatTime(seconds * 1000L);
    }

    /**
     * Fills a pattern holding two string arguments, the bytes done and the total, each as a
     * short size with its unit ("1.2 MB").
     */
    public static String formatDownloadProgress(Context context, long doneBytes, long totalBytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills a pattern holding one string argument, the bytes done as a short size with its unit.
     */
    public static String formatDownloadProgress(Context context, long doneBytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, doneBytes));
    }

    /**
     * Byte count in KiB, so that a progress bar's progress and max stay within int for any file
     * size while keeping their ratio. Both values of one bar must go through this method.
     */
    public static int scaleBytes(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, bytes) >> 10);
    }
}
