package com.quatera.pokey.configuration;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quatera.pokey.localhttpserver.SensicEvent;
import com.quatera.pokey.util.PokeyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The tracker's stored state, kept in the prefs file "POKEYPREFS". The app writes some of these
 * keys directly (the opened-settings-page flags and time, and the participant tags), so the key
 * names are fixed. Values the host knows better (android id, accessibility, screen) are read from
 * Android on every call.
 */
public class Settings {
    /**
     * Every value below lives in this file; renaming it starts the tracker with empty state.
     */
    public static final String PREFS_NAME = "POKEYPREFS";

    /**
     * Changing any of these key names leaves values already stored under the old name unread.
     */
    private static final String KEY_PARTICIPANT_TAGS = "onemeter_household_tags_shared_prefs";
    private static final String KEY_OPENED_STARTUP = "hasOpenedSettingsPageAtStartupProblem";
    private static final String KEY_OPENED_SERVICE = "hasOpenedSettingsPageAtServiceProblem";
    private static final String KEY_OPENED_STARTUP_TIME = "hasOpenedSettingsPageAtStartupProblemTime";

    /** The dashboard offers pauses of 15, 30 and 60 minutes; a single pause is the first of them. */
    private static final int PAUSE_15_MIN = 15 * 60 * 1000;
    /**
     * Durations are int milliseconds: 15 min is 900,000, 30 min is 1,800,000 and 60 min is
     * 3,600,000. An int reaches only about 24.8 days, so longer pauses would overflow.
     */
    private static final int PAUSE_30_MIN = 30 * 60 * 1000;
    private static final int PAUSE_60_MIN = 60 * 60 * 1000;

    /** Sensic events older than a day are no longer reported, and at most this many are kept. */
    private static final long SENSIC_EVENT_RECENT_MS = 24L * 60 * 60 * 1000;
    /**
     * A new event is appended before the trim, so after each add at most this many remain.
     */
    private static final int SENSIC_EVENT_MAX = 100;

    private final Context context;
    private final SharedPreferences prefs;

    public Settings(Context context) {
        // Keeping the application context, where there is one, stops a long-lived Settings from
        // holding on to an Activity or Service.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Signature lives in memory only; a new process (a service started by the system) gets the
        // stored key and secret back here.
        if (Signature.apiKey == null) {
            // Both stay null when nothing was stored yet, and the next Settings then reads them
            // again.
            Signature.apiKey = getApiKey();
            Signature.apiSecret = getApiSecret();
        }
    }

    /**
     * Each key must keep one type; SharedPreferences throws ClassCastException when a key stored
     * as another type is read.
     */
    private String getString(String key, String def) { return prefs.getString(key, def); }
    /**
     * apply() writes to disk in the background; reads through SharedPreferences in this process
     * see the new value at once.
     */
    private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private int getInt(String key, int def) { return prefs.getInt(key, def); }
    private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    private long getLong(String key, long def) { return prefs.getLong(key, def); }
    private void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    private boolean getBoolean(String key, boolean def) { return prefs.getBoolean(key, def); }
    private void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    // Registration and credentials

    public String getApiKey() { return getString("apiKey", null); }
    public void setApiKey(String apiKey) { putString("apiKey", apiKey); }
    public String getApiSecret() { return getString("apiSecret", null); }
    public void setApiSecret(String apiSecret) { putString("apiSecret", apiSecret); }

    /**
     * For callers that do not care whether the EU fallback was used; the flag array is thrown
     * away.
     */
    public Region getRegion() { return getRegion(new int[1]); }

    /**
     * An unset or unknown region gives EU, the only region, with error[0] set to 1.
     */
    public Region getRegion(int[] error) {
        // Cleared first, so the flag speaks only of this read and not of an earlier one.
        error[0] = 0;
        try {
            // Enum.valueOf throws on a null name as well as on an unknown one, so an unset region
            // also lands in the catch.
            return Region.valueOf(getString("region", null));
        } catch (Exception e) {
            error[0] = 1;
            return Region.EU;
        }
    }

    /**
     * Storing null removes the key, after which getRegion gives EU with the error flag set.
     */
    public void setRegion(Region region) { putString("region", region == null ? null : region.name()); }

    public void setClientVersion(int clientVersion) { putInt("clientVersion", clientVersion); }
    /**
     * A null argument is stored as false.
     */
    public void setPollLogAllowed(Boolean allowed) { putBoolean("pollLogAllowed", allowed != null && allowed); }

