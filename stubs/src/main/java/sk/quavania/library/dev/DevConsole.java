/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the developer console writes to the Android log.
 */
package sk.quavania.library.dev;

import android.util.Log;

public class DevConsole {
    private static final String TAG = "DevConsole";

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logEnvironmentalValue(String name, String value) {
        Log.i(TAG, name + ": " + value);
    }
}
