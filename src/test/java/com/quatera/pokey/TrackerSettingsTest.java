package com.quatera.pokey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.configuration.Region;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.request.RequestDispatcher;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.PokeyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Locale;

import stubs.PanelBackend;

/**
 * Every Tracker here is built over the same application context, and the assertions read back
 * through a separate Settings on it, so values one Tracker stores are seen by the next Tracker and
 * by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final Settings settings = new Settings(app);

    /** Tracker caches the device-problem answers in statics, which outlive a test. */
    @Before
    @After
    public void forgetDeviceProblems() {
        // Cleared before and after each test so a cached answer cannot carry from one test into
        // another; the device-problem test needs its first probe to run under its own
        // manufacturer.
        ReflectionHelpers.setStaticField(Tracker.class, "mIsDeviceWithStartupProblem", Tracker.ISDEVICEWITHPROBLEM_UNKNOWN);
        ReflectionHelpers.setStaticField(Tracker.class, "mIsDeviceWithServiceProblem", Tracker.ISDEVICEWITHPROBLEM_UNKNOWN);
    }

    @Test
    public void apiSettingsReadBackAndSurviveANewTracker() {
        // With region, key and secret all null the Tracker has only stored values to go on;
        // nothing is stored yet, so getRegion reports error 1.
        Tracker tracker = new Tracker(null, app, null, null, null);
        // One-element array used as an out parameter for the error code.
        int[] error = new int[1];
        tracker.getRegion(error);
        assertEquals(1, error[0]);
        // The dashboard's pause choices, and the single pause is the first of them.
        assertEquals(15 * 60, tracker.getPauseTemporaryDurationInSeconds());
        assertEquals(15 * 60, tracker.getPauseTemporaryDuration1InSeconds());
        assertEquals(30 * 60, tracker.getPauseTemporaryDuration2InSeconds());
        assertEquals(60 * 60, tracker.getPauseTemporaryDuration3InSeconds());
        assertNull(tracker.getPincode());
        assertFalse(tracker.deviceRegistered());

        // This Tracker stores region, key and secret; the later all-null Tracker is expected to
        // find them.
        tracker = new Tracker(null, app, Region.EU, "key", "secret");
        // The client version is kept in the static Version.clientVersion, checked at the end.
        tracker.setClientVersion(7);
        tracker.setPauseTemporaryDurationInSeconds(60);
        tracker.setPauseTemporaryDuration1InSeconds(120);
        tracker.setPauseTemporaryDuration2InSeconds(240);
        tracker.setPauseTemporaryDuration3InSeconds(480);
        tracker.setParticipantLocale(Locale.ITALY);
        tracker.setFirebaseToken("token");
        tracker.setFirebasePriority(1);
        tracker.setDisableNotificationAfterEndParticipation(true);
        tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
        tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
        tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
        tracker.setAudioMeasurementEnabledByUser(true);
        tracker.setIconResourcePlay(11);
        tracker.useNotificationCommonText(true, "common");
        tracker.setNotificationCustomText(Tracker.NotificationCustomText.NOTIFICATION_TEXT_PARTICIPATING, "active");
        tracker.setNotificationChannelParameters("channel", "Channel", 3);
        // Written straight into Settings; the next Tracker's deviceRegistered and getPincode read
        // them from there.
        settings.setParticipantId("1234567801");
        settings.setPincode("12345678");
        // The keep-alive leaves one Sensic event behind, which the next Tracker lists with hhid
        // "h".
        new RequestDispatcher(app, null).postSensicKeepAlive("p", "pid", null, "h", "u", "o", app);

        // All-null arguments again, so everything asserted below must come from storage; error
        // drops to 0 because a region is now stored.
        tracker = new Tracker(null, app, null, null, null);
        tracker.getRegion(error);
        assertEquals(0, error[0]);
        assertEquals(Region.EU, tracker.getRegion());
        assertEquals(60, tracker.getPauseTemporaryDurationInSeconds());
        assertEquals(120, tracker.getPauseTemporaryDuration1InSeconds());
        assertEquals(240, tracker.getPauseTemporaryDuration2InSeconds());
        assertEquals(480, tracker.getPauseTemporaryDuration3InSeconds());
        assertEquals(Locale.ITALY, tracker.getParticipantLocale());
        assertEquals(1, tracker.getFirebasePriority());
        assertTrue(tracker.isDisableNotificationAfterEndParticipation());
        assertTrue(tracker.isShowBatteryOptimizationNotificationIfNotDisabled());
        assertTrue(tracker.isShowStartupProblemNotificationIfNotEnteredOnce());
        assertTrue(tracker.isChangeHasOpenedSettingsPageAtStartupProblemAutomatically());
        assertTrue(tracker.isAudioMeasurementEnabledByUser());
        assertTrue(tracker.deviceRegistered());
        assertEquals("12345678", tracker.getPincode());
        assertEquals(1, tracker.getSensicEventList().size());
        assertEquals("h", tracker.getSensicEventList().get(0).hhid);

        // What the notification reads, with the refresh it was asked for.
        assertEquals("token", settings.getFirebaseToken());
        assertEquals(11, settings.getIconResourcePlay());
        assertTrue(settings.isUseNotificationCommonText());
        assertEquals("common", settings.getNotificationCommonText());
        assertEquals("active", settings.getNotificationActiveCustomText());
        assertEquals("channel", settings.getNotificationChannelId());
        assertEquals(3, settings.getNotificationChannelPriority());
        assertTrue(settings.isRefreshNotification());
        assertEquals(7, Version.clientVersion);
    }

    @Test
    public void pauseSecondsRemainingRoundsUpAndGuardsTheClock() {
        Tracker tracker = new Tracker(null, app, null, null, null);
        // Without a running pause the single pause's full duration is told, rounded up, not the
        // length of a pause that ended.
        settings.setCurrentPauseTemporaryDuration(15 * 60 * 1000);
        // No pause is running, so the 15-minute current duration is ignored and 1500 ms rounds up
        // to 2 s.
        settings.setPauseTemporaryDuration(1500);
        assertEquals(2, tracker.getPauseSecondsRemaining());

        settings.setCurrentPauseTemporaryDuration(10000);
        settings.setPauseTemporary(true);
        // Start times are on the elapsedRealtime clock, not wall time.
        final long now = SystemClock.elapsedRealtime();
        settings.setPauseTemporaryStartTime(now - 8500);
        // A 10 s pause: 8.5 s elapsed leaves 1.5 s, told as 2; 9.999 s leaves 1 ms, told as 1;
        // 10.001 s is past the end, told as 0 and never negative.
        assertEquals(2, tracker.getPauseSecondsRemaining());
        settings.setPauseTemporaryStartTime(now - 9999);
        assertEquals(1, tracker.getPauseSecondsRemaining());
        settings.setPauseTemporaryStartTime(now - 10001);
        assertEquals(0, tracker.getPauseSecondsRemaining());
        // A start after now, e.g. from before a reboot, gives 0 and not more than the duration.
        settings.setPauseTemporaryStartTime(now + 5000);
        assertEquals(0, tracker.getPauseSecondsRemaining());
    }

    @Test
    public void deviceProblemIsCachedAndOpeningResolvesAgainAndRecordsIt() {
        // The manufacturer decides which vendor screens are probed; the Xiaomi ones follow.
        ShadowBuild.setManufacturer("Xiaomi");
        // Server time an hour ahead, so the recorded opening time can be told apart from the
        // device clock.
        TimeServerSync.setServerTime(app, System.currentTimeMillis() + 3_600_000);
        Tracker tracker = new Tracker(null, app, null, null, null);
        // Without the vendor's screen on the device there is no problem, and that answer is kept.
        assertFalse(tracker.isDeviceWithStartupProblem());
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        ComponentName hiddenApps = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hiddenApps);
        // The screens are now resolvable, yet the cached false is still returned.
        assertFalse(tracker.isDeviceWithStartupProblem());

        // Opening probes again, starts the screen and records it with the server time.
        assertTrue(tracker.openSettingsPageAtStartupProblem());
        // For the startup problem the autostart screen is the one started.
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(tracker.isDeviceWithStartupProblem());
        assertTrue(tracker.hasOpenedSettingsPageAtStartupProblem());
        assertEquals(1, settings.getOpenedSettingsPageAtStartupProblemCount());
        long opened = app.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE).getLong("hasOpenedSettingsPageAtStartupProblemTime", 0);
        // The time is stored in server time, so it lands within 5 s of device time plus the hour.
        assertTrue(Math.abs(opened - System.currentTimeMillis() - 3_600_000) < 5000);

        // The service page counts every opening.
        assertTrue(tracker.isDeviceWithServiceProblem());
        assertTrue(tracker.openSettingsPageAtServiceProblem());
        // For the service problem the hidden-apps screen is the one started.
        assertEquals(hiddenApps, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(tracker.hasOpenedSettingsPageAtServiceProblem());
        assertTrue(tracker.openSettingsPageAtServiceProblem());
        // A second opening makes the count 2; nothing limits it to one.
        assertEquals(2, settings.getOpenedSettingsPageAtServiceProblemCount());
    }

    @Test
    public void sensicParamsAreSetOnceAndSplitTheParticipantId() {
        Tracker tracker = new Tracker(null, app, null, null, null);
        // Nine digits: the first seven become HHID and the last two UID, so "123456701" gives
        // "1234567" and "01".
        settings.setParticipantId("123456701");
        // An empty hhid counts as not given, so the split applies; a null origin falls back to the
        // package name.
        assertTrue(tracker.initialiseSensicParams("p", "pid", null, "", null, null, true));
        assertEquals("1234567", settings.getSensicHhid());
        assertEquals("01", settings.getSensicUid());
        assertNull(settings.getSensicPaneluserid());
        assertEquals(app.getPackageName(), settings.getSensicOrigin());
        // Once a p param is stored, later calls change nothing.
        assertFalse(tracker.initialiseSensicParams("q", "pid2", "user", "h", "u", "o", false));
        assertEquals("p", settings.getSensicPParam());
        assertEquals("pid", settings.getSensicPid());

        // An id that is no HHID+UID, or no split asked, goes to paneluserid; an empty p param
        // leaves the next call free.
        settings.setSensicPParam(null);
        settings.setParticipantId("12a45");
        // "12a45" has a letter, so it is no valid HHID+UID and the whole id goes to paneluserid.
        assertTrue(tracker.initialiseSensicParams("", "pid", null, null, null, "origin", true));
        assertEquals("12a45", settings.getSensicPaneluserid());
        assertNull(settings.getSensicHhid());
        assertEquals("origin", settings.getSensicOrigin());
        settings.setParticipantId("123456701");
        // Valid digits but no split asked: the whole id goes to paneluserid.
        assertTrue(tracker.initialiseSensicParams("p", "pid", null, null, null, null, false));
        assertEquals("123456701", settings.getSensicPaneluserid());
        // Given ids are kept as they are.
        settings.setSensicPParam(null);
        // A given hhid is stored as given, and paneluserid is left null.
        assertTrue(tracker.initialiseSensicParams("p", "pid", null, "h", "u", null, true));
        assertEquals("h", settings.getSensicHhid());
        assertNull(settings.getSensicPaneluserid());
    }

    @Test
    public void tagRules() {
        // Tags match whole and ignoring case: "AUDIO_TRACKING_ONLY" matches, while
        // "audio_tracking_only2" and "ab" do not.
        assertTrue(PokeyUtils.Factory.isTagPresentInTagString("audio_tracking_only", "x,AUDIO_TRACKING_ONLY"));
        assertTrue(PokeyUtils.Factory.isTagPresentInTagString("b", "a,b,c"));
        assertFalse(PokeyUtils.Factory.isTagPresentInTagString("audio_tracking_only", "audio_tracking_only2"));
        assertFalse(PokeyUtils.Factory.isTagPresentInTagString("b", "ab,c"));
        assertTrue(PokeyUtils.Factory.isTagPresentInTagString("b", "ab,b"));

        // Adding appends with one comma, an existing trailing comma is not doubled, and an empty
        // tag changes nothing.
        assertEquals("a,b", PokeyUtils.Factory.addTagToTagString("b", "a"));
        assertEquals("a,b", PokeyUtils.Factory.addTagToTagString("b", "a,"));
        assertEquals("a", PokeyUtils.Factory.addTagToTagString("", "a"));
        assertEquals("a,b,c", PokeyUtils.Factory.replaceSlashByCommaInTagString("a/b/c"));

        // Digital metering is on unless the audio-only tag is there, which also means audio.
        assertTrue(PokeyUtils.Factory.isDigitalMeteringEnabledInTags(null));
        // The audio-enabled tag turns audio on but leaves digital metering on.
        assertTrue(PokeyUtils.Factory.isDigitalMeteringEnabledInTags("audio_tracking_enabled"));
        assertFalse(PokeyUtils.Factory.isDigitalMeteringEnabledInTags("x,audio_tracking_only"));
        assertTrue(PokeyUtils.Factory.isAudioTrackingEnabledInTags("audio_tracking_only"));
        assertFalse(PokeyUtils.Factory.isAudioTrackingEnabledInTags(""));
        assertTrue(PokeyUtils.Factory.isNoInappTrackingEnabledInTags("migrated_user,no_inapp_tracking"));

        // Three digits is the shortest valid id; fewer, or any non-digit, fails.
        assertTrue(PokeyUtils.Factory.isValidHHIDUID("123"));
        assertFalse(PokeyUtils.Factory.isValidHHIDUID("12"));
        assertFalse(PokeyUtils.Factory.isValidHHIDUID("12a"));
    }

    @Test
    public void correctedTimeFollowsTheBackendsClock() throws Exception {
        // A backend answer's Date header verifies the difference; this backend shares our clock.
        PanelBackend.ensureStarted();
        assertFalse(TimeServerSync.isTimeDiffVerified(app));
        // Used here for the backend request it makes; the verification comes from that reply's
        // Date header.
        new Tracker(null, app, null, null, null).retrieveParticipantTags();
        long end = System.currentTimeMillis() + 10000;
        // The reply is handled asynchronously and may need the main looper, so it is idled until
        // the difference is verified, for at most 10 s.
        while (!TimeServerSync.isTimeDiffVerified(app)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Both clocks belong to the same machine, so the difference is near 0.
        assertTrue(Math.abs(TimeServerSync.getTimeDifference(app)) < 2000);

        TimeServerSync.setServerTime(app, System.currentTimeMillis() - 60_000);
        long difference = TimeServerSync.getTimeDifference(app);
        assertTrue(Math.abs(difference + 60_000) < 1000);
        // Server time 60 s behind gives a difference of about -60 000 ms, and correction adds it:
        // 1 000 000 ms becomes about 940 000.
        assertEquals(new Date(1_000_000 + difference), TimeServerSync.getCorrectedTime(app, new Date(1_000_000)));
        Tracker tracker = new Tracker(null, app, null, null, null);
        tracker.setTrackerStopTimeAndReason(5);
        // The stop time is stored in corrected time, so about now minus 60 s; the reason is kept
        // as given.
        assertTrue(Math.abs(settings.getTrackerStopTime() - System.currentTimeMillis() + 60_000) < 1000);
        assertEquals(5, settings.getTrackerStopReason());
    }
}
