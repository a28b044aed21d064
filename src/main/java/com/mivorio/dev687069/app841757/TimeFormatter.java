package com.mivorio.dev687069.app841757;

import java.util.Locale;

/**
 * Times of a track as the music controls show them.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, m:ss; a negative time is 0:00. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
