/*
 * Turns Firebase Cloud Messaging events into tracker actions. A new token is handed to the
 * tracker. A data message whose start_tracker is "true" stops, restarts or starts tracking,
 * depending on the tracker's state. The service is also the tracker's event listener, so a pincode
 * registration it begins reports back through registeredByPincode or error, and error reschedules
 * that registration with a doubling delay.
 */
package com.quatera.talkonlinepanel;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerEventListener;
import com.quatera.pokey.util.Debug;

public class MyFirebaseMessagingService extends FirebaseMessagingService
        implements TrackerEventListener {

    /**
     * Created lazily by whichever callback runs first. Being static, it outlives single service
     * instances, so later instances reuse the Tracker built with the first instance as listener
     * and context.
     */
    private static Tracker tracker;

    /**
     * Seconds until the next registration retry in error; it doubles after each retry and resets
     * to 10 once it exceeds 1800.
     */
    private int delay = 10;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Debug.log("FCM", "New Token: " + token);

        if (tracker == null) {
            tracker = new Tracker(this, this, BuildSettings.region,
                    BuildSettings.key, BuildSettings.secret);
        }

        tracker.setFirebaseToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage msg) {
        super.onMessageReceived(msg);

        RemoteMessage.Notification notification = msg.getNotification();
        // Notification messages are ignored here; only data payloads can start the tracker, and an
        // empty data map does nothing.
        if (notification != null) {

        } else if (msg.getData().size() > 0) {
            // The value must be exactly "true"; any other value, or a missing key, leaves the
            // tracker untouched.
            if ("true".equals(msg.getData().get("start_tracker"))) {
                Debug.log("FCM", "Tracker should be starting from UI...");

                if (tracker == null) {
                    tracker = new Tracker(this, this, BuildSettings.region,
                            BuildSettings.key, BuildSettings.secret);
                }

                tracker.setClientVersion(BuildSettings.version);

                tracker.setFirebasePriority(msg.getPriority());
                tracker.setFirebaseOriginalPriority(msg.getOriginalPriority());

                // A killed tracker is stopped with code 104 instead of started, so this push does
                // not revive it.
                if (tracker.isKilled()) {
                    Debug.log("FCM", "In MyFirebaseMessagingService:onCreate, Tracker is killed ...");
                    tracker.stop(104);
                } else if (tracker.isRunning()) {
                    Debug.log("FCM", "In MyFirebaseMessagingService:onCreate, Tracker is already running ...");
                    tracker.start(271);
                } else {
                    //migration from leo start
                    tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
                    tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
                    tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
                    tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);
                    tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
                    tracker.setShowAppHibernationNotificationIfNotDisabled(true);
                    //migration from LEO end

                    String pincode = tracker.getPincode();

                    // Pincode registration replaces start(211) only when a pincode is stored, no
                    // participant ID exists yet and the tracker was not started with Sensic only.
                    // In both branches start(271) follows.
                    if (pincode != null && tracker.getParticipantId() == null && !tracker.isStartedUsingSensicOnly()) {
                        //time for a migration
                        Debug.log("FCM", "Time for a migration.");
                        Debug.log("FCM", "Found pincode. Re-registering at API.");

                        tracker.registerByPincode(pincode);
                    } else {
                        Debug.log("FCM", "Tracker is not running. Starting tracker...");
                        tracker.start(211);
                    }

                    tracker.start(271);
                }
            }
        }
    }

    @Override
    public void hasAccepted(boolean accepted) {

    }

    @Override
    public void acceptedUserAgreement() {

    }

    @Override
    public void registered(String participantId) {

    }

    @Override
    public void registeredByPincode(String participantId, Tracker.DeviceTypes type, Tracker.UsageTypes usageType) {
        Debug.log("FCM", "Migration successful");

        // Restarts only when tracking was already running, so a successful migration does not
        // switch tracking on by itself.
        if (tracker.isRunning()) {
            Debug.log("FCM", "Will start the tracker because tracking is enabled!");
            Debug.log("FCM", "ParticipantId: " + tracker.getParticipantId());
            Debug.log("FCM", "DeviceId: " + tracker.getDeviceId());

            tracker.restart();
        } else {
            Debug.log("FCM", "Won't start tracker, because tracking is disabled!");
        }
    }

    @Override
    public void registeredDevices(boolean smartphoneHome, boolean smartphoneWork, boolean tabletHome, boolean tabletWork) {
    }

    @Override
    public void error(String code, String message) {
        //retry migration
        final String pincode = tracker.getPincode();
        // Retries only while a pincode exists and no participant ID has been assigned, so errors
        // after a successful registration schedule nothing.
        if (pincode != null && tracker.getParticipantId() == null) {
            Debug.log("FCM", "Migration failed. Retrying now.");

            // Posted to the main thread's looper. With delay at its start value, the first retry
            // runs after 10 s, then 20, 40 and so on.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tracker.registerByPincode(pincode);
                }
            }, delay*1000);

            delay *= 2;

            // Trace: after scheduling the 1280 s retry, delay becomes 2560, which is above 1800,
            // so the next wait drops back to 10 s.
            if (delay > 60*30) {    //reset the backoff once it passes 30 minutes
                delay = 10;
            }
        }
    }

}
