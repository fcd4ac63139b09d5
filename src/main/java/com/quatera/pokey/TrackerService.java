package com.quatera.pokey;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.model.PhoneInfo;
import com.quatera.pokey.mwsdk.MWSdkHandler;
import com.quatera.pokey.request.BaseApiRequest;
import com.quatera.pokey.request.RequestDispatcher;
import com.quatera.pokey.request.RequestEventListener;
import com.quatera.pokey.sync.ObjectStorage;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.Debug;
import com.quatera.pokey.util.PokeyUtils;
import com.quatera.pokey.worker.SensicKeepaliveWorker;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The tracker's foreground service. Tracker, the app and the workers drive it by the intent
 * action, a numeric code as a string: start reasons, force sync, system screens, pause and
 * resume. Stopping it (Tracker.stop) ends the tracking session.
 */
public class TrackerService extends Service implements RequestEventListener {

    /** Codes that (re)start tracking even when the service already runs. */
    private static final List<Integer> START_CODES = Arrays.asList(201, 202, 204, 205, 211, 213, 270, 271);

    /** Notification types, in the numbering of PokeyUtils.getNotificationTypeText. */
    static final int NOTIFICATION_PARTICIPATING = 0;
    static final int NOTIFICATION_PAUSED = 1;
    static final int NOTIFICATION_KILLED = 2;
    static final int NOTIFICATION_ACTION_REQUIRED = 3;
    static final int NOTIFICATION_TAP_TO_RESUME_AUDIO = 4;
    private static final String[] DEFAULT_TEXTS = {
            "Participating", "Participation paused", "Participation ended",
            "Action required, tap to open the app", "Tap to resume audio measurement"};
    private static final int NOTIFICATION_ID = 4711;

