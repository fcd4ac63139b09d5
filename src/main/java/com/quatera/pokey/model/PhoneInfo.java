/*
 * Builds a one-time snapshot of device and tracker status as a storable record, then writes it out
 * as phone_info[...] HTTP parameters. The constructors read almost every value at once from
 * Settings, system services and helper classes, so the record reflects the moment it was built.
 * addHttpParameters later appends each stored field in a fixed order. Uptime, free disk space,
 * build fingerprint and the time zone id and offset are instead read again when the payload is
 * built. The random id only feeds getFilename, which gives each instance its own storage file.
 */
package com.quatera.pokey.model;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.database.RuleEntity;
import com.quatera.pokey.database.RulesWorker;
import com.quatera.pokey.discover.ConnectionChecker;
import com.quatera.pokey.discover.PhoneInfoDiscovery;
import com.quatera.pokey.mwsdk.MWSdkHandler;
import com.quatera.pokey.remote.Http;
import com.quatera.pokey.sync.ObjectStorage;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.PokeyUtils;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A record of the status of the phone at a given point of time
 */
public class PhoneInfo extends StorableModel {

  /**
   * Headphone output kinds stored in headphoneStatus and sent as headphone_type. NONE is only the
   * field default; the constructor replaces it with the value from
   * PhoneInfoDiscovery.getAudioType.
   */
  public static final int HEADPHONE_STATUS_NONE = 0;
  public static final int HEADPHONE_STATUS_WIRED = 1;
  public static final int HEADPHONE_STATUS_BLUETOOTH = 2;
  public static final int HEADPHONE_STATUS_BLUETOOTH_SPEAKER = 3;

  /**
   * Three-level values for startupProblemState and serviceProblemState: 0 when Tracker reports no
   * problem, 1 when there is a problem but its settings page has not been opened yet, 2 when it
   * has.
   */
  public static final int DEVICE_NO_PROBLEMS = 0;
  public static final int DEVICE_PROBLEMS_AND_NOT_YET_ENTERED_SETTINGS = 1;
  public static final int DEVICE_PROBLEMS_AND_ENTERED_SETTINGS = 2;

  /**
   * Random UUID string set once in initializeObject. It is used only by getFilename and is never
   * sent in the payload.
   */
  private String                   id;
  /**
   * Creation time corrected through TimeServerSync rather than the raw device clock. It is sent as
   * took_place_on in local format and again in UTC through getTimestampUtc.
   */
  private Date                     tookPlaceOn;
  private String                   phoneInfoReason;
  private String                   carrierName;
  private String                   telephoneName;
  private String                   telephoneBrand;
  /**
   * Clock offset captured from TimeServerSync at creation and sent unchanged as time_diff.
   */
  private long                     timeDifference              = 0;
  /**
   * The tracker and device times below are treated as epoch milliseconds, because
   * addHttpParameters wraps them in new Date. trackerAccumulatedTime is the exception and is sent
   * only as a plain number.
   */
  private long                     trackerBoot                 = 0;
  private long                     trackerStart                = 0;
  private long                     trackerFirstStart           = 0;
  private long                     trackerAccumulatedTime      = 0;
  private long                     trackerStop                 = 0;
  private long                     deviceBoot                  = 0;
  private long                     deviceOff                   = 0;
  private String                   batteryLevel;
  private boolean                  isCharging;
  private int                      storeError;
  private long                     freeRAM                     = 0;
  private int                      screenWidth;
  private int                      screenHeight;
  private int                      screenXdpi;
  private int                      screenYdpi;
  private int                      isTabletResource;
  private int                      isTabletLayout;
  private int                      stopReason;
  private int                      startReason;
  private String                   language;
  private boolean                  killSwitch;
  private boolean                  isPauseTemporary;
  private int                      startupProblemState;
  private int                      serviceProblemState;
  private int                      openedSettingsPageAtStartupProblemCount;
  private int                      openedSettingsPageAtServiceProblemCount;
  private boolean                  accessibilityEnabled;
  private boolean                  accessibilityActivatedFromBackend;
  private String                   advertiserId;
  private int                      advertiserIdLimited;
  private long                     sortIndex;
  private boolean                  powerSaverMode              = false;
  private boolean                  isIgnoringBatteryOptimizations = false;
  private boolean                  batteryOptimizationFromBackend;
  private boolean                  sensicHttpServerActive;
  private boolean                  sensicHttpsServerActive;
  private boolean                  sensicSdkOnly;
  private boolean                  sensicEnabledFromBackend;
  private int                      usageStatsSet;
  /**
   * Rules snapshot loaded at creation. It may be null, and addHttpParameters then treats it as
   * having no rules.
   */
  private List<RuleEntity>         allPackageRulesList         = null;
  private String                   firebaseToken;
  private int                      firebasePriority;
  private int                      firebaseOriginalPriority;
  private boolean                  areNotificationsEnabled;
  /**
   * Holds one of the HEADPHONE_STATUS_* values.
   */
  private int                      headphoneStatus             = HEADPHONE_STATUS_NONE;
  private int                      musicVolume;
  private String                   screenState;
  private boolean                  audioTrackingEnabledFromBackend;
  private boolean                  audioTrackingRunning;
  private boolean                  microphonePermissionGranted;
  private boolean                  digitalMeteringEnabledFromTags;
  private boolean                  audioMatchingEnabledFromTags;
  private String                   userTags;
  private String                   playServicesVersion;
  private boolean                  appOnHibernationWhitelist;
  private boolean                  appHibernationDisabledFromBackend;
  private int                      standbyBucketForApp;
  /**
   * -1 means no exit record was read, either on Android below 11 or when the history is empty. In
   * that case addHttpParameters skips all three exit fields.
   */
  private int                      lastAppExitReason           = -1;
  private String                   lastAppExitTime;
  private String                   lastAppExitDescription;
  private String                   notificationState;
  private String                   notificationLastUpdatedTime;
  private int                      accessibilityEnabledNumberofTimes;
  private String                   accessibilityLastStateChangedDate;
  /**
   * Stored as an int 0 or 1 rather than a boolean, because initializeObject builds it with
   * Boolean.compare.
   */
  private int                      timeDiffVerified;

