package com.lordenia.gims.sans.net;

import java.util.Locale;

final class TimeFormatter {

    /**
     * Formats a position in milliseconds as m:ss, for example 83000 as 1:23.
     */
    static String format(int millis) {
        // Negative input counts as 0. Leftover milliseconds are dropped (83999 gives 1:23), and
        // minutes never roll into hours (3600000 gives 60:00).
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