    public void setAutHash(String autHash) { putString("autHash", autHash); }
    public String getId() { return getString("id", null); }
    public void setId(String id) { putString("id", id); }
    public String getDeviceId() { return getString("deviceId", null); }
    public void setDeviceId(String deviceId) { putString("deviceId", deviceId); }
    public String getDeviceType() { return getString("deviceType", null); }
    public void setDeviceType(String deviceType) { putString("deviceType", deviceType); }
    public String getUsageType() { return getString("usageType", null); }
    public void setUsageType(String usageType) { putString("usageType", usageType); }
    public String getCountry() { return getString("country", null); }
    public void setCountry(String country) { putString("country", country); }
    public String getParticipantId() { return getString("participantId", null); }
    public void setParticipantId(String participantId) { putString("participantId", participantId); }
    public String getPincode() { return getString("pincode", null); }
    public void setPincode(String pincode) { putString("pincode", pincode); }

    /** Tracking is possible once a participant id is stored. */
    public boolean isTrackingPossible() {
        String participantId = getParticipantId();
        // An empty id counts as not registered, the same as an unset one.
        return participantId != null && participantId.length() > 0;
    }

    /** Tracking is enabled while a participant is registered and the backend has not ended it. */
    public boolean isTrackingEnabled() {
        // Once the killed flag is set, tracking stays disabled even with a participant id, until
        // the flag is cleared.
        return isTrackingPossible() && !isKilled();
    }

    public void setAudioAccount(String username, String password) {
        // Written in one edit, so the username and the password are stored together.
        prefs.edit().putString("audioAccountUsername", username).putString("audioAccountPassword", password).apply();
    }
    public String getAudioAccountUsername() { return getString("audioAccountUsername", null); }
    public String getAudioAccountPassword() { return getString("audioAccountPassword", null); }

    // Participant info from the backend

    /** Null until tags were stored once; the app migrates legacy tags only while this is null. */
    public String getParticipantTags() { return getString(KEY_PARTICIPANT_TAGS, null); }
    public void setParticipantTags(String participantTags) { putString(KEY_PARTICIPANT_TAGS, participantTags); }
    public boolean isKilled() { return getBoolean("killed", false); }
    public void setKilled(boolean killed) { putBoolean("killed", killed); }
    public String getPrivacyPolicyUrl() { return getString("privacyPolicyUrl", null); }
    public void setPrivacyPolicyUrl(String privacyPolicyUrl) { putString("privacyPolicyUrl", privacyPolicyUrl); }
    public boolean isAccessibilityActivatedFromBackend() { return getBoolean("accessibilityActivatedFromBackend", false); }
    public void setAccessibilityActivatedFromBackend(boolean activated) { putBoolean("accessibilityActivatedFromBackend", activated); }
    public boolean isAudioTrackingEnabledFromBackend() { return getBoolean("audioTrackingEnabledFromBackend", false); }
    public void setAudioTrackingEnabledFromBackend(boolean enabled) { putBoolean("audioTrackingEnabledFromBackend", enabled); }
    public boolean isSensicEnabledFromBackend() { return getBoolean("sensicEnabledFromBackend", false); }
    public void setSensicEnabledFromBackend(boolean enabled) { putBoolean("sensicEnabledFromBackend", enabled); }
    public boolean isMultiPauseEnabledFromBackend() { return getBoolean("multiPauseEnabledFromBackend", false); }
    public void setMultiPauseEnabledFromBackend(boolean enabled) { putBoolean("multiPauseEnabledFromBackend", enabled); }
    public boolean isBatteryOptimizationFromBackend() { return getBoolean("batteryOptimizationFromBackend", false); }
    public void setBatteryOptimizationFromBackend(boolean enabled) { putBoolean("batteryOptimizationFromBackend", enabled); }
    public boolean isAppHibernationDisabledFromBackend() { return getBoolean("appHibernationDisabledFromBackend", false); }
    public void setAppHibernationDisabledFromBackend(boolean disabled) { putBoolean("appHibernationDisabledFromBackend", disabled); }

    public boolean isAudioMeasurementEnabledByUser() { return getBoolean("audioMeasurementEnabledByUser", false); }
    public void setAudioMeasurementEnabledByUser(boolean enabled) { putBoolean("audioMeasurementEnabledByUser", enabled); }

    // Pauses, all durations in milliseconds

