/*
 * Turns milliseconds, seconds and byte counts into the strings the screens show. Digits use
 * Locale.US, while file sizes use the context's own formatting.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Times and byte counts as the screens show them. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position in ms as m:ss, or h:mm:ss from an hour on. */
    static String formatPosition(int positionMillis) {
        // A negative position shows as 0:00, and the division drops the leftover milliseconds,
        // e.g. 59999 gives 0:59.
        return formatDuration(Math.max(positionMillis, 0) / 1000);
    }

    /** A length in seconds as m:ss, or h:mm:ss from an hour on. */
    static String formatDuration(int seconds) {
        // For example, 3725 seconds gives hours 1, minutes 62 % 60 = 2 and secs 5, so "1:02:05";
        // 125 gives "2:05". Negative input is not clamped here.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** format gets the downloaded and the total size, e.g. "1.2 MB" and "3.4 MB". */
    static String formatDownloadProgress(Context context, long downloadedBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, downloadedBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatDownloadedBytes(Context context, long downloadedBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, downloadedBytes));
    }

    /** Bytes in KiB, so that progress bars over large files stay within int. */
    static int toProgressUnits(long bytes) {
        // Integer division drops the remainder, e.g. 1023 bytes gives 0 units and 3145728 gives
        // 3072.
        return (int) (bytes / 1024);
    }
}
