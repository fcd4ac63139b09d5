package com.quatera.pokey.util;

import android.content.Context;

/**
 * Receives the result of an AppHibernationCheckTask on the main thread.
 */
public interface AppHibernationCheckInterface {
    /** whitelistState is true when the app is exempt from the unused-app restrictions. */
    void appHibernationCheckTaskCompleted(Boolean whitelistState, Context context);
}
