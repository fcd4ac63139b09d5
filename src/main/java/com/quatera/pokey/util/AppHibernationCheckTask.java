package com.quatera.pokey.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.quatera.pokey.configuration.Settings;

/**
 * Asks whether the app is exempt from the unused-app restrictions (app hibernation), keeps the
 * answer in Settings and reports it to the listener on the main thread.
 */
public class AppHibernationCheckTask {
    private final Context context;
    private final AppHibernationCheckInterface listener;

    public AppHibernationCheckTask(Context context, AppHibernationCheckInterface listener) {
        // The application context, since it is used on the worker thread and handed to the
        // listener.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * The status future is waited for on a thread of its own, since it may block on the package
     * manager. Without an answer the app counts as not whitelisted.
     */
    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean whitelisted = false;
            try {
                int status = PackageManagerCompat.getUnusedAppRestrictionsStatus(context).get();
                // Only DISABLED means the restrictions are off for this app; every other status,
                // errors included, counts as not whitelisted.
                whitelisted = status == UnusedAppRestrictionsConstants.DISABLED;
            } catch (Exception e) {
                Debug.log("Exception in AppHibernationCheckTask: " + e);
            }
            // Stored before the post, so the listener can already read the new value from
            // Settings.
            new Settings(context).setAppHibernationWhitelistedSetting(whitelisted);
            final boolean whitelistState = whitelisted;
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.appHibernationCheckTaskCompleted(whitelistState, context);
                }
            });
        }).start();
    }
}
