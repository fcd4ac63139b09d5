package com.quatera.pokey.discover;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's network state.
 */
public class ConnectionChecker {
    /**
     * isConnected treats only NETWORK_NONE as offline, so it must differ from the other three.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;
    public static final int NETWORK_OTHER = 3;

    /**
     * The kind of the active network: NETWORK_NONE (0) when there is no connected network.
     */
    public static int getNetworkType(Context context) {
        // A missing service and a missing active network both count as no network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not connected yet also gives NETWORK_NONE.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NETWORK_NONE;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            // Every type besides wifi and mobile, such as ethernet, ends up here.
            default:
                return NETWORK_OTHER;
        }
    }

    public static boolean isConnected(Context context) {
        return getNetworkType(context) != NETWORK_NONE;
    }

    /** The mobile network operator's name, empty without one. */
    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony, or with a null name, the empty string comes back, never null.
        String carrier = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
        return carrier == null ? "" : carrier;
    }
}