  /**
   * Builds a record without a usage-stats value. It delegates with usageStatsSettingSet 0, so the
   * payload carries usage_stats_set=0.
   */
  public PhoneInfo(Context context,
                   String telephoneName,
                   String telephoneBrand,
                   String batteryLevel,
                   long freeRAM,
                   int screenWidth,
                   int screenHeight,
                   int screenXdpi,
                   int screenYdpi,
                   int tabletByLayout,
                   String language,
                   String advertisingId,
                   int advertisingIdLimited,
                   long sortIndex,
                   String phoneInfoReason) {

    initializeObject(context, telephoneName, telephoneBrand, batteryLevel, freeRAM, screenWidth, screenHeight, screenXdpi, screenYdpi, tabletByLayout,
        language, advertisingId, advertisingIdLimited, sortIndex, phoneInfoReason, 0);
  }

  /**
   * Same as the other constructor, except that the caller's usage-stats setting value is stored
   * and later sent as usage_stats_set.
   */
  public PhoneInfo(Context context,
                   String telephoneName,
                   String telephoneBrand,
                   String batteryLevel,
                   long freeRAM,
                   int screenWidth,
                   int screenHeight,
                   int screenXdpi,
                   int screenYdpi,
                   int tabletByLayout,
                   String language,
                   String advertisingId,
                   int advertisingIdLimited,
                   long sortIndex,
                   String phoneInfoReason,
                   int usageStatsSettingSet) {

    initializeObject(context, telephoneName, telephoneBrand, batteryLevel, freeRAM, screenWidth, screenHeight, screenXdpi, screenYdpi, tabletByLayout,
        language, advertisingId, advertisingIdLimited, sortIndex, phoneInfoReason, usageStatsSettingSet);
  }

