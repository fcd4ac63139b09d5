package com.quatera.talkonlinepanel.ui.audioMeasurementSettings;

import static org.junit.Assert.assertEquals;
import com.quatera.pokey.Await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.mwsdk.MWSdkHandler;
import com.quatera.pokey.mwsdk.MWSdkHandlerTest;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.lang.reflect.Field;

import stubs.CloudStub;
import stubs.PanelBackend;

/** The audio settings screen over a measuring SDK, against the Cognito/S3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioMeasurementSettingsTest {
    // A fingerprint file name as the SDK writes it: user (two parts), unique id, device, capture
    // time, index, rate, seconds, kind.
    private static final String FINGERPRINT = "eu1p_1234567801_u1_1a2b3c4d5e6f7_20250131134500123_7_16000_10_fp1.met";

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Settings settings = new Settings(app);
    private String cloud;
    private ActivityController<audioMeasurementSettings> screen;

    @Before
    public void setUp() throws Exception {
        PanelBackend.ensureStarted();
        cloud = CloudStub.ensureStarted();
        // The SDK is dropped and a participant registered before each test, so no SDK state from
        // an earlier test carries over.
        MWSdkHandlerTest.dropSdk(app);
        MWSdkHandlerTest.registerAudioParticipant(app);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Recording permission is granted before measuring starts below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The switch test expects this flag to start true and then watches it turn false and back.
        settings.setAudioMeasurementEnabledByUser(true);
        LoginActivity.getTracker().startAudioMeasurement();
        // The first round sends the new event file, so a last upload is there to show.
        Await.until(20000, () -> MWSdkHandler.isRunning() && !MWSdkHandler.getLastDataTransfer().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        // The screen's refresh timer would otherwise post into the next test.
        if (screen != null) {
            screen.get().stopTimer();
        }
        MWSdkHandlerTest.dropSdk(app);
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(audioMeasurementSettings.class).setup();
        // Runs what the activity posted to the main thread during setup, before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** The screen reads the SDK from a timer thread on resume and then every 5 s. */
    private void refreshAndAwait(int id, String expected) throws InterruptedException {
        // Pausing and resuming restarts the timer, so the read happens now rather than up to 5 s
        // later.
        screen.pause().resume();
        Await.until(20000, () -> expected.equals(text(id)));
    }

    private boolean inCloud(String name) throws Exception {
        // A path-style address: the bucket, then the file name as key. HEAD gives 200 only when
        // the object exists.
        HttpURLConnection connection = (HttpURLConnection) new URL(cloud + "/mwsdk-eu1-panel/" + name).openConnection();
        connection.setRequestMethod("HEAD");
        return connection.getResponseCode() == 200;
    }

    @Test
    public void showsStateVersionDeviceIdPendingFilesAndLastUpload() throws Exception {
        // Written before the screen opens, so the first read of pending files finds it.
        Files.write(new File(app.getFilesDir(), "upload/" + FINGERPRINT).toPath(), new byte[]{0, 0, 0, 0});
        openScreen();

        Await.until(20000, () -> "Measuring".equals(text(R.id.mwsdk_state_text)));
        assertEquals("mwsdk-1.0.0", text(R.id.mwsdk_version_id));
        String hex = MWSdkHandler.getDeviceUniqueId();
        // 13 hex digits are at most 52 bits, so parseLong below cannot overflow: fffffffffffff
        // gives 4503599627370495.
        assertTrue(hex, hex.matches("[0-9a-f]{13}"));
        assertEquals("HEX: " + hex, text(R.id.device_id_hex_text));
        assertEquals("DEC: " + Long.parseLong(hex, 16), text(R.id.device_id_dec_text));
        // The pending entry keeps the name's first two parts and its capture time: FINGERPRINT
        // gives eu1p_1234567801_20250131134500123.
        assertTrue(text(R.id.files_pending_text), text(R.id.files_pending_text).endsWith(": eu1p_1234567801_20250131134500123"));
        assertTrue(text(R.id.timestamp_media), text(R.id.timestamp_media).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\(UTC\\)"));
        assertEquals(text(R.id.timestamp_media), MWSdkHandler.getLastUploaded() + " (UTC)");
    }

    @Test
    public void switchStopsMeasuringAfterConfirmationAndStartsItAgain() throws Exception {
        openScreen();
        Switch onOff = screen.get().findViewById(R.id.turnOnandOffAudioMeasurement);
        // On, because setUp enabled measuring and waited for it to run.
        assertTrue(onOff.isChecked());

        // Declined, the switch goes back on and measuring goes on.
        onOff.setChecked(false);
        // Turning the switch off only asks for confirmation; nothing stops until the dialog is
        // answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onOff.isChecked());
        assertTrue(MWSdkHandler.isRunning());

        onOff.setChecked(false);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.disable_audio_measurement), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MWSdkHandler.isRunning());
        assertFalse(settings.isAudioMeasurementEnabledByUser());
        refreshAndAwait(R.id.mwsdk_state_text, "Stopped");

        onOff.setChecked(true);
        assertTrue(settings.isAudioMeasurementEnabledByUser());
        // Running is polled, since it need not be true right after the switch turns on.
        Await.until(20000, MWSdkHandler::isRunning);
        refreshAndAwait(R.id.mwsdk_state_text, "Measuring");
    }

    @Test
    public void manualUploadSendsPendingFilesAtMostEvery15Seconds() throws Exception {
        File pending = new File(app.getFilesDir(), "upload/" + FINGERPRINT);
        Files.write(pending.toPath(), new byte[]{1, 2, 3, 4});
        openScreen();
        screen.get().findViewById(R.id.manuallystart).performClick();
        // The file leaves upload once it has been sent.
        Await.until(20000, () -> !pending.exists());
        assertTrue(inCloud(FINGERPRINT));
        refreshAndAwait(R.id.files_pending_text, app.getString(R.string.fingerprints_pending_no_fingerprints));

        // A new capture waits in portable_u; a forced upload moves it into upload at once.
        String next = FINGERPRINT.replace("_7_", "_8_");
        File captured = new File(app.getFilesDir(), "portable_u/" + next);
        Files.write(captured.toPath(), new byte[]{5, 6, 7, 8});
        screen.get().findViewById(R.id.manuallystart).performClick();
        // This click comes within 15 s of the accepted one, so it is ignored and the capture stays
        // in portable_u.
        assertTrue(captured.exists());

        // The screen times clicks by the wall clock; the last accepted one is moved 16 s back.
        Field lastClick = audioMeasurementSettings.class.getDeclaredField("m_lastSendManuallyClicked");
        lastClick.setAccessible(true);
        // 16 s is past the 15 s window, so the next click is accepted without waiting.
        lastClick.setLong(screen.get(), lastClick.getLong(screen.get()) - 16000);
        screen.get().findViewById(R.id.manuallystart).performClick();
        // Checked with no wait, so the move must happen within the click itself.
        assertFalse(captured.exists());
        Await.until(20000, () -> {
            try {
                return inCloud(next);
            } catch (Exception e) {
                // The lambda cannot throw the checked exception of inCloud, so it is wrapped.
                throw new AssertionError(e);
            }
        });
    }
}