    public boolean isPauseTemporary() { return getBoolean("pauseTemporary", false); }
    public void setPauseTemporary(boolean pauseTemporary) { putBoolean("pauseTemporary", pauseTemporary); }
    /** An elapsedRealtime value, see Tracker.getPauseSecondsRemaining. */
    public long getPauseTemporaryStartTime() { return getLong("pauseTemporaryStartTime", 0); }
    /**
     * The start must come from SystemClock.elapsedRealtime, which counts from boot, so a start
     * stored before a reboot cannot be compared with a clock read after it.
     */
    public void setPauseTemporaryStartTime(long startTime) { putLong("pauseTemporaryStartTime", startTime); }
    /** The duration of the running pause; while none runs it is the single pause's duration. */
    public int getCurrentPauseTemporaryDuration() { return isPauseTemporary() ? getInt("currentPauseTemporaryDuration", getPauseTemporaryDuration()) : getPauseTemporaryDuration(); }
    public void setCurrentPauseTemporaryDuration(int duration) { putInt("currentPauseTemporaryDuration", duration); }
    public int getPauseTemporaryDuration() { return getInt("pauseTemporaryDuration", PAUSE_15_MIN); }
    public void setPauseTemporaryDuration(int duration) { putInt("pauseTemporaryDuration", duration); }
    /**
     * Unset slots fall back to 15, 30 and 60 minutes, the three choices the dashboard offers.
     */
    public int getPauseTemporaryDuration1() { return getInt("pauseTemporaryDuration1", PAUSE_15_MIN); }
    public void setPauseTemporaryDuration1(int duration) { putInt("pauseTemporaryDuration1", duration); }
    public int getPauseTemporaryDuration2() { return getInt("pauseTemporaryDuration2", PAUSE_30_MIN); }
    public void setPauseTemporaryDuration2(int duration) { putInt("pauseTemporaryDuration2", duration); }
    public int getPauseTemporaryDuration3() { return getInt("pauseTemporaryDuration3", PAUSE_60_MIN); }
    public void setPauseTemporaryDuration3(int duration) { putInt("pauseTemporaryDuration3", duration); }

    // Tracker run times and reasons

    public void setStartForegroundPending(boolean pending) { putBoolean("startForegroundPending", pending); }
    public long getTrackerBootTime() { return getLong("trackerBootTime", 0); }
    public void setTrackerBootTime(long time) { putLong("trackerBootTime", time); }
    public long getTrackerFirstEverStartTime() { return getLong("trackerFirstEverStartTime", 0); }
    public void setTrackerFirstEverStartTime(long time) { putLong("trackerFirstEverStartTime", time); }
    public long getTrackerTotalAccumulatedTime() { return getLong("trackerTotalAccumulatedTime", 0); }
    public void setTrackerTotalAccumulatedTime(long time) { putLong("trackerTotalAccumulatedTime", time); }
    public long getTrackerStartTime() { return getLong("trackerStartTime", 0); }
    public void setTrackerStartTime(long time) { putLong("trackerStartTime", time); }
    public int getTrackerStartReason() { return getInt("trackerStartReason", 0); }
    public void setTrackerStartReason(int reason) { putInt("trackerStartReason", reason); }
    public long getTrackerStopTime() { return getLong("trackerStopTime", 0); }
    public void setTrackerStopTime(long time) { putLong("trackerStopTime", time); }
    public int getTrackerStopReason() { return getInt("trackerStopReason", 0); }
    public void setTrackerStopReason(int reason) { putInt("trackerStopReason", reason); }
    public boolean isUnexpectedShutdown() { return getBoolean("unexpectedShutdown", false); }
    public void setUnexpectedShutdown(boolean unexpected) { putBoolean("unexpectedShutdown", unexpected); }
    public long getDeviceShutdownTime() { return getLong("deviceShutdownTime", 0); }
    public void setDeviceShutdownTime(long time) { putLong("deviceShutdownTime", time); }
    /** Wall-clock time of the last boot. */
    public long getDeviceBootTime() { return System.currentTimeMillis() - SystemClock.elapsedRealtime(); }
    /** Set by ObjectStorage: 1 when the last record could not be stored. */
    public int getStoreError() { return getInt("storeError", 0); }
    public void setStoreError(int storeError) { putInt("storeError", storeError); }
    public long getTimeDifference() { return getLong("timeDifference", 0); }
    public void setTimeDifference(long timeDifference) { putLong("timeDifference", timeDifference); }
    public boolean isTimeDiffVerified() { return getBoolean("timeDiffVerified", false); }
    public void setTimeDiffVerified(boolean verified) { putBoolean("timeDiffVerified", verified); }

    // Notification

