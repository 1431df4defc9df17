package com.brirolia.meliavideoshot;

import java.util.Locale;

/** Playback times for the screens. */
public final class TimeFormat {
    /** A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
