package com.quatera.pokey.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the ids that crash reports are tagged with: a user id and the participant, android and
 * device ids as custom keys.
 */
public class CrashlyticsHandler {
    private static String userId = null;
    private static final Map<String, String> customKeys = new HashMap<>();

    /** The same id as FirebaseHandler's, so both reports can be matched. */
    public static String createFirebaseId(String participantId, String androidId) {
        return FirebaseHandler.createFirebaseId(participantId, androidId);
    }

    /**
     * Synchronized like setCustomId, since both touch the shared static state.
     */
    public static synchronized void initialize(String id) {
        userId = id;
    }

    public static synchronized void setCustomId(String participantId, String androidId, String deviceId) {
        customKeys.put("participant_id", participantId);
        customKeys.put("android_id", androidId);
        customKeys.put("device_id", deviceId);
        // Each call replaces all three keys; this line is written only in a debug build.
        Debug.log("CrashlyticsHandler: user " + userId + ", keys " + customKeys, false);
    }
}
