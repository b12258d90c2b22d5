package com.galravo.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public final class StDateUtil {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private StDateUtil() {
    }

    /**
     * @param time    milliseconds since the epoch
     * @param pattern SimpleDateFormat pattern, null for "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern, Locale.getDefault())
                .format(new Date(time));
    }

    /**
     * @return the current time as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurrentTime() {
        return formatTime(System.currentTimeMillis(), null);
    }
}
