package com.jacobsmedia.util;

import java.util.Locale;

/**
 * Text forms of values shown in the players.
 */
public class Formats {

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
