package com.quatera.pokey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.IntentCompat;
import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.configuration.Settings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;
import com.quatera.talkonlinepanel.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The device-problem, battery-optimisation and app-hibernation prompts of the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DashboardPromptsTest {
    /**
     * Vendor settings pages the problem dialogs open; they are registered so the package manager
     * can resolve them.
     */
    private static final ComponentName AUTOSTART = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    private static final ComponentName HIDDEN_APPS = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Settings settings = new Settings(app);

    @Before
    @After
    public void forgetDeviceProblems() {
        // Tracker caches its problem checks in static fields, so a result from one test would skip
        // the checks in the next.
        ReflectionHelpers.setStaticField(Tracker.class, "mIsDeviceWithStartupProblem", Tracker.ISDEVICEWITHPROBLEM_UNKNOWN);
        ReflectionHelpers.setStaticField(Tracker.class, "mIsDeviceWithServiceProblem", Tracker.ISDEVICEWITHPROBLEM_UNKNOWN);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen makes the tracker the dashboard uses; the main screen opens on it. */
    private ActivityController<MainActivity> openDashboard() {
        // The login screen is set up first; its started activities are then cleared so only the
        // dashboard's remain.
        Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Shows the dialogs the dashboard posted at startup.
        idle();
        return main;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The problem dialogs are AppCompat ones, the hibernation dialog a platform one. */
    private static void ok(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    private Intent nextStarted(String action) {
        Intent intent;
        // Started activities before the match are consumed and lost; returns null when no activity
        // has the action.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void deviceProblemDialogsOpenTheVendorPagesOnce() {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(AUTOSTART);
        // With both pages present, both the startup problem and the service problem apply.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(HIDDEN_APPS);
        openDashboard();

        // The service dialog comes first, then the startup one, each naming the app.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(2, dialogs.size());
        String appName = UiUtils.getApplicationName(app);
        assertEquals(String.format(app.getString(R.string.service_problem_body), appName), message(dialogs.get(0)));
        assertEquals(String.format(app.getString(R.string.autostart_problem_body), appName), message(dialogs.get(1)));
        assertTrue(settings.isShowServiceProblemNotificationIfNotEnteredOnce());
        assertTrue(settings.isChangeHasOpenedSettingsPageAtStartupProblemAutomatically());

        // The second dialog is confirmed first; each OK starts only its own page, so the started
        // activities come in that order.
        ok(dialogs.get(1));
        assertEquals(AUTOSTART, shadowOf(app).getNextStartedActivity().getComponent());
        ok(dialogs.get(0));
        Intent service = shadowOf(app).getNextStartedActivity();
        assertEquals(HIDDEN_APPS, service.getComponent());
        // The hidden-apps page is told the app's package name and label.
        assertEquals(app.getPackageName(), service.getStringExtra("package_name"));
        assertEquals(appName, service.getStringExtra("package_label"));
        assertTrue(settings.hasOpenedSettingsPageAtStartupProblem());
        assertTrue(settings.hasOpenedSettingsPageAtServiceProblem());

        // Once opened, the dashboard asks no more.
        openDashboard();
        // Still 2 dialogs in all: the second dashboard showed none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void batteryOptimisationPromptWaitsForTheServiceProblemAndEndsWhenIgnored() {
        settings.setBatteryOptimizationFromBackend(true);
        // The battery prompt needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        ShadowBuild.setManufacturer("Xiaomi");
        // Only the hidden-apps page is registered, so only the service problem applies.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(HIDDEN_APPS);
        ActivityController<MainActivity> main = openDashboard();
        // The service problem's dialog is pending, so the battery prompt is held back.
        assertNull(nextStarted(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));

        ok(ShadowDialog.getLatestDialog());
        // Pausing and resuming runs the dashboard's checks again.
        main.pause().resume();
        Intent prompt = nextStarted(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        assertEquals("package:" + app.getPackageName(), prompt.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        main.pause().resume();
        // Once the app ignores battery optimisations, no prompt is started.
        assertNull(nextStarted(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    @Test
    public void appHibernationDialogUntilTheAppIsExempt() throws Exception {
        settings.setAppHibernationDisabledFromBackend(true);
        ActivityController<MainActivity> main = openDashboard();
        // The hibernation check ends off the main thread, so the dialog is awaited.
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.play_protect_whitelist_body_android_12_or_above), message(dialog));
        assertFalse(settings.isAppHibernationWhitelistedSetting());
        ok(dialog);
        // The expected intent comes from IntentCompat; its action finds the started intent and its
        // data must match.
        Intent expected = IntentCompat.createManageUnusedAppRestrictionsIntent(app, app.getPackageName());
        Intent opened = nextStarted(expected.getAction());
        assertEquals(expected.getData(), opened.getData());

        // The user exempted the app: the next check stores it and shows nothing.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
        main.pause().resume();
        Await.until(settings::isAppHibernationWhitelistedSetting);
        idle();
        // After the exemption, the first dialog is still the only one ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
