package com.quatera.pokey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quatera.pokey.configuration.Region;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.model.PhoneInfo;
import com.quatera.pokey.model.StorableModel;
import com.quatera.pokey.remote.Http;
import com.quatera.pokey.request.PostPhoneInfo;
import com.quatera.pokey.request.RequestDispatcher;
import com.quatera.pokey.request.RequestEventListener;
import com.quatera.pokey.sync.ObjectStorage;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.ui.killswitch.KilledActivity;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;
import com.quatera.talkonlinepanel.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.PanelBackend;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    /**
     * Pincodes the PanelBackend stub knows; the tests show what each participant's info turns on.
     */
    private static final String PIN_AUDIO_MULTI_PAUSE = "12345678";
    private static final String PIN_KILLED = "87654321";
    private static final String PIN_SENSIC = "34567890";

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Settings settings = new Settings(app);
    private ServiceController<TrackerService> controller;
    private TrackerService service;
    /**
     * Increases with every delivered start, across the whole test.
     */
    private int startId = 0;
    private Dashboard dashboard;

    /** The dashboard's view, found through the main screen's navigation host. */
    private static class Dashboard {
        final android.view.View root;
        Dashboard(android.view.View root) { this.root = root; }
        void click(int id) { root.findViewById(id).performClick(); idle(); }
        String text(int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    }

    @Before
    public void setUp() {
        // The backend stub runs before any request is made.
        PanelBackend.ensureStarted();
        // Robolectric's device has no ANDROID_ID, which the audio SDK's device id is made from.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A test WorkManager, so enqueued work can be read back in
        // sensicFromTheBackendSchedulesTheKeepaliveWorker.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // A service still running is destroyed, so it does not outlive its test.
            controller.destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void register(String pincode) throws InterruptedException {
        // Registration finishes off the main thread; it is done once a participant id is stored.
        new Tracker(null, app, Region.EU, "key", "secret").registerByPincode(pincode);
        Await.until(() -> settings.getParticipantId() != null);
    }

    /** Hands the service what the app asked Android for: starts, then a stop. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service; every intent, the first included, then gets
            // its own startCommand.
            if (controller == null) {
                controller = Robolectric.buildService(TrackerService.class, intent).create();
                service = controller.get();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Only one stop is checked, after all starts; it destroys the service, and a later start
        // builds a new one.
        if (shadowOf(app).getNextStoppedService() != null && controller != null) {
            controller.destroy();
            controller = null;
        }
        // Robolectric lists no started services, so Tracker.isRunning is told here.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(controller != null ? Collections.singletonList(info) : Collections.emptyList());
        idle();
    }

    private void start(String code) {
        // Only this start is delivered; older started-service intents are dropped.
        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, TrackerService.class).setAction(code));
        deliver();
    }

    /** The login screen's tracker for a registered participant, the dashboard, then the start. */
    private void loginAndOpenDashboard(String pincode) throws InterruptedException {
        register(pincode);
        // The login screen is set up before the main screen, which uses the tracker it makes.
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
        Fragment fragment = host.getChildFragmentManager().getPrimaryNavigationFragment();
        dashboard = new Dashboard(fragment.requireView());
        // Only activities started after this point are seen by the tests.
        shadowOf(app).clearNextStartedActivities();
        LoginActivity.getTracker().start(202);
        deliver();
        // The start is complete once participant tags are stored and no stored record is left
        // unsent.
        Await.until(() -> settings.getParticipantTags() != null && ObjectStorage.getStoredFiles(app).isEmpty());
    }

    private static Notification lastNotification() {
        NotificationManager manager = (NotificationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null when nothing was posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    // Through the app

    @Test
    public void startStoresAndSendsPhoneInfoFetchesParticipantInfoAndBroadcastsRunningTime() throws Exception {
        register(PIN_AUDIO_MULTI_PAUSE);
        List<Long> times = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra would appear as -1 in the list.
                times.add(intent.getLongExtra("runningTime", -1));
            }
        }, new IntentFilter("WKP_BROADCAST_RUNNING_TIME"));

        // Registration is done already, so no region, key or secret is given.
        new Tracker(null, app, null, null, null).start(211);
        deliver();

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // A tap on the notification opens the app with from_tracker_notification set.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("from_tracker_notification", false));
        assertEquals(211, settings.getTrackerStartReason());
        assertTrue(settings.getTrackerFirstEverStartTime() > 0 && settings.getTrackerBootTime() > 0);
        // The record reaches the backend (and is deleted) and participant info lands in Settings.
        Await.until(() -> "audio_tracking_enabled".equals(settings.getParticipantTags()) && ObjectStorage.getStoredFiles(app).isEmpty());
        assertTrue(settings.isMultiPauseEnabledFromBackend());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // One broadcast per second starting at 0: after 3 seconds there are four values.
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L), times);
    }

    @Test
    public void syncsCloseTogetherSendEachStoredRecordOnce() throws Exception {
        register(PIN_SENSIC);
        for (String name : new String[]{"a", "b"}) {
            ObjectStorage.store(app, new StorableModel() {
                public String getFilename() { return name; }
                public void addHttpParameters(StringBuilder httpData) { Http.addToPayload(httpData, "phone_info[phone_info_reason]", name); }
            });
        }
        List<String> sent = new ArrayList<>();
        RequestEventListener listener = request -> sent.add(((PostPhoneInfo) request).getFile().getName());
        // Each sync has a dispatcher of its own; the second comes while the first post is under way.
        new RequestDispatcher(app, listener).sendStoredPhoneInfo();
        new RequestDispatcher(app, listener).sendStoredPhoneInfo();
        Await.until(() -> ObjectStorage.getStoredFiles(app).isEmpty());
        assertEquals(Arrays.asList("a", "b"), sent);
    }

    @Test
    public void recordsCountTimeAsleepSinceBoot() {
        // Deep sleep advances elapsed realtime but not uptime, so at least 3600 seconds shows
        // sleep is counted.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        StringBuilder payload = new StringBuilder();
        new PhoneInfo(app, "n", "b", "50", 0, 1, 1, 1, 1, 0, "en", "", 0, 0, "201", 1).addHttpParameters(payload);
        // %5D is the URL-encoded ']' of seconds_since_boot].
        Matcher seconds = Pattern.compile("seconds_since_boot%5D=(\\d+)").matcher(payload);
        assertTrue(payload.toString(), seconds.find() && Long.parseLong(seconds.group(1)) >= 3600);
    }

    @Test
    public void sensicFromTheBackendSchedulesTheKeepaliveWorker() throws Exception {
        register(PIN_SENSIC);
        TrackerService.start(app, 213);
        deliver();
        Await.until(settings::isSensicEnabledFromBackend);
        idle();
        // The worker is found by its unique work name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SensicKeepaliveWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void dashboardSinglePauseShowsRemainingTimeAndResumes() throws Exception {
        loginAndOpenDashboard(PIN_SENSIC);
        assertEquals(app.getString(R.string.participating), dashboard.text(R.id.trackerRunningStatusText));

        // For this participant the button pauses right away, with no duration dialog.
        dashboard.click(R.id.resumePauseButton);
        deliver();
        assertTrue(settings.isPauseTemporary());
        assertEquals("PAUSED", settings.getNotificationState());
        assertEquals(app.getString(R.string.paused), dashboard.text(R.id.trackerRunningStatusText));
        // Each running-time broadcast refreshes the remaining time on the dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // 61 seconds into a 15-minute pause leaves 15:00 minus 1:01 = 13:59.
        assertEquals("13:59", dashboard.text(R.id.trackerRunningTimeText));

        dashboard.click(R.id.resumePauseButton);
        deliver();
        assertFalse(settings.isPauseTemporary());
        assertEquals(app.getString(R.string.participating), dashboard.text(R.id.trackerRunningStatusText));
    }

    @Test
    public void dashboardMultiPauseUsesTheChosenDuration() throws Exception {
        loginAndOpenDashboard(PIN_AUDIO_MULTI_PAUSE);
        // The durations are in milliseconds; divided by 1000 they give the seconds remaining just
        // after the pause starts.
        int[] durations = {settings.getPauseTemporaryDuration1(), settings.getPauseTemporaryDuration2(), settings.getPauseTemporaryDuration3()};
        for (int i = 0; i < 3; i++) {
            dashboard.click(R.id.resumePauseButton);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Picks the i-th duration in the dialog's list.
            dialog.getListView().performItemClick(null, i, i);
            idle();
            deliver();
            assertTrue(settings.isPauseTemporary());
            assertEquals(durations[i], settings.getCurrentPauseTemporaryDuration());
            assertEquals(durations[i] / 1000, LoginActivity.getTracker().getPauseSecondsRemaining());
            dashboard.click(R.id.resumePauseButton);
            deliver();
            assertFalse(settings.isPauseTemporary());
        }
    }

    @Test
    public void dashboardStopStartAndForceSync() throws Exception {
        loginAndOpenDashboard(PIN_SENSIC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        dashboard.click(R.id.start_stop_tracker_debug_button);
        deliver();
        assertNull(controller);
        assertEquals(101, settings.getTrackerStopReason());
        assertTrue(settings.getTrackerStopTime() > 0);
        // Five seconds of running are kept as 5000 ms when the tracker stops with reason 101.
        assertEquals(5000, settings.getTrackerTotalAccumulatedTime());

        dashboard.click(R.id.start_stop_tracker_debug_button);
        deliver();
        assertNotNull(controller);
        assertEquals(201, settings.getTrackerStartReason());
        Await.until(() -> ObjectStorage.getStoredFiles(app).isEmpty());

        // A force sync fetches participant info again.
        settings.setParticipantTags("stale");
        dashboard.click(R.id.forceSyncDebugButton);
        deliver();
        Await.until(() -> !"stale".equals(settings.getParticipantTags()) && ObjectStorage.getStoredFiles(app).isEmpty());
    }

    @Test
    public void dashboardButtonsOpenUsageAccessAndAccessibilityScreens() throws Exception {
        loginAndOpenDashboard(PIN_SENSIC);
        shadowOf(app).clearNextStartedActivities();

        dashboard.click(R.id.openUsageStatsSettingButton);
        deliver();
        Intent usage = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.getAction());
        assertTrue((usage.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        dashboard.click(R.id.openWebUsageSettingButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        deliver();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void endedParticipationStopsTheServiceAndOpensTheKilledScreen() throws Exception {
        loginAndOpenDashboard(PIN_KILLED);
        // Participant info may arrive after the start was handed over; then the stop follows it.
        Await.until(settings::isKilled);
        // Runs the dashboard's reaction to the end of participation, then hands over the resulting
        // stop.
        idle();
        deliver();
        // The dashboard got the end-of-participation broadcast, stopped the tracker (104) and
        // opened the killed screen; the service stopped itself too.
        assertTrue(settings.isKilled());
        assertEquals(KilledActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(controller);
        assertEquals(104, settings.getTrackerStopReason());
        assertEquals("KILLED", settings.getNotificationState());
    }

    // Rules

    @Test
    public void pauseEndsByItselfAlsoAfterARestart() {
        start("261");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        // The pause is still on at 14 minutes and over by 15.
        assertTrue(settings.isPauseTemporary());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(settings.isPauseTemporary());

        // A pause started with 274 outlives the service: after 30 minutes without one, a restart
        // still finds it on.
        start("274");
        controller.destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        start("201");
        assertTrue(settings.isPauseTemporary());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // The pause still ends by itself within the next 30 minutes.
        assertFalse(settings.isPauseTemporary());
    }

    @Test
    public void runningTimeAccumulatesOverRuns() {
        start("201");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.destroy();
        controller = null;
        start("204");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.destroy();
        controller = null;
        // 5 s in the first run plus 2 s in the second gives 7000 ms.
        assertEquals(7000, settings.getTrackerTotalAccumulatedTime());
    }

    @Test
    public void aRunEndedWithoutAStopWasUnexpectedAndTheShutdownTimeIsKept() throws Exception {
        start("201");
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        // The shutdown broadcast stores the shutdown time, checked to within 5 seconds.
        assertTrue(Math.abs(settings.getDeviceShutdownTime() - System.currentTimeMillis()) < 5000);
        // The phone went off with the service: no onDestroy, so the next run finds it unexpected.
        controller = null;
        start("204");
        assertTrue(new Tracker(null, app, null, null, null).lastShutdownWasUnexpected());
        // Times are on the backend's clock, known to a second, so this run lasts longer than that.
        Thread.sleep(1000);
        controller.destroy();
        controller = null;
        start("204");
        assertFalse(new Tracker(null, app, null, null, null).lastShutdownWasUnexpected());
    }

    @Test
    public void notificationStateFollowsTrackerState() {
        start("201");
        // A fresh start without microphone, tags or backend audio asks for action.
        assertEquals("ACTION_REQUIRED", settings.getNotificationState());

        // Audio on from backend and tags with the microphone granted is something to measure.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        settings.setParticipantTags("audio_tracking_enabled");
        settings.setAudioTrackingEnabledFromBackend(true);
        settings.setNotificationActiveCustomText("Thanks for taking part");
        // One second gives the service time to refresh the state and the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PARTICIPATING", settings.getNotificationState());
        assertEquals("Thanks for taking part", shadowOf(lastNotification()).getContentText());

        // Audio asked for while the app is in the background waits for the user.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app.getPackageName();
        background.pid = android.os.Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The app's own process is marked as cached, which counts as in the background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        TrackerService.startAudioTracking(app);
        assertTrue(TrackerService.isUserActionNeeded());
        assertEquals("TAP_TO_RESUME_AUDIO", settings.getNotificationState());
        TrackerService.turnOffAudioTrackingNotification();
        assertEquals("PARTICIPATING", settings.getNotificationState());
        // Back in front, the user action timer starts the audio after all.
        TrackerService.startAudioTracking(app);
        // The same process entry the shadow holds is moved to the foreground.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        TrackerService.createUserActionTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TrackerService.isUserActionNeeded());

        start("261");
        // Start code 261 begins a pause.
        assertEquals("PAUSED", settings.getNotificationState());

        // A common text replaces every state's own text.
        settings.setUseNotificationCommonText(true);
        settings.setNotificationCommonText("Panel app");
        // A refresh makes the service redraw the notification with the common text.
        settings.setRefreshNotification(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Panel app", shadowOf(lastNotification()).getContentText());
    }

    @Test
    public void pendingProblemsAskForActionAndATapOpensTheStartupPage() {
        // The startup problem is checked afresh in this test and reset again at its end.
        ReflectionHelpers.setStaticField(Tracker.class, "mIsDeviceWithStartupProblem", Tracker.ISDEVICEWITHPROBLEM_UNKNOWN);
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        settings.setParticipantTags("audio_tracking_enabled");
        settings.setAudioTrackingEnabledFromBackend(true);
        start("201");
        assertEquals("PARTICIPATING", settings.getNotificationState());

        // Battery optimisation asked for by the backend, until the app is exempt.
        Tracker tracker = new Tracker(null, app, null, null, null);
        settings.setBatteryOptimizationFromBackend(true);
        tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The backend asks for battery optimisation to be off and the app is not exempt yet, so
        // action is required.
        assertEquals("ACTION_REQUIRED", settings.getNotificationState());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PARTICIPATING", settings.getNotificationState());

        // The startup problem whose page was never opened; a tap (270) opens and records it.
        tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
        tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ACTION_REQUIRED", settings.getNotificationState());
        shadowOf(app).clearNextStartedActivities();
        start("270");
        // The tap opens the startup page and records it, which clears the action required.
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(settings.hasOpenedSettingsPageAtStartupProblem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PARTICIPATING", settings.getNotificationState());
        ReflectionHelpers.setStaticField(Tracker.class, "mIsDeviceWithStartupProblem", Tracker.ISDEVICEWITHPROBLEM_UNKNOWN);
    }

    @Test
    public void killedTrackerEndsAndKeepsOrDropsTheNotification() {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("WKP_BROADCAST_END_PARTICIPATION"));
        // Marked killed before the start, so every run ends itself at once.
        settings.setKilled(true);

        start("270");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Each killed run broadcasts the end of participation once.
        assertEquals(1, broadcasts.size());
        assertEquals("KILLED", settings.getNotificationState());
        assertNotNull(lastNotification());
        controller.destroy();

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        settings.setDisableNotificationAfterEndParticipation(true);
        controller = null;
        start("270");
        // With the notification disabled after the end, the second run leaves the foreground and
        // posts nothing.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertNull(lastNotification());
        assertEquals(2, broadcasts.size());
    }
}
