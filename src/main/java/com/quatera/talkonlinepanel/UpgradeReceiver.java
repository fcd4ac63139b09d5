/*
 * Runs when the app is upgraded, and either restarts tracking or migrates an older installation
 * into the tracker. Each broadcast builds a fresh Tracker with this receiver as listener. A killed
 * tracker is stopped. A tracker without a participant ID registers by its stored pincode or,
 * failing that, by an external ID built from the household and person values kept in
 * mediaStatePrefs. Any other tracker is restarted or started. Results come back through the
 * listener callbacks, which use the context, device type and external ID left in fields by
 * onReceive, then migrate household tags and restart the tracker.
 */
package com.quatera.talkonlinepanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerEventListener;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.Debug;
import com.quatera.pokey.util.PokeyUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class UpgradeReceiver extends BroadcastReceiver implements TrackerEventListener {

    private static final String TAG = "PokeyClient";
    private static final String PREFS_TRACKER_NAME = "POKEYPREFS";
    private static final String MEDIA_PREFS = "mediaStatePrefs";

    /**
     * Replaced on every broadcast, so callbacks and the delayed retry act on whichever Tracker was
     * stored last.
     */
    private static Tracker tracker;
    /**
     * Held weakly so the receiver does not keep the broadcast context alive; the tag helpers
     * dereference it and need onReceive to have set it first.
     */
    private WeakReference<Context> weakContext;

    /**
     * Seconds until the next pincode registration retry; it doubles after each retry and resets to
     * 10 once above 1800.
     */
    private int delay = 10;

    /**
     * Device type used for registration. It becomes TABLET when the migrated prefs flag a tablet,
     * and registeredDevices reads it later.
     */
    Tracker.DeviceTypes type = Tracker.DeviceTypes.SMARTPHONE;
    /**
     * External ID computed in onReceive and reused by registeredDevices; it stays empty when no
     * migration built one.
     */
    String externalId = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.log(TAG, "App is being upgraded. Restarting service.");

        weakContext = new WeakReference<Context>(context);

        tracker = new Tracker(this, context, BuildSettings.region,
                BuildSettings.key, BuildSettings.secret);

        tracker.setClientVersion(BuildSettings.version);

        // A killed tracker gets stop(104) and none of the migration or start logic below.
        if (tracker.isKilled()) {
            Debug.log("In UpgradeReceiver:onCreate, Tracker is killed ...");
            tracker.stop(104);
        } else {
            tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
            tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
            tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
            tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);
            tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
            tracker.setShowAppHibernationNotificationIfNotDisabled(true);

            String pincode = tracker.getPincode();

            // Migration happens only for a tracker with no participant ID that was not started
            // with Sensic only; a stored pincode takes precedence over the prefs-based path.
            if (tracker.getParticipantId() == null && !tracker.isStartedUsingSensicOnly()) {
                if (pincode != null) {
                    //it's the time for a migration
                    Debug.log(TAG, "Time for a migration.");
                    Debug.log(TAG, "Found pincode. Re-registering at API.");

                    tracker.registerByPincode(pincode);
                } else {
                    //migration without pincode
                    SharedPreferences prefs = context.getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE);
                    Map<String, ?> map = null;

                    if (prefs != null) {
                        map = prefs.getAll();
                    }

                    // With no old prefs, or an empty file, nothing is registered and the tracker
                    // is not started on this broadcast.
                    if (map != null && map.size() > 0) {
                        String household_id = null;
                        String person_id = null;
                        String device_id = null;
                        boolean isCheckedTablet = false;

                        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE).edit();

                        // Each old entry is copied into POKEYPREFS as a string under a leotrace_
                        // prefix, whether or not it is one of the four keys parsed below.
                        // retrieveOrUpdateParticipantTags later reads the copied household tags.
                        for (Map.Entry<String, ?> entry : map.entrySet()) {
                            editor.putString("leotrace_" + entry.getKey(), entry.getValue().toString());

                            if (entry.getKey().equals("household_id_shared_prefs")) {
                                household_id = entry.getValue().toString();
                            } else if (entry.getKey().equals("household_userid_shared_prefs")) {
                                person_id = entry.getValue().toString();
                            } else if (entry.getKey().equals("is_tablet_shared_prefs")) {
                                // Any value other than "true" (case ignored) counts as not a
                                // tablet.
                                isCheckedTablet = Boolean.parseBoolean(entry.getValue().toString());
                            } else if (entry.getKey().equals("device_id_shared_prefs")) {
                                device_id = entry.getValue().toString();
                                Debug.log("ITALY In UpgradeReceiver:onReceive, device_id = " + device_id);
                            }
                        }
                        editor.apply();

                        // Household and person values must both be non-empty; otherwise the copied
                        // prefs stay, but no registration is attempted.
                        if (household_id != null && !household_id.isEmpty() && person_id != null && !person_id.isEmpty()) {
                            saveLEOExtraPrefs("hasOpenedSettingsPageAtStartupProblem", context);
                            saveLEOExtraPrefs("hasOpenedSettingsPageAtServiceProblem", context);

                            if (isCheckedTablet) {
                                type = Tracker.DeviceTypes.TABLET;
                            }

                            // For the person ID equal to UiUtils.ITALY_PROBLEMATIC_PERSON_ID, a
                            // device ID found in UiUtils.italyDeviceIdMap supplies the person ID
                            // instead; a device ID not in the map keeps the original value.
                            if (person_id.equals(UiUtils.ITALY_PROBLEMATIC_PERSON_ID) && device_id != null && !device_id.isEmpty()) {
                                Debug.log("ITALY In UpgradeReceiver:onReceive, person_id = 98, device_id = " + device_id);
                                if (UiUtils.italyDeviceIdMap.containsKey(device_id)) {
                                    Debug.log("ITALY In UpgradeReceiver:onReceive, changed person_id from " + person_id + " to "
                                            + UiUtils.italyDeviceIdMap.get(device_id));

                                    person_id = UiUtils.italyDeviceIdMap.get(device_id);
                                }
                            }

                            // Single-character person IDs get a leading zero: household "H12" with
                            // person "5" gives "H1205", and with person "15" gives "H1215".
                            externalId = household_id + (person_id.length() > 1 ? "" : "0") + person_id;
                            // Drops every character outside letters, digits, hyphen and
                            // underscore. For example, household "ab.c" with person "7" gives
                            // "ab.c07", which becomes "abc07".
                            externalId = externalId.replaceAll("[^a-zA-Z0-9\\-_]", "");

                            // An ID of one character or fewer after filtering is not registered.
                            if (externalId.length() > 1) {
                                // Over 64 characters is cut to the first 64.
                                if (externalId.length() > 64) {
                                    externalId = externalId.substring(0,64);
                                }

                                String participantId = tracker.getParticipantId();

                                // With no participant ID, only the device check runs here.
                                // registeredDevices later registers using the externalId and type
                                // fields, so those fields must keep the values set above.
                                if (participantId == null || participantId.length() == 0) {
                                    Debug.log("In onReceive:calling checkRegisteredDevices, externalId = " + externalId + ", pincode = " + tracker.getPincode());
                                    tracker.checkRegisteredDevices(externalId);
                                } else {
                                    Debug.log("In onReceive:calling register, externalId = " + externalId
                                            + ", pincode = " + tracker.getPincode() + ", type = " + type + ", usageType = " + tracker.getUsageType());

                                    tracker.register(externalId, tracker.getUsageType(), type, BuildConfig.CLIENT_COUNTRY);
                                }
                            }
                        }
                    }
                }
            } else if (pincode != null && tracker.isRunning()) {
                // Reached when a participant ID exists or the tracker is Sensic-only. With a
                // pincode and a running tracker it restarts; otherwise it starts with code 205.
                Debug.log(TAG, "Tracker is already running. Restarting tracker...");

                tracker.restart();
            } else {
                Debug.log(TAG, "Tracker is not running. Starting tracker...");

                tracker.start(205);
            }
        }
    }

    /**
     * Copies one boolean flag from the other prefs file into POKEYPREFS, but only when POKEYPREFS
     * lacks the key, so an existing value is never overwritten. For the startup-problem key it
     * also stores a timestamp: the current time corrected by TimeServerSync's difference.
     */
    private void saveLEOExtraPrefs(String extraPrefName, Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);

        Debug.log("saveLEOExtraPrefsU", extraPrefName + " 1. WKP contains = "  + myPrefs.contains(extraPrefName) + ", WKP val=" + myPrefs.getBoolean(extraPrefName, false));

        if (!myPrefs.contains(extraPrefName)) {
            SharedPreferences leoPrefs = context.getSharedPreferences("com.nurago.mobilemonitor.Prefs_Launch_Fix", Context.MODE_PRIVATE);

            Debug.log("saveLEOExtraPrefsU", extraPrefName + " 2. LEO contains = "  + leoPrefs.contains(extraPrefName));

            if (leoPrefs.contains(extraPrefName)) {
                Debug.log("saveLEOExtraPrefsU", extraPrefName + " 3. LEO val = "  +  leoPrefs.getBoolean(extraPrefName, false));

                SharedPreferences.Editor myEditor = myPrefs.edit();
                myEditor.putBoolean(extraPrefName, leoPrefs.getBoolean(extraPrefName, false));

                if (extraPrefName == "hasOpenedSettingsPageAtStartupProblem") {
                    // Local wall-clock time shifted by the server offset; a local 1000 ms with a
                    // 250 ms difference stores 1250.
                    long time = System.currentTimeMillis() + TimeServerSync.getTimeDifference(context);
                    Debug.log("saveLEOExtraPrefsU", extraPrefName + " 4. WKP set time = " + time);

                    myEditor.putLong("hasOpenedSettingsPageAtStartupProblemTime", time);
                }

                // apply writes to disk asynchronously but updates the in-memory prefs at once, so
                // the final log already sees the new value.
                myEditor.apply();
            }
        }

        Debug.log("saveLEOExtraPrefsU", extraPrefName + " F. WKP val = "  +  (myPrefs.getBoolean(extraPrefName, false)));
    }

    /**
     * Registration by external ID succeeded. Tags are migrated or fetched, Sensic parameters are
     * initialised with the build's P parameter, and the tracker is restarted unconditionally,
     * unlike in registeredByPincode.
     */
    @Override
    public void registered(String participantId) {
        Debug.log(TAG, "Migration without pincode successful");
        Debug.log(TAG, "Will start the tracker because registered without pincode means LEOtrace migration");
        Debug.log(TAG, "ParticipantId: " + tracker.getParticipantId());
        Debug.log(TAG, "DeviceId: " + tracker.getDeviceId());

        retrieveOrUpdateParticipantTags();
        tracker.initialiseSensicParams("",BuildConfig.SENSIC_P_PARAM,null,
                null,null,null,false);

        tracker.restart();
    }

    /**
     * Acts only when tracking is already running; otherwise the migrated registration leaves
     * tracking off.
     */
    @Override
    public void registeredByPincode(String participantId, Tracker.DeviceTypes type, Tracker.UsageTypes usageType) {
        Debug.log(TAG, "Migration successful");
        //TODO Will auto track be enabled?

        if (tracker.isRunning()) {
            Debug.log(TAG, "Will start the tracker because tracking is enabled!");
            Debug.log(TAG, "ParticipantId: " + tracker.getParticipantId());
            Debug.log(TAG, "DeviceId: " + tracker.getDeviceId());

            retrieveOrUpdateParticipantTags();
            tracker.initialiseSensicParams("",BuildConfig.SENSIC_P_PARAM,
                    null, null,null, null,false);

            tracker.restart();
        } else {
            Debug.log(TAG, "Won't start tracker, because tracking is disabled!");
        }
    }

    /**
     * Migrates the old household tags when shouldMigrateLeotraceTags holds, passing them with the
     * flag true; otherwise it asks the tracker to fetch the current tags. A null result from the
     * PokeyUtils conversion skips the update.
     */
    private void retrieveOrUpdateParticipantTags() {
        SharedPreferences prefs = weakContext.get().getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);

        if (shouldMigrateLeotraceTags()) {
            // Reads the copy made by onReceive's loop, with an empty string as the fallback when
            // the copy is missing.
            String leotraceTags = prefs.getString("leotrace_household_tags_shared_prefs", "");
            String tags = PokeyUtils.Factory.replaceSlashByCommaInTagString(leotraceTags);

            if (tags != null) {
                tracker.updateParticipantTagsAndMarkAsMigratedAndNoInApp(tags, true);
            }
        } else {
            tracker.retrieveParticipantTags();
        }
    }

    /**
     * True only when mediaStatePrefs still holds household tags and POKEYPREFS has no onemeter
     * tags yet, so the migration is not repeated once those tags exist.
     */
    private boolean shouldMigrateLeotraceTags() {
        boolean runningFromLeotrace = false;

        String leotraceTagsTemp = weakContext.get().getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE).getString("household_tags_shared_prefs", null);
        String pokeyTagsTemp = weakContext.get().getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE).getString("onemeter_household_tags_shared_prefs", null);

        if (leotraceTagsTemp != null && pokeyTagsTemp == null) {
            runningFromLeotrace = true;
        }

        return runningFromLeotrace;
    }

    @Override
    public void error(String code, String message) {
        //retry migration
        final String pincode = tracker.getPincode();
        // Retries only while a pincode exists and no participant ID is set. Errors on the
        // external-ID path, which has no pincode, are not retried.
        if (pincode != null && tracker.getParticipantId() == null) {
            Debug.log(TAG, "Migration failed. Retrying now.");

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tracker.registerByPincode(pincode);
                }
            }, delay*1000);

            // Waits run 10, 20, 40 and so on up to 1280 s; the next doubling gives 2560, which is
            // above 1800, so delay resets to 10.
            delay *= 2;

            if (delay > 60*30) {    //reset the backoff once it passes 30 minutes
                delay = 10;
            }
        }
    }

    @Override
    public void acceptedUserAgreement() {

    }

    /**
     * Picks WORK when the first flag for the stored device type is set and its work flag is not,
     * and HOME otherwise. For a smartphone, flags true/false give WORK, while true/true or
     * false/false give HOME. It then registers with the externalId from onReceive.
     */
    @Override
    public void registeredDevices(boolean smartphoneRegistered, boolean smartphoneWorkRegistered,
                                  boolean tabletRegistered, boolean tabletWorkRegistered) {

        Tracker.UsageTypes usageType = Tracker.UsageTypes.HOME;

        if (type == Tracker.DeviceTypes.SMARTPHONE) {
            if (smartphoneRegistered && !smartphoneWorkRegistered) {
                usageType = Tracker.UsageTypes.WORK;
            }
        } else if (type == Tracker.DeviceTypes.TABLET) {
            if (tabletRegistered && !tabletWorkRegistered) {
                usageType = Tracker.UsageTypes.WORK;
            }
        }

        // Guards the static field. externalId and type are whatever the last onReceive on this
        // instance left.
        if (tracker != null) {
            Debug.log("In UpgradeReceiver registeredDevices:calling register, externalId = " + externalId + ", pincode = " + tracker.getPincode() + ", type = " + type + ", usageType = " + usageType);

            tracker.register(externalId, usageType, type, BuildConfig.CLIENT_COUNTRY);
        }
    }

    @Override
    public void hasAccepted(boolean accepted) {

    }
}