    public boolean isRefreshNotification() { return getBoolean("refreshNotification", false); }
    public void setRefreshNotification(boolean refresh) { putBoolean("refreshNotification", refresh); }
    /**
     * 0 is never a valid resource id, so it marks an icon that was not set.
     */
    public int getIconResourcePause() { return getInt("iconResourcePause", 0); }
    public void setIconResourcePause(int resId) { putInt("iconResourcePause", resId); }
    public int getIconResourcePlay() { return getInt("iconResourcePlay", 0); }
    public void setIconResourcePlay(int resId) { putInt("iconResourcePlay", resId); }
    public int getIconResourceStop() { return getInt("iconResourceStop", 0); }
    public void setIconResourceStop(int resId) { putInt("iconResourceStop", resId); }
    public int getIconResourceWarning() { return getInt("iconResourceWarning", 0); }
    public void setIconResourceWarning(int resId) { putInt("iconResourceWarning", resId); }
    public boolean isNotificationLargeIcon() { return getBoolean("notificationLargeIcon", false); }
    public void setNotificationLargeIcon(boolean largeIcon) { putBoolean("notificationLargeIcon", largeIcon); }
    public boolean isDisableNotificationAfterEndParticipation() { return getBoolean("disableNotificationAfterEndParticipation", false); }
    public void setDisableNotificationAfterEndParticipation(boolean disable) { putBoolean("disableNotificationAfterEndParticipation", disable); }
    public boolean isUseNotificationCommonText() { return getBoolean("useNotificationCommonText", false); }
    /**
     * A null argument is stored as false.
     */
    public void setUseNotificationCommonText(Boolean use) { putBoolean("useNotificationCommonText", use != null && use); }
    public String getNotificationCommonText() { return getString("notificationCommonText", null); }
    public void setNotificationCommonText(String text) { putString("notificationCommonText", text); }
    public String getUsageStatsOpenedCustomText() { return getString("usageStatsOpenedCustomText", null); }
    public void setUsageStatsOpenedCustomText(String text) { putString("usageStatsOpenedCustomText", text); }
    public String getUsageStatsAcceptedCustomText() { return getString("usageStatsAcceptedCustomText", null); }
    public void setUsageStatsAcceptedCustomText(String text) { putString("usageStatsAcceptedCustomText", text); }
    public String getAccessibilityOpenedCustomText() { return getString("accessibilityOpenedCustomText", null); }
    public void setAccessibilityOpenedCustomText(String text) { putString("accessibilityOpenedCustomText", text); }
    public String getAccessibilityAcceptedCustomText() { return getString("accessibilityAcceptedCustomText", null); }
    public void setAccessibilityAcceptedCustomText(String text) { putString("accessibilityAcceptedCustomText", text); }
    public String getNotificationActiveCustomText() { return getString("notificationActiveCustomText", null); }
    public void setNotificationActiveCustomText(String text) { putString("notificationActiveCustomText", text); }
    public String getNotificationConfigProblemCustomText() { return getString("notificationConfigProblemCustomText", null); }
    public void setNotificationConfigProblemCustomText(String text) { putString("notificationConfigProblemCustomText", text); }
    public String getAudioNotificationCustomText() { return getString("audioNotificationCustomText", null); }
    public void setAudioNotificationCustomText(String text) { putString("audioNotificationCustomText", text); }
    /**
     * The channel id and name fall back to "pokey_tracker" and "Tracker" until the app sets its
     * own.
     */
    public String getNotificationChannelId() { return getString("notificationChannelId", "pokey_tracker"); }
    public void setNotificationChannelId(String channelId) { putString("notificationChannelId", channelId); }
    public String getNotificationChannelName() { return getString("notificationChannelName", "Tracker"); }
    public void setNotificationChannelName(String channelName) { putString("notificationChannelName", channelName); }
    /**
     * Low importance is used until the app stores another value.
     */
    public int getNotificationChannelPriority() { return getInt("notificationChannelPriority", NotificationManager.IMPORTANCE_LOW); }
    public void setNotificationChannelPriority(int priority) { putInt("notificationChannelPriority", priority); }
    public String getNotificationState() { return getString("notificationState", null); }
    public void setNotificationState(String state) { putString("notificationState", state); }
    public String getNotificationLastUpdatedTime() { return getString("notificationLastUpdatedTime", null); }
    public void setNotificationLastUpdatedTime(String time) { putString("notificationLastUpdatedTime", time); }

