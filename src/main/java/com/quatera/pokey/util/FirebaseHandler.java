package com.quatera.pokey.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Sets up Firebase for the app, with an id that ties its reports to the participant and device.
 */
public class FirebaseHandler {
    private static String firebaseId = null;

    /** The participant id and the android id joined by "_"; a missing one is left empty. */
    public static String createFirebaseId(String participantId, String androidId) {
        // Example: participant "123" and no android id give "123_".
        return (participantId == null ? "" : participantId) + "_" + (androidId == null ? "" : androidId);
    }

    /**
     * Initialises the default FirebaseApp once. Without Firebase values in the app's resources
     * Firebase stays off, which is logged and otherwise ignored.
     */
    public static void initialize(Context context, String id) {
        // Kept even when Firebase stays off.
        firebaseId = id;
        try {
            // An existing default app is reused; initializeApp returns null when no Firebase
            // options are found in the resources.
            if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
                Debug.log("FirebaseHandler: Firebase is not configured for this app");
            }
        } catch (Exception e) {
            Debug.log("Exception in FirebaseHandler initialize: " + e);
        }
        Debug.log("FirebaseHandler: id " + firebaseId, false);
    }
}
