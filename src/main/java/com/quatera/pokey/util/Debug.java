package com.quatera.pokey.util;

import android.content.Context;
import android.util.Log;

import com.quatera.pokey.Version;

/**
 * The library's log. Lines go to android.util.Log under the tag "pokey" unless a tag is given.
 */
public class Debug {
    private static final String TAG = "pokey";
    /**
     * Empty until initialize, so earlier lines start with ": "; a null context keeps the previous
     * name.
     */
    private static String packageName = "";

    public static void initialize(Context context) {
        if (context != null) {
            packageName = context.getPackageName();
        }
    }

    public static void log(String message) {
        log(TAG, message);
    }

    /**
     * A line marked not important is written only in a debug build of the library.
     */
    public static void log(String message, boolean important) {
        if (important || Version.debug) {
            log(TAG, message);
        }
    }

    public static void log(String tag, String message) {
        Log.d(tag, packageName + ": " + message);
    }
}
