package com.quatera.talkonlinepanel;

import android.content.Context;
import android.os.Build;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.quatera.pokey.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers the screens share: app and device details for the help e-mail and the about
 * screen, and the support settings this build ships as string resources.
 */
public class UiUtils {

    /**
     * Legacy person id that several Italian households were given by mistake; their real person id
     * is looked up by device id in italyDeviceIdMap.
     */
    public static final String ITALY_PROBLEMATIC_PERSON_ID = "98";

    /**
     * Legacy device id to the person id that device really belongs to. It is filled per deployment;
     * without an entry the legacy person id is kept.
     */
    public static final Map<String, String> italyDeviceIdMap = new HashMap<>();

    public static String getApplicationName(Context context) {
        // The manifest label, which may come from a resource, as plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getApplicationVersion() {
        // The version name of this app's build, from its own BuildConfig.
        return BuildConfig.VERSION_NAME;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        // Maker and model joined by a space: maker "M" and model "X1" give "M X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getExternalMemberId(Tracker tracker) {
        // The tracker's participant id serves as the external member id.
        return tracker.getParticipantId();
    }

    /**
     * An empty address hides the help screen's contact button.
     */
    public static String getSupportEmail(Context context) {
        return context.getString(R.string.support_email);
    }

    /**
     * The name of a string resource that replaces the help text; empty keeps the default text.
     */
    public static String getCustomHelpTextKey(Context context) {
        return context.getString(R.string.custom_help_text_key);
    }

    /**
     * What fills the %s of a custom help text.
     */
    public static String getCustomHelpContact(Context context) {
        return context.getString(R.string.custom_help_contact);
    }

    /**
     * Only a well-formed http or https address can be opened in a browser.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }
}
