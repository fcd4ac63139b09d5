package com.quatera.pokey.sync;

import android.content.Context;

import com.quatera.pokey.configuration.Settings;

import java.util.Date;

/**
 * The difference between the backend's clock and the device's, learnt from the Date header of the
 * backend's answers, so that times sent to the backend are on its clock.
 */
public class TimeServerSync {

    /**
     * Stores server time minus device time and marks the difference verified. The Date header has
     * whole seconds, so the difference is exact to about a second.
     */
    public static void setServerTime(Context context, long serverTimeMillis) {
        Settings settings = new Settings(context);
        // Example: server at 10:00:05 and device at 10:00:00 give 5000; the answer's travel time
        // is not subtracted.
        settings.setTimeDifference(serverTimeMillis - System.currentTimeMillis());
        settings.setTimeDiffVerified(true);
    }

    /** Server time minus device time in milliseconds; 0 until a server answer was seen. */
    public static long getTimeDifference(Context context) {
        return new Settings(context).getTimeDifference();
    }

    public static Date getCorrectedTime(Context context, Date date) {
        // Adds the difference: a device time of 12:00:00 with a difference of -2000 becomes
        // 11:59:58.
        return new Date(date.getTime() + getTimeDifference(context));
    }

    public static boolean isTimeDiffVerified(Context context) {
        return new Settings(context).isTimeDiffVerified();
    }
}
