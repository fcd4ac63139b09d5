package com.quatera.pokey.mwsdk;

import static org.junit.Assert.assertEquals;
import com.quatera.pokey.Await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.configuration.Region;
import com.quatera.pokey.configuration.Settings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.ui.audioMeasurementSettings.audioMeasurementSettings;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;
import com.quatera.talkonlinepanel.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;

import stubs.CloudStub;
import stubs.PanelBackend;

/** Audio measurement from the dashboard, against the panel backend and the Cognito/S3 stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MWSdkHandlerTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final Settings settings = new Settings(app);

    /**
     * Robolectric runs nothing queued on the main looper until it is idled.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK core lives for the process; each test gets its own, bound to its application. */
    public static void dropSdk(Application app) throws Exception {
        // Robolectric leaves ANDROID_ID unset; the SDK's device id is a hash of it.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Measurement is stopped before the core is dropped, so nothing keeps running on the old
        // one.
        MWSdkHandler.stopMeasurement(app);
        Field core = MWSdkHandler.class.getDeclaredField("sdkCore");
        core.setAccessible(true);
        // With the static null, the next use builds a new core for this test's application.
        core.set(null, null);
    }

    /** A participant with audio from backend and tags, and its audio account, as login leaves them. */
    public static void registerAudioParticipant(Application app) throws InterruptedException {
        Settings settings = new Settings(app);
        // Region and credentials stored here are what later all-null Trackers fall back to.
        Tracker tracker = new Tracker(null, app, Region.EU, "key", "secret");
        tracker.registerByPincode("12345678");
        // Registration finishes asynchronously; tags are fetched only once the participant id is
        // stored.
        Await.until(20000, () -> settings.getParticipantId() != null);
        tracker.retrieveParticipantTags();
        Await.until(20000, () -> settings.getAudioAccountUsername() != null);
    }

    @Before
    public void setUp() throws Exception {
        PanelBackend.ensureStarted();
        CloudStub.ensureStarted();
        dropSdk(app);
    }

    @After
    public void tearDown() throws Exception {
        dropSdk(app);
    }

    private View openDashboard() {
        // Granted at login already, so the main screen has no request of its own pending.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // LoginActivity is set up first; LoginActivity.getTracker() is used later on.
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
        // The dashboard is the nav host's current primary fragment.
        Fragment dashboard = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Work the fragment queued, such as its visibility updates, runs before anything is
        // asserted.
        idle();
        return dashboard.requireView();
    }

    @Test
    public void actionButtonAsksForTheMicrophoneAndGrantedStartsMeasuring() throws Exception {
        registerAudioParticipant(app);
        View dashboard = openDashboard();
        // Without RECORD_AUDIO only the no-permissions layout shows.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.AudioMeasurementNoPermissionsLayoutID).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutID).getVisibility());

        dashboard.findViewById(R.id.AudioMeasurementActionButtonID).performClick();
        idle();
        ShadowActivity activity = shadowOf((MainActivity) dashboard.getContext());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // The request is kept so it can be answered with its own request code.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // A cancelled request comes back from Android without results; the button then asks again.
        ReflectionHelpers.callInstanceMethod(Activity.class, dashboard.getContext(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, null));
        idle();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.AudioMeasurementNoPermissionsLayoutID).getVisibility());
        dashboard.findViewById(R.id.AudioMeasurementActionButtonID).performClick();
        idle();
        request = activity.getLastRequestedPermission();
        // The permission is granted in the application as well as in the delivered result, so both
        // ways of checking see it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((MainActivity) dashboard.getContext()).onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutID).getVisibility());
        // Granting also turns on the user's audio setting.
        assertTrue(settings.isAudioMeasurementEnabledByUser());
        // Sign-in, then the config chain from the stand-in's bucket, then measuring.
        Await.until(20000, MWSdkHandler::isRunning);
        assertEquals("Measuring", MWSdkHandler.getSDKState());
    }

    @Test
    public void audioSectionIsHiddenUnlessBackendAndTagsEnableIt() throws Exception {
        registerAudioParticipant(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Empty tags hide both audio layouts, even with the permission granted.
        settings.setParticipantTags("");
        View dashboard = openDashboard();
        assertEquals(View.GONE, dashboard.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutID).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.AudioMeasurementNoPermissionsLayoutID).getVisibility());

        settings.setParticipantTags("audio_tracking_enabled");
        // The tag alone is not enough; the backend flag must be on too.
        settings.setAudioTrackingEnabledFromBackend(false);
        dashboard = openDashboard();
        assertEquals(View.GONE, dashboard.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutID).getVisibility());

        settings.setAudioTrackingEnabledFromBackend(true);
        dashboard = openDashboard();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutID).getVisibility());
    }

    @Test
    public void signInFailuresReachTheSettingsScreensState() throws Exception {
        // No audio account in participant info reaches the SDK as an empty user name.
        Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No participant is registered here, so there is no audio account.
        ActivityController<audioMeasurementSettings> screen = Robolectric.buildActivity(audioMeasurementSettings.class).setup();
        TextView state = screen.get().findViewById(R.id.mwsdk_state_text);
        // Switching on starts measurement, which then fails at sign-in.
        screen.get().<android.widget.Switch>findViewById(R.id.turnOnandOffAudioMeasurement).setChecked(true);
        // The screen refreshes on resume and then every 5 s.
        screen.pause().resume();
        Await.until(20000, () -> state.getText().toString().contains("signIn Username is empty"));
        assertFalse(MWSdkHandler.isRunning());

        // A name without the region letter and underscore the SDK picks its pools by.
        settings.setAudioAccount("eu1p1234567801", "Panel-Audio-01");
        // Restarted with the new account; the failure shows after the next refresh.
        LoginActivity.getTracker().startAudioMeasurement();
        screen.pause().resume();
        Await.until(20000, () -> state.getText().toString().contains("Username not properly formatted"));
        assertFalse(MWSdkHandler.isRunning());
        // Stops the 5 s refresh so it does not outlive the test.
        screen.get().stopTimer();
    }
}
