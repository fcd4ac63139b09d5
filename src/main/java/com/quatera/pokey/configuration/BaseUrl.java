package com.quatera.pokey.configuration;

import android.content.Context;

/**
 * The addresses of the API, by the region stored in the settings. The JVM system property
 * "pokey.baseUrl", when set, replaces the region's address, so the tracker can be pointed at a
 * backend on this machine.
 */
public class BaseUrl {
    private static String getBaseUrl(Context context) {
        // An empty property counts as unset, so the stored region's address is used.
        String override = System.getProperty("pokey.baseUrl");
        if (override != null && !override.isEmpty()) {
            return override;
        }
        // Every region, including the EU fallback getRegion gives for an unset or unknown value,
        // maps to the EU address.
        switch (new Settings(context).getRegion()) {
            case EU:
            default:
                return "https://YOUR_EU_API_HOST";
        }
    }

    public static String getRegisterDeviceUrl(Context context) {
        return getBaseUrl(context) + "/devices";
    }

    public static String getDeviceFromPincodeUrl(Context context) {
        return getBaseUrl(context) + "/devices/pincode";
    }

    /**
     * The id goes into the path as given; Java string concatenation turns a null id into the text
     * "null".
     */
    public static String getAllDevicesUrl(Context context, String participantId) {
        return getBaseUrl(context) + "/participants/" + participantId + "/devices";
    }

    public static String getAcceptedUserAgreementUrl(Context context, String id) {
        return getBaseUrl(context) + "/devices/" + id + "/user_agreement";
    }

    public static String getAcceptUserAgreementUrl(Context context) {
        // Reads the stored id on every call; before an id is stored this is null and the path
        // holds "null".
        return getAcceptedUserAgreementUrl(context, new Settings(context).getId());
    }

    /**
     * The page where the user reads the user agreement.
     */
    public static String getUserAgreementUrl(Context context) {
        return getBaseUrl(context) + "/user_agreement";
    }

    public static String getParticipantInfoUrl(Context context) {
        // The participant id is read fresh on every call; while none is stored the path ends in
        // "null".
        return getBaseUrl(context) + "/participants/" + new Settings(context).getParticipantId();
    }

    public static String getParticipantTagsUrl(Context context) {
        return getParticipantInfoUrl(context) + "/tags";
    }

    public static String getPhoneInfoUrl(Context context) {
        return getBaseUrl(context) + "/devices/" + new Settings(context).getId() + "/phone_infos";
    }

    public static String getSensicKeepAliveUrl(Context context) {
        return getBaseUrl(context) + "/devices/" + new Settings(context).getId() + "/sensic_keepalives";
    }
}
