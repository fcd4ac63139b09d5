package com.quatera.pokey.model;

import android.content.Context;

/**
 * App facts used in tracker events.
 */
public class AppEvent {
    /** The app's label as the launcher shows it. */
    public static String getAppName(Context context) {
        // loadLabel falls back to the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
