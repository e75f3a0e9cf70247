package com.draronex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Formats a time in milliseconds with the pattern, in the device time zone.
     */
    public static String getDate(long millis, String pattern) {
        // A new formatter for each call, since SimpleDateFormat is not thread-safe; it uses the
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(millis));
    }
}