    /** The running instance, for the static calls that have no context of their own. */
    private static TrackerService service = null;
    private static boolean userActionNeeded = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Settings settings;
    private Tracker tracker;
    private boolean running = false;
    /** Requests still under way when the participation ended must not end it a second time. */
    private boolean ended = false;
    /** Audio was asked for in this run; sign-in takes a while, so isRunning is no guard. */
    private boolean audioRequested = false;
    private long runningSince;
    private int notificationType = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("WKP_BROADCAST_RUNNING_TIME");
            intent.putExtra("runningTime", (SystemClock.elapsedRealtime() - runningSince) / 1000);
            LocalBroadcastManager.getInstance(TrackerService.this).sendBroadcast(intent);
            // The tick also picks up state the service is not told about, such as a granted
            // permission or notification settings changed through Tracker.
            updateNotification();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable pauseExpired = this::resume;

    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            settings.setDeviceShutdownTime(System.currentTimeMillis() + TimeServerSync.getTimeDifference(context));
        }
    };

    /** Retries audio that waits for the user, once the app is in front. */
    private final Runnable userActionRetry = new Runnable() {
        @Override
        public void run() {
            if (!userActionNeeded) {
                return;
            }
            if (isAppInForeground()) {
                startAudioTracking(TrackerService.this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static void start(Context context, int code) {
        Intent intent = new Intent(context, TrackerService.class);
        intent.setAction(Integer.toString(code));
        // The same start as Tracker.start: from API 26 the service owes a foreground call.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
            new Settings(context).setStartForegroundPending(true);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        settings = new Settings(this);
        tracker = new Tracker(null, this, null, null, null);
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system comes without an intent; it counts as a start with no
        // reason.
        final int code = intent != null && intent.getAction() != null ? Integer.parseInt(intent.getAction()) : 0;
        Debug.log("TRACKER_FLOW - TrackerService onStartCommand, code = " + code);

        // Every start through startForegroundService must reach startForeground, even one that
        // only ends in stopping a killed tracker.
        notificationType = getNotificationType();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(notificationType), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(notificationType));
        }
        settings.setStartForegroundPending(false);

        if (settings.isKilled()) {
            endParticipation();
            return START_NOT_STICKY;
        }

        if (!running || START_CODES.contains(code)) {
            startTracking(code);
        } else if (code == 255) {
            sync(code);
        }

        switch (code) {
            case 256:
                openSystemScreen(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                break;
            case 266:
                openSystemScreen(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            case 261:
                pause(settings.getPauseTemporaryDuration());
                break;
            case 272:
                pause(settings.getPauseTemporaryDuration1());
                break;
            case 273:
                pause(settings.getPauseTemporaryDuration2());
                break;
            case 274:
                pause(settings.getPauseTemporaryDuration3());
                break;
            case 262:
                resume();
                break;
            case 270:
                // The notification was tapped: a device problem it shows opens its settings page,
                // which is then recorded as opened, when Tracker was told to do so automatically.
                if (settings.isChangeHasOpenedSettingsPageAtStartupProblemAutomatically() && isStartupProblemPending()) {
                    tracker.openSettingsPageAtStartupProblem();
                } else if (settings.isChangeHasOpenedSettingsPageAtServiceProblemAutomatically() && isServiceProblemPending()) {
                    tracker.openSettingsPageAtServiceProblem();
                }
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Debug.log("TRACKER_FLOW - TrackerService onDestroy");
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(shutdownReceiver);
        if (running) {
            settings.setTrackerStopTime(System.currentTimeMillis() + TimeServerSync.getTimeDifference(this));
            settings.setTrackerTotalAccumulatedTime(settings.getTrackerTotalAccumulatedTime() + SystemClock.elapsedRealtime() - runningSince);
            stopAudioTracking(this);
        }
        running = false;
        userActionNeeded = false;
        service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Results of the participant info and phone info requests are in Settings by now, so the
     * kill switch and the backend switches are read from there.
     */
    @Override
    public void requestFinished(BaseApiRequest apiRequest) {
        if (!running || ended) {
            return;
        }
        if (settings.isKilled()) {
            endParticipation();
            return;
        }
        applyBackendSwitches();
        updateNotification();
    }

    private void startTracking(int code) {
        // Times are server corrected like the stop time Tracker stores.
        final long now = System.currentTimeMillis() + TimeServerSync.getTimeDifference(this);
        if (!running) {
            running = true;
            runningSince = SystemClock.elapsedRealtime();
            // onDestroy stores a stop time after the boot time of its run; a run that ended without
            // it (killed with its process, or the phone switched off) ended unexpectedly.
            settings.setUnexpectedShutdown(settings.getTrackerStopTime() < settings.getTrackerBootTime());
            settings.setTrackerBootTime(now);
            handler.post(tick);
            // A pause that outlived an earlier run still ends at its own time.
            if (settings.isPauseTemporary()) {
                handler.postDelayed(pauseExpired, tracker.getPauseSecondsRemaining() * 1000);
            }
        }
        settings.setTrackerStartTime(now);
        settings.setTrackerStartReason(code);
        if (settings.getTrackerFirstEverStartTime() == 0) {
            settings.setTrackerFirstEverStartTime(now);
        }
        applyBackendSwitches();
        sync(code);
    }

    /** Stores a phone-status record, sends what is stored and fetches participant info. */
    private void sync(int code) {
        ObjectStorage.store(this, createPhoneInfo(code));
        RequestDispatcher requestDispatcher = new RequestDispatcher(this, this);
        requestDispatcher.sendStoredPhoneInfo();
        requestDispatcher.getParticipantInfo();
    }

    private PhoneInfo createPhoneInfo(int code) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        int tabletByLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
        // No advertising id library is part of the app, so that id is sent empty.
        return new PhoneInfo(this, Build.MODEL, Build.MANUFACTURER,
                Integer.toString(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)),
                memoryInfo.availMem, metrics.widthPixels, metrics.heightPixels, (int) metrics.xdpi, (int) metrics.ydpi,
                tabletByLayout, Locale.getDefault().getLanguage(), "", 0, System.currentTimeMillis(), Integer.toString(code),
                tracker.isUsageStatsPermissionGranted() ? 1 : 0);
    }

    private void applyBackendSwitches() {
        if (settings.isSensicEnabledFromBackend()) {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SensicKeepaliveWorker.class, 15, TimeUnit.MINUTES).build();
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("SensicKeepaliveWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        }
        if (isAudioAllowed() && !settings.isPauseTemporary() && !audioRequested) {
            audioRequested = true;
            startAudioTracking(this);
        }
    }

    /** Audio runs only when the backend, the tags, the user and the microphone permission allow it. */
    private boolean isAudioAllowed() {
        return settings.isAudioTrackingEnabledFromBackend()
                && PokeyUtils.Factory.isAudioTrackingEnabledInTags(settings.getParticipantTags())
                && settings.isAudioMeasurementEnabledByUser()
                && isMicrophonePermissionGranted(this);
    }

    private void pause(int duration) {
        settings.setPauseTemporary(true);
        settings.setPauseTemporaryStartTime(SystemClock.elapsedRealtime());
        settings.setCurrentPauseTemporaryDuration(duration);
        handler.removeCallbacks(pauseExpired);
        handler.postDelayed(pauseExpired, duration);
        audioRequested = false;
        stopAudioTracking(this);
        updateNotification();
    }

    private void resume() {
        handler.removeCallbacks(pauseExpired);
        settings.setPauseTemporary(false);
        applyBackendSwitches();
        updateNotification();
    }

    private void openSystemScreen(String action) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** The participation ended: the app is told, the notification follows the settings and the service stops. */
    private void endParticipation() {
        Debug.log("TRACKER_FLOW - TrackerService participation ended");
        ended = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("WKP_BROADCAST_END_PARTICIPATION"));
        settings.setTrackerStopReason(104);
        if (settings.isDisableNotificationAfterEndParticipation()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            // The killed notification stays after the service is gone.
            updateNotification();
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        stopSelf();
    }

    int getNotificationType() {
        if (settings.isKilled()) {
            return NOTIFICATION_KILLED;
        }
        if (userActionNeeded) {
            return NOTIFICATION_TAP_TO_RESUME_AUDIO;
        }
        if (settings.isPauseTemporary()) {
            return NOTIFICATION_PAUSED;
        }
        // Problems Tracker was asked to point out stay in the notification until they are dealt with.
        if (isBatteryOptimizationPending() || isAppHibernationPending() || isStartupProblemPending() || isServiceProblemPending()) {
            return NOTIFICATION_ACTION_REQUIRED;
        }
        // The same rule as the dashboard's pause button: something must be measurable.
        final String tags = settings.getParticipantTags();
        final boolean digitalReady = PokeyUtils.Factory.isDigitalMeteringEnabledInTags(tags)
                && tracker.isUsageStatsPermissionGranted() && tracker.isAccessibilityPermissionGranted();
        final boolean audioReady = PokeyUtils.Factory.isAudioTrackingEnabledInTags(tags)
                && tracker.isAudioMeasurementEnabledFromBackend() && tracker.arePermissionsGrantedForAudioMeasurement();
        return digitalReady || audioReady ? NOTIFICATION_PARTICIPATING : NOTIFICATION_ACTION_REQUIRED;
    }

    private boolean isBatteryOptimizationPending() {
        return settings.isShowBatteryOptimizationNotificationIfNotDisabled() && settings.isBatteryOptimizationFromBackend()
                && !((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
    }

    private boolean isAppHibernationPending() {
        return settings.isShowAppHibernationNotificationIfNotDisabled() && settings.isAppHibernationDisabledFromBackend()
                && !settings.isAppHibernationWhitelistedSetting();
    }

    private boolean isStartupProblemPending() {
        return settings.isShowStartupProblemNotificationIfNotEnteredOnce() && !settings.hasOpenedSettingsPageAtStartupProblem()
                && tracker.isDeviceWithStartupProblem();
    }

    private boolean isServiceProblemPending() {
        return settings.isShowServiceProblemNotificationIfNotEnteredOnce() && !settings.hasOpenedSettingsPageAtServiceProblem()
                && tracker.isDeviceWithServiceProblem();
    }

    /** Re-posts the notification when its type changed or Tracker asked for a refresh. */
    private void updateNotification() {
        final int type = getNotificationType();
        if (type == notificationType && !settings.isRefreshNotification()) {
            return;
        }
        notificationType = type;
        settings.setRefreshNotification(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(type));
    }

    private Notification buildNotification(int type) {
        settings.setNotificationState(PokeyUtils.Factory.getNotificationTypeText(type));
        settings.setNotificationLastUpdatedTime(PokeyUtils.Factory.getFormattedDateForPayloads(new Date()));

        final String channelId = settings.getNotificationChannelId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, settings.getNotificationChannelName(), settings.getNotificationChannelPriority()));
        }
        int icon = type == NOTIFICATION_PARTICIPATING ? settings.getIconResourcePlay()
                : type == NOTIFICATION_PAUSED ? settings.getIconResourcePause()
                : type == NOTIFICATION_KILLED ? settings.getIconResourceStop()
                : settings.getIconResourceWarning();
        // Without an icon set through Tracker the app's own icon is used, a notification needs one.
        if (icon == 0) {
            icon = getApplicationInfo().icon;
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launchIntent.putExtra("from_tracker_notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getNotificationText(type))
                .setContentIntent(contentIntent)
                .setOngoing(type != NOTIFICATION_KILLED);
        if (settings.isNotificationLargeIcon()) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon));
        }
        return builder.build();
    }

    /**
     * A common text, when set, replaces every state's text. Otherwise a state's custom text wins
     * over its default; the usage-access and accessibility texts follow which of the two is
     * missing or granted.
     */
    private String getNotificationText(int type) {
        if (settings.isUseNotificationCommonText() && !isEmpty(settings.getNotificationCommonText())) {
            return settings.getNotificationCommonText();
        }
        String text = null;
        final boolean digital = PokeyUtils.Factory.isDigitalMeteringEnabledInTags(settings.getParticipantTags());
        if (type == NOTIFICATION_PARTICIPATING) {
            text = !isEmpty(settings.getNotificationActiveCustomText()) ? settings.getNotificationActiveCustomText()
                    : !digital ? null
                    : settings.isAccessibilityEnabled() ? settings.getAccessibilityAcceptedCustomText()
                    : settings.getUsageStatsAcceptedCustomText();
        } else if (type == NOTIFICATION_ACTION_REQUIRED) {
            text = digital && !tracker.isUsageStatsPermissionGranted() ? settings.getUsageStatsOpenedCustomText()
                    : digital && !settings.isAccessibilityEnabled() ? settings.getAccessibilityOpenedCustomText()
                    : null;
            if (isEmpty(text)) {
                text = settings.getNotificationConfigProblemCustomText();
            }
        } else if (type == NOTIFICATION_TAP_TO_RESUME_AUDIO) {
            text = settings.getAudioNotificationCustomText();
        }
        return isEmpty(text) ? DEFAULT_TEXTS[type] : text;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * From Android 11 the microphone opens only while the app is in front, so audio asked for
     * from the background waits for the user behind the "tap to resume audio" notification.
     */
    public static void startAudioTracking(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isAppInForeground()) {
            Debug.log("TrackerService startAudioTracking: app in background, user action needed");
            userActionNeeded = true;
        } else {
            userActionNeeded = false;
            MWSdkHandler.startMeasurement(context);
        }
        if (service != null) {
            service.updateNotification();
        }
    }

    public static void stopAudioTracking(Context context) {
        MWSdkHandler.stopMeasurement(context);
    }

    public static void turnOffAudioTrackingNotification() {
        userActionNeeded = false;
        if (service != null) {
            service.updateNotification();
        }
    }

    public static boolean isUserActionNeeded() {
        return userActionNeeded;
    }

    public static void createUserActionTimer() {
        if (service != null) {
            service.handler.removeCallbacks(service.userActionRetry);
            service.handler.postDelayed(service.userActionRetry, 1000);
        }
    }

    public static boolean isPowerSaverMode(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    public static boolean isMicrophonePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