    /** Stored as a language tag; unset gives the device's locale. */
    public Locale getParticipantLocale() {
        String tag = getString("participantLocale", null);
        // forLanguageTag never returns null. An ill-formed tag drops that subtag and those after
        // it, at worst giving the root locale.
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }
    /**
     * A null locale removes the key, so the device's locale is used again.
     */
    public void setParticipantLocale(Locale locale) { putString("participantLocale", locale == null ? null : locale.toLanguageTag()); }

    // Firebase

    public String getFirebaseToken() { return getString("firebaseToken", null); }
    public void setFirebaseToken(String token) { putString("firebaseToken", token); }
    public int getFirebasePriority() { return getInt("firebasePriority", 0); }
    public void setFirebasePriority(int priority) { putInt("firebasePriority", priority); }
    public int getFirebaseOriginalPriority() { return getInt("firebaseOriginalPriority", 0); }
    public void setFirebaseOriginalPriority(int priority) { putInt("firebaseOriginalPriority", priority); }

    // Battery optimisation, app hibernation and device problems

    public boolean isAppHibernationWhitelistedSetting() { return getBoolean("appHibernationWhitelistedSetting", false); }
    public void setAppHibernationWhitelistedSetting(boolean whitelisted) { putBoolean("appHibernationWhitelistedSetting", whitelisted); }
    public boolean isShowBatteryOptimizationNotificationIfNotDisabled() { return getBoolean("showBatteryOptimizationNotificationIfNotDisabled", false); }
    public void setShowBatteryOptimizationNotificationIfNotDisabled(boolean show) { putBoolean("showBatteryOptimizationNotificationIfNotDisabled", show); }
    public boolean isShowAppHibernationNotificationIfNotDisabled() { return getBoolean("showAppHibernationNotificationIfNotDisabled", false); }
    public void setShowAppHibernationNotificationIfNotDisabled(boolean show) { putBoolean("showAppHibernationNotificationIfNotDisabled", show); }
    public boolean isShowStartupProblemNotificationIfNotEnteredOnce() { return getBoolean("showStartupProblemNotificationIfNotEnteredOnce", false); }
    public void setShowStartupProblemNotificationIfNotEnteredOnce(boolean show) { putBoolean("showStartupProblemNotificationIfNotEnteredOnce", show); }
    public boolean isShowServiceProblemNotificationIfNotEnteredOnce() { return getBoolean("showServiceProblemNotificationIfNotEnteredOnce", false); }
    public void setShowServiceProblemNotificationIfNotEnteredOnce(boolean show) { putBoolean("showServiceProblemNotificationIfNotEnteredOnce", show); }
    public boolean isChangeHasOpenedSettingsPageAtStartupProblemAutomatically() { return getBoolean("changeHasOpenedSettingsPageAtStartupProblemAutomatically", false); }
    public void setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(boolean change) { putBoolean("changeHasOpenedSettingsPageAtStartupProblemAutomatically", change); }
    public boolean isChangeHasOpenedSettingsPageAtServiceProblemAutomatically() { return getBoolean("changeHasOpenedSettingsPageAtServiceProblemAutomatically", false); }
    public void setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(boolean change) { putBoolean("changeHasOpenedSettingsPageAtServiceProblemAutomatically", change); }
    public boolean hasOpenedSettingsPageAtStartupProblem() { return getBoolean(KEY_OPENED_STARTUP, false); }
    public void setHasOpenedSettingsPageAtStartupProblem(boolean opened) { putBoolean(KEY_OPENED_STARTUP, opened); }
    public void setHasOpenedSettingsPageAtStartupProblemTime(long time) { putLong(KEY_OPENED_STARTUP_TIME, time); }
    public boolean hasOpenedSettingsPageAtServiceProblem() { return getBoolean(KEY_OPENED_SERVICE, false); }
    public void setHasOpenedSettingsPageAtServiceProblem(boolean opened) { putBoolean(KEY_OPENED_SERVICE, opened); }
    public int getOpenedSettingsPageAtStartupProblemCount() { return getInt("openedSettingsPageAtStartupProblemCount", 0); }
    public void setOpenedSettingsPageAtStartupProblemCount(int count) { putInt("openedSettingsPageAtStartupProblemCount", count); }
    public int getOpenedSettingsPageAtServiceProblemCount() { return getInt("openedSettingsPageAtServiceProblemCount", 0); }
    public void setOpenedSettingsPageAtServiceProblemCount(int count) { putInt("openedSettingsPageAtServiceProblemCount", count); }

    // Sensic

