/*
 * Turns a millisecond count into a clock-style string, always using a fixed locale.
 */
package com.prideno.a_zaman;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {}

    public static String format(int millis) {
        // Negative input counts as 0 and gives "0:00". 3725000 ms is 3725 s, which is 1 hour, 2
        // minutes and 5 seconds: "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;

        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60) :
                String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
