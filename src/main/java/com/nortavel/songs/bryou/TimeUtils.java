package com.nortavel.songs.bryou;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeUtils {

    private TimeUtils() {
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on. */
    static String formatTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
