/*
 * Turns milliseconds into a clock string, clamping negative values to 0 and dropping the
 * sub-second part: 3725000 gives "1:02:05" and 65000 gives "1:05".
 */
package com.bravenix.india.momohabbatein;

import java.util.Locale;

/**
 * Track times as m:ss, and h:mm:ss from one hour up.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
