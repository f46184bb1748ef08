/*
 * Converts between epoch seconds and formatted text in the default locale and time zone.
 */
package com.belnovio.p2pplayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * The time now in epoch seconds.
     */
    static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    static String formatTime(long seconds, String pattern) {
        // Seconds are scaled back to milliseconds for Date; a new formatter is built on each call,
        // so concurrent callers share no formatter.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    static String formatNow(String pattern) {
        return formatTime(getCurrentTime(), pattern);
    }
}
