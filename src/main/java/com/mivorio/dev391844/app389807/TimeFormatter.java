/*
 * Formats a millisecond count as a clock-style duration.
 */
package com.mivorio.dev391844.app389807;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input counts as zero; any remainder under a second is dropped.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // E.g. 3723000 ms is 3723 s, giving "1:02:03"; 59000 ms gives "0:59".
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