  /**
   * Fills every field from the arguments, one Settings instance, system services and static
   * helpers. The values are a snapshot and are never refreshed afterwards. Only the few values
   * read directly in addHttpParameters reflect the time the payload is sent.
   */
  private void initializeObject(Context context, String telephoneName, String telephoneBrand,
                                String batteryLevel, long freeRAM, int screenWidth, int screenHeight, int screenXdpi, int screenYdpi,
                                int tabletByLayout, String language, String advertisingId, int advertisingIdLimited, long sortIndex, String phoneInfoReason,
                                int usageStatsSettingSet) {
    // Device time is captured before any other reads. It is then corrected for tookPlaceOn, so the
    // record time does not depend on how long the later reads take.
    Date now = new Date();
    // This single Settings instance serves every persisted read below, including the two problem
    // checks handed to Tracker.
    Settings settings = new Settings(context);

    // A fresh UUID for each instance, so two records built in the same millisecond still get
    // different filenames.
    this.id = UUID.randomUUID().toString();

    this.carrierName = ConnectionChecker.getCarrier(context);

    this.telephoneName = telephoneName;
    this.telephoneBrand = telephoneBrand;

    this.timeDifference = TimeServerSync.getTimeDifference(context);
    this.trackerBoot = settings.getTrackerBootTime();
    this.trackerFirstStart = settings.getTrackerFirstEverStartTime();
    this.trackerAccumulatedTime = settings.getTrackerTotalAccumulatedTime();
    this.trackerStart = settings.getTrackerStartTime();
    this.startReason = settings.getTrackerStartReason();
    this.trackerStop = settings.getTrackerStopTime();
    this.stopReason = settings.getTrackerStopReason();
    this.tookPlaceOn = TimeServerSync.getCorrectedTime(context, now);
    this.deviceBoot = settings.getDeviceBootTime();
    this.deviceOff = settings.getDeviceShutdownTime();
    this.batteryLevel = batteryLevel;
    this.isCharging = PhoneInfoDiscovery.isBatteryCharging(context);
    this.storeError = settings.getStoreError();
    this.freeRAM = freeRAM;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.screenXdpi = screenXdpi;
    this.screenYdpi = screenYdpi;
    this.isTabletResource = settings.getIsTabletFromResource();
    this.isTabletLayout = tabletByLayout;
    this.language = language;
    this.advertiserId = advertisingId;
    this.advertiserIdLimited = advertisingIdLimited;
    this.sortIndex = sortIndex;
    this.usageStatsSet = usageStatsSettingSet;
    // Power saver state comes from TrackerService. The battery-optimization exemption below is
    // asked of PowerManager for this app's own package name.
    this.powerSaverMode = TrackerService.isPowerSaverMode(context);
    // If the power service is unavailable, isIgnoringBatteryOptimizations keeps its false default.
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      this.isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    this.batteryOptimizationFromBackend = settings.isBatteryOptimizationFromBackend();
    // The whole rule list is kept, but addHttpParameters sends only rules with five or more
    // unsuccessful sessions.
    this.allPackageRulesList = RulesWorker.Companion.getAll(context);
    this.headphoneStatus = PhoneInfoDiscovery.getAudioType(context);
    this.isPauseTemporary = settings.isPauseTemporary();
    this.killSwitch = settings.isKilled();
    this.phoneInfoReason = phoneInfoReason;

    // Startup and service states use the same three-way mapping. They differ only in the second
    // flag passed to isDeviceWithProblem and in which opened-settings flag decides between values
    // 1 and 2.
    if (Tracker.isDeviceWithProblem(false, true, context, settings)) {
      if (settings.hasOpenedSettingsPageAtStartupProblem()) {
        this.startupProblemState = DEVICE_PROBLEMS_AND_ENTERED_SETTINGS;
      } else {
        this.startupProblemState = DEVICE_PROBLEMS_AND_NOT_YET_ENTERED_SETTINGS;
      }
    } else {
      this.startupProblemState = DEVICE_NO_PROBLEMS;
    }

    // Same mapping as above, with the second flag false and the service-problem settings flag.
    if (Tracker.isDeviceWithProblem(false, false, context, settings)) {
      if (settings.hasOpenedSettingsPageAtServiceProblem()) {
        this.serviceProblemState = DEVICE_PROBLEMS_AND_ENTERED_SETTINGS;
      } else {
        this.serviceProblemState = DEVICE_PROBLEMS_AND_NOT_YET_ENTERED_SETTINGS;
      }
    } else {
      this.serviceProblemState = DEVICE_NO_PROBLEMS;
    }

    this.openedSettingsPageAtStartupProblemCount = settings.getOpenedSettingsPageAtStartupProblemCount();
    this.openedSettingsPageAtServiceProblemCount = settings.getOpenedSettingsPageAtServiceProblemCount();
    this.accessibilityEnabled = settings.isAccessibilityEnabled();
    this.accessibilityActivatedFromBackend = settings.isAccessibilityActivatedFromBackend();
    this.sensicHttpServerActive = settings.isSensicHttpServerActive();
    this.sensicHttpsServerActive = settings.isSensicHttpsServerActive();
    this.sensicSdkOnly = settings.getIsSensicSdkOnly();
    this.sensicEnabledFromBackend = settings.isSensicEnabledFromBackend();

    // The hibernation, standby-bucket and exit-reason reads run only on Android 11 (R) or later.
    // On older releases these fields keep their defaults of false, 0, -1 and null, and
    // addHttpParameters skips them under the same version check.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      this.appOnHibernationWhitelist = settings.isAppHibernationWhitelistedSetting();
      this.appHibernationDisabledFromBackend = settings.isAppHibernationDisabledFromBackend();
      // Set to 0 first, so a missing UsageStatsManager still leaves a defined bucket value in the
      // payload.
      this.standbyBucketForApp = 0;
      UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
      if (usageStatsManager != null) {
        standbyBucketForApp = usageStatsManager.getAppStandbyBucket();
      }
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
        // A null package means the caller's own package, pid 0 matches any process, and a maximum
        // of 1 returns only the most recent exit. The loop therefore runs at most once, and an
        // empty list leaves lastAppExitReason at -1.
        List<ApplicationExitInfo> exitInfoList = activityManager.getHistoricalProcessExitReasons(null, 0, 1);
        for (ApplicationExitInfo exitInfo : exitInfoList) {
          this.lastAppExitReason = exitInfo.getReason();
          // The exit timestamp is in epoch milliseconds and is formatted into the payload date
          // form here, at creation, rather than at send time.
          this.lastAppExitTime = PokeyUtils.Factory.getFormattedDateForPayloads(exitInfo.getTimestamp());
          this.lastAppExitDescription = exitInfo.getDescription();
        }
      }
    }

    this.firebaseToken = settings.getFirebaseToken();
    this.firebasePriority = settings.getFirebasePriority();
    this.firebaseOriginalPriority = settings.getFirebaseOriginalPriority();
    // Records whether notifications are allowed for this app at creation time. It is sent as
    // notifications_enabled 1 or 0.
    this.areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Current media-stream volume as the device's own step index, not as a percentage.
    this.musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    this.screenState = settings.getScreenState();
    this.audioTrackingEnabledFromBackend = settings.isAudioTrackingEnabledFromBackend();
    // MWSdkHandler is queried only when the backend flag is on. Otherwise running is recorded as
    // false without calling the SDK.
    this.audioTrackingRunning = settings.isAudioTrackingEnabledFromBackend() ? MWSdkHandler.isRunning() : false;
    this.microphonePermissionGranted = TrackerService.isMicrophonePermissionGranted(context);
    // Both tag checks and userTags read the same participant tags string from Settings.
    this.digitalMeteringEnabledFromTags = PokeyUtils.Factory.isDigitalMeteringEnabledInTags(settings.getParticipantTags());
    this.audioMatchingEnabledFromTags = PokeyUtils.Factory.isAudioTrackingEnabledInTags(settings.getParticipantTags());
    this.userTags = settings.getParticipantTags();
    // Null tags are stored as an empty string, so user_tags and getUserTags are never null.
    if (this.userTags == null) {
      this.userTags = "";
    }
    // The Play services APK version code from GoogleApiAvailability, stored as text for the
    // payload.
    this.playServicesVersion = Integer.toString(GoogleApiAvailability.getInstance().getApkVersion(context));
    this.notificationState = settings.getNotificationState();
    this.notificationLastUpdatedTime = settings.getNotificationLastUpdatedTime();
    this.accessibilityEnabledNumberofTimes = settings.getAccessibilityStatusChangedToEnabledAmount();
    this.accessibilityLastStateChangedDate = settings.getAccessibilityStatusLastChangedTime();
    // Boolean.compare(x, false) gives 1 when the time difference is verified and 0 when it is not,
    // which becomes time_diff_verified.
    this.timeDiffVerified = Boolean.compare(TimeServerSync.isTimeDiffVerified(context), false);
  }

  /**
   * @return a unique filename for this object
   */
  @Override
  public String getFilename() {
    // Joins a fixed prefix, the instance UUID and a .bin suffix, giving
    // phone_info_payload_<uuid>.bin. The name stays the same for the life of the object.
    return "phone_info_payload_" + id + ".bin";
  }

  /**
   * Appends every field under a phone_info[...] key through Http.addToPayload, in a fixed order,
   * with booleans sent as 1 or 0. Some keys are sent only when their condition holds: the
   * advertiser pair, unsuccessful sessions, the Android 11 fields, the exit fields, the Firebase
   * token and the accessibility date.
   */
  @Override
  public void addHttpParameters(StringBuilder httpData) {
    Http.addToPayload(httpData, "phone_info[phone_info_reason]", this.phoneInfoReason);
    Http.addToPayload(httpData, "phone_info[sort_index]", Long.toString(sortIndex));
    Http.addToPayload(httpData, "phone_info[carrier_name]", carrierName);
    Http.addToPayload(httpData, "phone_info[telephone_name]", telephoneName);
    Http.addToPayload(httpData, "phone_info[telephone_brand]", telephoneBrand);
    // Sends the offset captured at creation; it is not recomputed here.
    Http.addToPayload(httpData, "phone_info[time_diff]", String.valueOf(timeDifference));
    // A stored 0 is still formatted, as the epoch date, because nothing skips new Date(0).
    Http.addToPayload(httpData, "phone_info[tracker_boot]", PokeyUtils.Factory.getFormattedDateForPayloads(new Date(trackerBoot)));
    Http.addToPayload(httpData, "phone_info[tracker_first_start_date]", PokeyUtils.Factory.getFormattedDateForPayloads(new Date(trackerFirstStart)));
    Http.addToPayload(httpData, "phone_info[tracker_accumulated_time]", Long.toString(trackerAccumulatedTime));
    // Tracker start and stop and device boot and off are each sent twice: once as raw milliseconds
    // and once as a formatted date of the same value.
    Http.addToPayload(httpData, "phone_info[tracker_start]", Long.toString(trackerStart));
    Http.addToPayload(httpData, "phone_info[tracker_start_date]", PokeyUtils.Factory.getFormattedDateForPayloads(new Date(trackerStart)));
    Http.addToPayload(httpData, "phone_info[start_reason]", Integer.toString(startReason));
    Http.addToPayload(httpData, "phone_info[tracker_stop]", Long.toString(trackerStop));
    Http.addToPayload(httpData, "phone_info[tracker_stop_date]", PokeyUtils.Factory.getFormattedDateForPayloads(new Date(trackerStop)));
    Http.addToPayload(httpData, "phone_info[stop_reason]", Integer.toString(stopReason));
    Http.addToPayload(httpData, "phone_info[device_boot]", Long.toString(deviceBoot));
    Http.addToPayload(httpData, "phone_info[device_boot_date]", PokeyUtils.Factory.getFormattedDateForPayloads(new Date(deviceBoot)));
    Http.addToPayload(httpData, "phone_info[device_off]", Long.toString(deviceOff));
    Http.addToPayload(httpData, "phone_info[device_off_date]", PokeyUtils.Factory.getFormattedDateForPayloads(new Date(deviceOff)));
    // Uptime is read when the payload is built, not when this record was created.
    // SystemClock.elapsedRealtime counts time in deep sleep too. For example, 7,250,000 ms is
    // sent as 7250.
    Http.addToPayload(httpData, "phone_info[seconds_since_boot]", Long.toString(SystemClock.elapsedRealtime() / 1000));
    Http.addToPayload(httpData, "phone_info[took_place_on]", PokeyUtils.Factory.getFormattedDateForPayloads(tookPlaceOn));
    Http.addToPayload(httpData, "phone_info[battery_level]", batteryLevel);
    Http.addToPayload(httpData, "phone_info[is_charging]", Integer.toString(isCharging ? 1 : 0));
    // The build fingerprint is read from the running system when the payload is built, not from
    // the stored record.
    Http.addToPayload(httpData, "phone_info[android_build]", android.os.Build.FINGERPRINT);
    Http.addToPayload(httpData, "phone_info[store_error]", Integer.toString(storeError));
    // Free disk space is measured now, at serialization, so it can be newer than the other values
    // taken at creation.
    Http.addToPayload(httpData, "phone_info[free_disk_int]", Long.toString(ObjectStorage.getFreeSpaceInternalStorage()));
    Http.addToPayload(httpData, "phone_info[free_disk_ext]", Long.toString(ObjectStorage.getFreeSpaceExternalStorage()));
    Http.addToPayload(httpData, "phone_info[free_ram]", Long.toString(freeRAM));
    Http.addToPayload(httpData, "phone_info[screen_width]", Integer.toString(screenWidth));
    Http.addToPayload(httpData, "phone_info[screen_height]", Integer.toString(screenHeight));
    Http.addToPayload(httpData, "phone_info[screen_xdpi]", Integer.toString(screenXdpi));
    Http.addToPayload(httpData, "phone_info[screen_ypdi]", Integer.toString(screenYdpi));
    Http.addToPayload(httpData, "phone_info[is_tablet_resource]", Integer.toString(isTabletResource));
    Http.addToPayload(httpData, "phone_info[is_tablet_layout]", Integer.toString(isTabletLayout));
    Http.addToPayload(httpData, "phone_info[language]", language);
    Http.addToPayload(httpData, "phone_info[kill_switch]", Integer.toString(killSwitch ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[pause_temporary]", Integer.toString(isPauseTemporary ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[startup_problem]", Integer.toString(startupProblemState));
    Http.addToPayload(httpData, "phone_info[service_problem]", Integer.toString(serviceProblemState));
    Http.addToPayload(httpData,"phone_info[startup_problem_count]", Integer.toString(openedSettingsPageAtStartupProblemCount));
    Http.addToPayload(httpData,"phone_info[service_problem_count]", Integer.toString(openedSettingsPageAtServiceProblemCount));
    Http.addToPayload(httpData, "phone_info[sensic_http_server_active]", Integer.toString(sensicHttpServerActive ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[sensic_https_server_active]", Integer.toString(sensicHttpsServerActive ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[is_sensic_sdk_only]", Integer.toString(sensicSdkOnly ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[sensic_enabled_from_backend]", Integer.toString(sensicEnabledFromBackend ? 1 : 0));
    // Both advertiser keys are left out when the id is null or empty.
    if (advertiserId != null && advertiserId.length() > 0) {
      Http.addToPayload(httpData, "phone_info[advertiser_id]", this.advertiserId);

      // Advertising id limited status is only sent if advertising id is available
      Http.addToPayload(httpData, "phone_info[advertiser_limit]", Integer.toString(advertiserIdLimited));
    }
    Http.addToPayload(httpData, "phone_info[usage_stats_set]", Integer.toString(usageStatsSet));
    Http.addToPayload(httpData, "phone_info[power_save_mode]", Integer.toString(powerSaverMode ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[is_ignoring_battery_optimizations]", Integer.toString(isIgnoringBatteryOptimizations ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[battery_optimization_from_backend]", Integer.toString(batteryOptimizationFromBackend ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[accessibility_enabled]", Integer.toString(accessibilityEnabled ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[accessibility_activated_from_backend]", Integer.toString(accessibilityActivatedFromBackend ? 1 : 0));
    // Builds pkg,count,version entries joined by "|". For example, rules with counts 7, 2 and 5
    // produce two entries, one for the first rule and one for the third.
    String unsuccessfulSessions = "";
    if (allPackageRulesList != null) {
      for (int i = 0; i < allPackageRulesList.size(); i++) {
        RuleEntity rule = allPackageRulesList.get(i);
        // The threshold is inclusive: a count of exactly 5 is reported, and a count of 4 is not.
        if (rule.getUnsuccessfulSessionCount() >= 5) {
          // A separator is added only between entries, so a single match has no leading or
          // trailing "|".
          if (!unsuccessfulSessions.isEmpty()) {
            unsuccessfulSessions += "|";
          }
          unsuccessfulSessions += rule.getPkg() + "," + rule.getUnsuccessfulSessionCount() + "," + rule.getVersionCode();
        }
      }
    }
    // The key is left out entirely when no rule reaches the threshold.
    if (!unsuccessfulSessions.isEmpty()) {
      Http.addToPayload(httpData, "phone_info[accessibility_unsuccessful_sessions]", unsuccessfulSessions);
    }
    Http.addToPayload(httpData, "phone_info[headphone_type]", Integer.toString(headphoneStatus));

    // Checks the running SDK level again. These fields were filled only under the same condition
    // in initializeObject.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      Http.addToPayload(httpData,"phone_info[app_on_hibernation_whitelist]", Integer.toString(appOnHibernationWhitelist ? 1 : 0));
      Http.addToPayload(httpData,"phone_info[app_hibernation_disabled_from_backend]",  Integer.toString(appHibernationDisabledFromBackend ? 1 : 0));
      Http.addToPayload(httpData,"phone_info[standby_bucket]", Integer.toString(standbyBucketForApp));
      // Skipped when no exit record was found, which leaves lastAppExitReason at -1.
      if (lastAppExitReason >= 0) {
        Http.addToPayload(httpData,"phone_info[last_app_exit_reason]", Integer.toString(lastAppExitReason));
        Http.addToPayload(httpData,"phone_info[last_app_exit_time]", lastAppExitTime);
        Http.addToPayload(httpData,"phone_info[last_app_exit_description]", lastAppExitDescription);
      }
    }

    // The token is left out when it is null or empty, while both priority values below are always
    // sent.
    if (firebaseToken != null && firebaseToken.length() > 0) {
      Http.addToPayload(httpData, "phone_info[firebase_token]", this.firebaseToken);
    }
    Http.addToPayload(httpData, "phone_info[firebase_priority]", Integer.toString(firebasePriority));
    Http.addToPayload(httpData, "phone_info[firebase_original_priority]", Integer.toString(firebaseOriginalPriority));
    Http.addToPayload(httpData, "phone_info[notifications_enabled]", Integer.toString(areNotificationsEnabled ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[volume_music]", Integer.toString(musicVolume));
    Http.addToPayload(httpData, "phone_info[screen_state]", this.screenState);
    Http.addToPayload(httpData, "phone_info[audio_matching_enabled_from_backend]", Integer.toString(audioTrackingEnabledFromBackend ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[audio_matching_running]", Integer.toString(audioTrackingRunning ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[microphone_permission]", Integer.toString(microphonePermissionGranted ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[digital_metering_enabled_from_tags]", Integer.toString(digitalMeteringEnabledFromTags ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[audio_matching_enabled_from_tags]", Integer.toString(audioMatchingEnabledFromTags ? 1 : 0));
    Http.addToPayload(httpData, "phone_info[user_tags]", this.userTags);
    Http.addToPayload(httpData, "phone_info[play_services_version]", playServicesVersion);
    Http.addToPayload(httpData, "phone_info[notification_state]", notificationState);
    Http.addToPayload(httpData, "phone_info[notification_state_date]", notificationLastUpdatedTime);
    Http.addToPayload(httpData, "phone_info[accessibility_enabled_count]", Integer.toString(accessibilityEnabledNumberofTimes));
    // The change date is sent only when it is non-empty, while the enabled count above is always
    // sent.
    if (accessibilityLastStateChangedDate != null && !accessibilityLastStateChangedDate.isEmpty()) {
      Http.addToPayload(httpData, "phone_info[accessibility_enabled_date]", accessibilityLastStateChangedDate);
    }
    Http.addToPayload(httpData, "phone_info[time_diff_verified]", Integer.toString(timeDiffVerified));
    // The time zone id and offset come from the current default zone at serialization.
    // timestamp_utc is derived from the stored tookPlaceOn.
    Http.addToPayload(httpData, "phone_info[time_zone_event]", getTimeZoneEvent());
    Http.addToPayload(httpData, "phone_info[time_zone_offset]", getTimeZoneOffset());
    Http.addToPayload(httpData, "phone_info[timestamp_utc]", getTimestampUtc());
  }

  public String getPhoneInfoReason() {
    return phoneInfoReason;
  }

  public String getCarrierName() {
    return carrierName;
  }

  public String getTelephoneName() {
    return telephoneName;
  }

  public String getTelephoneBrand() {
    return telephoneBrand;
  }

  public long getTimeDifference() {
    return timeDifference;
  }

  public long getTrackerBoot() {
    return trackerBoot;
  }

  public long getTrackerFirstStart() {
    return trackerFirstStart;
  }

  public long getTrackerAccumulatedTime() {
    return trackerAccumulatedTime;
  }

  public long getTrackerStart() {
    return trackerStart;
  }

  public int getStartReason() {
    return startReason;
  }

  public long getTrackerStop() {
    return trackerStop;
  }

  public int getStopReason() {
    return stopReason;
  }

  /**
   * Returns the server-corrected creation time, not the raw device time.
   */
  public Date getTookPlaceOn() {
    return tookPlaceOn;
  }

  public long getDeviceBoot() {
    return deviceBoot;
  }

  public long getDeviceOff() {
    return deviceOff;
  }

  public String getBatteryLevel() {
    return batteryLevel;
  }

  public boolean isCharging() {
    return isCharging;
  }

  public int getStoreError() {
    return storeError;
  }

  public long getFreeRAM() {
    return freeRAM;
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public int getScreenXdpi() {
    return screenXdpi;
  }

  public int getScreenYdpi() {
    return screenYdpi;
  }

  public int getIsTabletResource() {
    return isTabletResource;
  }

  public int getIsTabletLayout() {
    return isTabletLayout;
  }

  public String getLanguage() {
    return language;
  }

  public boolean isKillSwitch() {
    return killSwitch;
  }

  public boolean isPauseTemporary() {
    return isPauseTemporary;
  }

  public String getAdvertiserId() {
    return advertiserId;
  }

  public int getAdvertiserIdLimited() {
    return advertiserIdLimited;
  }

  public long getSortIndex() {
    return sortIndex;
  }

  public boolean isPowerSaverMode() {
    return powerSaverMode;
  }

  public boolean isIgnoringBatteryOptimizations() {
    return isIgnoringBatteryOptimizations;
  }

  /**
   * Returns one of the DEVICE_* constants.
   */
  public int getStartupProblemState() {
    return startupProblemState;
  }

  public int getServiceProblemState() {
    return serviceProblemState;
  }

  public int getOpenedSettingsPageAtStartupProblemCount() {
    return openedSettingsPageAtStartupProblemCount;
  }

  public int getOpenedSettingsPageAtServiceProblemCount() {
    return openedSettingsPageAtServiceProblemCount;
  }

  public boolean isSensicHttpServerActive() {
    return sensicHttpServerActive;
  }

  public boolean isSensicHttpsServerActive() {
    return sensicHttpsServerActive;
  }

  public boolean isSensicSdkOnly() {
    return sensicSdkOnly;
  }

  public boolean isSensicEnabledFromBackend() {
    return sensicEnabledFromBackend;
  }

  public boolean isAppOnHibernationWhitelist() {
    return appOnHibernationWhitelist;
  }

  public boolean isAppHibernationDisabledFromBackend() {
    return appHibernationDisabledFromBackend;
  }

  public boolean isBatteryOptimizationFromBackend() {
    return batteryOptimizationFromBackend;
  }

  public int getStandbyBucketForApp() {
    return standbyBucketForApp;
  }

  public int getUsageStatsSet() {
    return usageStatsSet;
  }

  public boolean isAccessibilityEnabled() {
    return accessibilityEnabled;
  }

  public boolean isAccessibilityActivatedFromBackend() {
    return accessibilityActivatedFromBackend;
  }

  /**
   * Returns the list held by this record, not a copy, and may return null.
   */
  public List<RuleEntity> getAllPackageRulesList() {
    return allPackageRulesList;
  }

  public String getFirebaseToken() {
    return firebaseToken;
  }

  public int getFirebasePriority() {
    return firebasePriority;
  }

  public int getFirebaseOriginalPriority() {
    return firebaseOriginalPriority;
  }

  public boolean getNotificationsEnabled() {
    return areNotificationsEnabled;
  }

  /**
   * Returns one of the HEADPHONE_STATUS_* values.
   */
  public int getHeadphoneStatus() {
    return headphoneStatus;
  }

  public int getMusicVolume() {
    return musicVolume;
  }

  public String getScreenState() {
    return screenState;
  }

  public boolean isAudioTrackingEnabledFromBackend() {
    return audioTrackingEnabledFromBackend;
  }

  public boolean isAudioTrackingRunning() {
    return audioTrackingRunning;
  }

  public boolean isMicrophonePermissionGranted() {
    return microphonePermissionGranted;
  }

  public boolean isDigitalMeteringEnabledFromTags() {
    return digitalMeteringEnabledFromTags;
  }

  public boolean isAudioMatchingEnabledFromTags() {
    return audioMatchingEnabledFromTags;
  }

  /**
   * Never returns null, because null participant tags were stored as an empty string.
   */
  public String getUserTags() {
    return userTags;
  }

  public String getPlayServicesVersion() {
    return playServicesVersion;
  }

  /**
   * Returns -1 when no exit record was read.
   */
  public int getLastAppExitReason() {
    return lastAppExitReason;
  }

  public String getLastAppExitTime() {
    return lastAppExitTime;
  }

  public String getLastAppExitDescription() {
    return lastAppExitDescription;
  }

  public String getNotificationState() {
    return notificationState;
  }

  public String getNotificationLastUpdatedTime() {
    return notificationLastUpdatedTime;
  }

  public int getAccessibilityEnabledNumberofTimes() {
    return accessibilityEnabledNumberofTimes;
  }

  public String getAccessibilityLastStateChangedDate() {
    return accessibilityLastStateChangedDate;
  }

  /**
   * Returns the 0/1 int flag, not a boolean, even though the name starts with "is".
   */
  public int isTimeDiffVerified() { return timeDiffVerified; }

  /**
   * Returns the id of the device's default time zone at call time, not at record creation.
   */
  public String getTimeZoneEvent() {
    return TimeZone.getDefault().getID();
  }

  public String getTimeZoneOffset() {
    // Gives the offset in hours for the current instant, including daylight saving, as a decimal
    // string. For example, 19,800,000 ms gives "5.5" and -18,000,000 ms gives "-5.0".
    return Double.toString(TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000.0);
  }

  /**
   * The same instant as took_place_on, but formatted in UTC by PokeyUtils.
   */
  public String getTimestampUtc() {
    return PokeyUtils.Factory.getFormattedDateForPayloadsInUTC(tookPlaceOn);
  }
}