    public boolean getIsSensicSdkOnly() { return getBoolean("isSensicSdkOnly", false); }
    public void setIsSensicSdkOnly(boolean sensicSdkOnly) { putBoolean("isSensicSdkOnly", sensicSdkOnly); }
    public boolean isSensicHttpServerActive() { return getBoolean("sensicHttpServerActive", false); }
    public boolean isSensicHttpsServerActive() { return getBoolean("sensicHttpsServerActive", false); }
    public String getSensicPParam() { return getString("sensicPParam", null); }
    public void setSensicPParam(String value) { putString("sensicPParam", value); }
    public String getSensicPid() { return getString("sensicPid", null); }
    public void setSensicPid(String value) { putString("sensicPid", value); }
    public String getSensicPaneluserid() { return getString("sensicPaneluserid", null); }
    public void setSensicPaneluserid(String value) { putString("sensicPaneluserid", value); }
    public String getSensicHhid() { return getString("sensicHhid", null); }
    public void setSensicHhid(String value) { putString("sensicHhid", value); }
    public String getSensicUid() { return getString("sensicUid", null); }
    public void setSensicUid(String value) { putString("sensicUid", value); }
    public String getSensicOrigin() { return getString("sensicOrigin", null); }
    public void setSensicOrigin(String value) { putString("sensicOrigin", value); }

    /**
     * The kept Sensic events, oldest first; with recentOnly only those of the last day, which are
     * the ones still to be reported.
     */
    public List<SensicEvent> getSensicEventList(boolean recentOnly) {
        // A missing list parses from "[]" into an empty list, never null.
        List<SensicEvent> events = new Gson().fromJson(getString("sensicEventList", "[]"), new TypeToken<List<SensicEvent>>() {}.getType());
        if (recentOnly) {
            List<SensicEvent> recent = new ArrayList<>();
            for (SensicEvent event : events) {
                // The cutoff is taken against the current time for each event. An event exactly a
                // day old still counts as recent, and one stamped in the future counts as well.
                if (event.time >= System.currentTimeMillis() - SENSIC_EVENT_RECENT_MS) {
                    recent.add(event);
                }
            }
            return recent;
        }
        return events;
    }

    /** Keeps the newest SENSIC_EVENT_MAX events, so the list cannot grow without end. */
    public void addSensicEvent(SensicEvent event) {
        List<SensicEvent> events = getSensicEventList(false);
        events.add(event);
        if (events.size() > SENSIC_EVENT_MAX) {
            // subList is a view of the full list, and only its elements are written. For example,
            // 101 events keep positions 1 to 100, dropping the oldest one.
            events = events.subList(events.size() - SENSIC_EVENT_MAX, events.size());
        }
        putString("sensicEventList", new Gson().toJson(events));
    }

    // Read from Android

    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Whether an accessibility service of this package is enabled. A change from the last answer
     * is recorded, counting the times it became enabled, for the phone-status records.
     */
    public boolean isAccessibilityEnabled() {
        String services = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The enabled services are listed as "package/class" component names, so the package name
        // followed by "/" picks out a component of this package.
        boolean enabled = services != null && services.contains(context.getPackageName() + "/");
        // Only a change is written; repeated calls in the same state leave the time and count
        // untouched.
        if (enabled != getBoolean("accessibilityEnabled", false)) {
            SharedPreferences.Editor editor = prefs.edit().putBoolean("accessibilityEnabled", enabled)
                    .putString("accessibilityStatusLastChangedTime", PokeyUtils.Factory.getFormattedDateForPayloads(new Date()));
            if (enabled) {
                // This counts switches to enabled, not calls. On a fresh install with the service
                // already on, the first call counts 1, because the stored state defaults to false.
                editor.putInt("accessibilityStatusChangedToEnabledAmount", getAccessibilityStatusChangedToEnabledAmount() + 1);
            }
            editor.apply();
        }
        return enabled;
    }

    public int getAccessibilityStatusChangedToEnabledAmount() { return getInt("accessibilityStatusChangedToEnabledAmount", 0); }
    public String getAccessibilityStatusLastChangedTime() { return getString("accessibilityStatusLastChangedTime", null); }

    /** 1 when the resources are those of a tablet (smallest width 600dp and up), else 0. */
    public int getIsTabletFromResource() {
        // The boundary is inclusive: a smallest width of 600dp counts as a tablet, while 599dp
        // does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
    }

    public String getScreenState() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When no PowerManager is available, the screen is reported as OFF.
        return powerManager != null && powerManager.isInteractive() ? "ON" : "OFF";
    }
}
