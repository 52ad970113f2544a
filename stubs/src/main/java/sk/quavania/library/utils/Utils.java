/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.utils;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    private static final int DEFAULT_COLOR = Color.GRAY;

    /**
     * Formats seconds since the epoch in UTC, so that a count of seconds formatted as "HH:mm:ss"
     * reads as a duration.
     */
    public static String convertTimestamp(int seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000L));
    }

    /**
     * Parses a colour as the backend sends it ("#RRGGBB"); null or an unreadable value gives grey.
     */
    public static int parseColor(String color) {
        if (color == null) {
            return DEFAULT_COLOR;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }
}
