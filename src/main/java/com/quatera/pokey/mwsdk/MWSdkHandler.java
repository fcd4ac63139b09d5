package com.quatera.pokey.mwsdk;

import android.content.Context;

import com.cyvinex.mwsdk.MWSdkCallback;
import com.cyvinex.mwsdk.MWSdkCore;
import com.quatera.pokey.Version;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.util.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The tracker's bridge to the audio-measurement SDK. One SDK core lives per process; a start signs
 * it in with the audio account participant info stored, and it measures once its config has been
 * downloaded. The settings screen and PhoneInfo read its state through the static getters.
 */
public class MWSdkHandler {
    /**
     * Built once with the application context and reused by later starts; every getter checks it
     * for null first.
     */
    private static MWSdkCore sdkCore = null;
    private static String sdkState = "";
    private static String lastUploaded = "";
    // The SDK downloads its config again later; a config that arrives after a stop must not
    // restart measuring.
    private static boolean measuringWanted = false;

    private static final MWSdkCallback callback = new MWSdkCallback() {
        @Override
        public void onSdkEvent(eType type, eResult result, String message, boolean flag1, boolean flag2) {
            Debug.log("MWSdkHandler " + type + " " + result + ": " + message);
            // A failure of any type replaces the state with that type and the SDK's message.
            if (result == eResult.FAILURE) {
                sdkState = type + " failed: " + message;
            } else if (type == eType.CONFIG_CB && result == eResult.SUCCESS) {
                // Starts only between startMeasurement and stopMeasurement, and never a core that
                // is already active.
                if (measuringWanted && !sdkCore.getActive()) {
                    sdkCore.startMeasuring();
                }
                // A config that comes after a stop shows the SDK's message instead of Measuring.
                sdkState = sdkCore.getActive() ? "Measuring" : message;
            } else if (type == eType.AUTHENTICATION_CB) {
                sdkState = message;
            }
        }
    };

    public static void startMeasurement(Context context) {
        Settings settings = new Settings(context);
        // A later start keeps this core and its callback and only sets the panel ids and signs in
        // again.
        if (sdkCore == null) {
            sdkCore = new MWSdkCore(context.getApplicationContext(), callback, Version.debug);
        }
        // Set before signIn so the config callback that follows sees that measuring is wanted.
        measuringWanted = true;
        sdkState = "Signing in";
        // The panel is the client app the tracker was set up with, known by its API key.
        sdkCore.setPanelIds(settings.getParticipantId(), settings.getDeviceId(), settings.getApiKey());
        // Participant info may carry no audio account; the SDK reports an empty one as a failure
        // the settings screen shows. Measuring starts from the callback, after a good config.
        String username = settings.getAudioAccountUsername();
        String password = settings.getAudioAccountPassword();
        sdkCore.signIn(username != null ? username : "", password != null ? password : "");
    }

    public static void stopMeasurement(Context context) {
        // Cleared before stopping so a config that arrives later cannot start measuring again.
        measuringWanted = false;
        if (sdkCore != null) {
            sdkCore.stopMeasuring();
            // Without a core the state stays as it was.
            sdkState = "Stopped";
        }
    }

    public static boolean isRunning() {
        return sdkCore != null && sdkCore.getActive();
    }

    public static String getSDKState() {
        return sdkState;
    }

    public static String getSDKVersion() {
        return sdkCore != null ? sdkCore.getSdkVersion() : "";
    }

    /** The SDK's unique device id in hex, or empty before the SDK has been created. */
    public static String getDeviceUniqueId() {
        return sdkCore != null ? sdkCore.getDeviceId() : "";
    }

    /** The last transfer as the settings screen parses it (UTC, 2024-01-31T13:45:00.123Z), or empty. */
    public static String getLastDataTransfer() {
        long lastTransfer = sdkCore != null ? sdkCore.getLastTransferTime() : 0;
        // Zero stands for no core or no transfer yet.
        if (lastTransfer == 0) {
            return "";
        }
        // Locale.US keeps the digits ASCII whatever the device language; the Z is literal text and
        // holds only because the zone is set to UTC below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTransfer));
    }

    public static String getLastUploaded() {
        return lastUploaded;
    }

    public static void setLastUploaded(String lastUploaded) {
        MWSdkHandler.lastUploaded = lastUploaded;
    }

    /**
     * Does nothing before the first start.
     */
    public static void forceDataTransfer() {
        if (sdkCore != null) {
            sdkCore.forceDataTransfer();
        }
    }
}
