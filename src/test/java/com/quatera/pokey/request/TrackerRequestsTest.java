package com.quatera.pokey.request;

import static org.junit.Assert.assertEquals;
import com.quatera.pokey.Await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerEventListener;
import com.quatera.pokey.configuration.Region;
import com.quatera.pokey.configuration.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubs.PanelBackend;

/**
 * The Tracker API's registration, device list, user agreement and participant info, against the
 * panel backend stand-in, and the branches of Tracker.requestFinished.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerRequestsTest {
  /**
   * Listener callbacks from every test's tracker land here and are read oldest first.
   */
  private final Application app = ApplicationProvider.getApplicationContext();
  /**
   * Filled by the listener in arrival order. Each test reads entries off the front, so an unread
   * entry shifts every later assertion.
   */
  private final List<String> calls = new ArrayList<>();
  private Tracker tracker;
  private Settings settings;

  /**
   * Static and run once per class. Every test reuses the one backend.
   */
  @BeforeClass
  public static void startBackend() {
    PanelBackend.ensureStarted();
  }

  @Before
  public void setUp() {
    // Each callback is flattened into one string, so a test can compare type, order and arguments
    // with a single assertEquals.
    tracker = new Tracker(new TrackerEventListener() {
      public void registered(String participantId) { calls.add("registered " + participantId); }
      public void registeredByPincode(String participantId, Tracker.DeviceTypes type, Tracker.UsageTypes usageType) {
        calls.add("registeredByPincode " + participantId + " " + type + " " + usageType);
      }
      public void registeredDevices(boolean smartphoneHome, boolean smartphoneWork, boolean tabletHome, boolean tabletWork) {
        calls.add("registeredDevices " + smartphoneHome + " " + smartphoneWork + " " + tabletHome + " " + tabletWork);
      }
      public void error(String code, String message) { calls.add("error " + code + ": " + message); }
      public void acceptedUserAgreement() { calls.add("acceptedUserAgreement"); }
      public void hasAccepted(boolean accepted) { calls.add("hasAccepted " + accepted); }
    }, app, Region.EU, "YOUR_PANEL_ID", "YOUR_API_KEY");
    settings = new Settings(app);
  }

  /**
   * Waits for the first entry and takes it off. Use it where the callback arrives after the
   * request returns. Direct calls use calls.remove(0) instead.
   */
  private String nextCall() {
    Await.until(() -> !calls.isEmpty());
    return calls.remove(0);
  }

  @Test
  public void registerStoresTheNewDevice() {
    // The four-argument form also sets the country that getCountry returns afterwards.
    tracker.register("1234567801", Tracker.UsageTypes.WORK, Tracker.DeviceTypes.TABLET, "at");
    assertEquals("registered 1234567801", nextCall());
    assertTrue(tracker.deviceRegistered());
    assertEquals(Tracker.DeviceTypes.TABLET, tracker.getDeviceType());
    assertEquals(Tracker.UsageTypes.WORK, tracker.getUsageType());
    assertEquals("at", tracker.getCountry());
    assertNotNull(tracker.getDeviceId());
    // Registration also marks the time difference as verified in the settings.
    assertTrue(settings.isTimeDiffVerified());

    // The test expects the backend to answer 404 for this participant id. The listener gets the
    // request class name and that code.
    tracker.register("999", Tracker.UsageTypes.HOME, Tracker.DeviceTypes.SMARTPHONE);
    assertEquals("error com.quatera.pokey.request.RegisterDevice: Request was invalid with code: 404", nextCall());
  }

  @Test
  public void checkRegisteredDevicesCountsAndroidDevicesByKindAndUsage() {
    // The participant has an android work tablet and an ios home smartphone.
    tracker.checkRegisteredDevices("4567890104");
    // Arguments are smartphoneHome, smartphoneWork, tabletHome, tabletWork. Only the android work
    // tablet counts; the ios smartphone leaves both smartphone flags false.
    assertEquals("registeredDevices false false false true", nextCall());
  }

  @Test
  public void userAgreementIsCheckedAndAccepted() throws Exception {
    tracker.checkIfUserAgreementIsAccepted(app);
    // Read without waiting: with no participant yet, the answer is expected before the call
    // returns.
    assertEquals("hasAccepted false", calls.remove(0));

    tracker.registerByPincode("12345678");
    // Type and usage come from the backend answer, not from arguments.
    assertEquals("registeredByPincode 1234567801 smartphone home", nextCall());
    assertEquals("12345678", tracker.getPincode());
    tracker.checkIfUserAgreementIsAccepted(app);
    assertEquals("hasAccepted false", nextCall());
    tracker.acceptUserAgreement(app);
    assertEquals("acceptedUserAgreement", nextCall());
    tracker.checkIfUserAgreementIsAccepted(app);
    assertEquals("hasAccepted true", nextCall());

    // The agreement URL must serve a page for the app's context. "\\A" makes the Scanner return
    // the whole body as one token.
    HttpURLConnection page = (HttpURLConnection) new URL(tracker.getUserAgreementURL(app)).openConnection();
    assertEquals(200, page.getResponseCode());
    assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains("you agree"));
  }

  @Test
  public void retrieveParticipantTagsStoresTheParticipantInfo() {
    settings.setParticipantId("1234567801");
    tracker.retrieveParticipantTags();
    // Tags are only written to the settings, with no listener callback, so the test waits on the
    // settings.
    Await.until(() -> settings.getParticipantTags() != null);
    assertEquals("audio_tracking_enabled", tracker.getParticipantTags());
    assertFalse(tracker.isKilled());
    assertTrue(tracker.isAccessibilityActivatedForThisDevice());
    assertTrue(tracker.isAudioMeasurementEnabledFromBackend());
    assertFalse(tracker.isSensicActivatedForThisDevice());
    assertTrue(tracker.isMultiPauseEnabledFromBackend());
    assertTrue(tracker.isBatteryOptimizationFromBackend());
    assertTrue(tracker.isAppHibernationDisabledFromBackend());
    assertEquals("https://privacy.example.com/panel", tracker.getPrivacyPolicyUrl());
    assertEquals("eu1p_1234567801", settings.getAudioAccountUsername());
    assertEquals("Panel-Audio-01", settings.getAudioAccountPassword());

    settings.setParticipantId("2345678902");
    // The backend's answer for this second participant switches the tracker to killed.
    tracker.retrieveParticipantTags();
    Await.until(tracker::isKilled);
  }

  @Test
  public void failedRegistrationCountsAsDoneOnlyWhenRegisteredAndOffline() {
    // Saved so the finally block can point later tests back at the running backend.
    String backend = System.getProperty("pokey.baseUrl");
    // Every request now fails without an HTTP status, which the tracker reports as code 0.
    System.setProperty("pokey.baseUrl", "http://127.0.0.1:1");
    try {
      tracker.registerByPincode("12345678");
      assertEquals("error com.quatera.pokey.request.DeviceFromPincode: Request was invalid with code: 0", nextCall());

      // A stored registration alone is not enough: while a network is reported, the failed request
      // below still ends in an error.
      settings.setParticipantId("1234567801");
      settings.setDeviceType("tablet");
      settings.setUsageType("work");
      tracker.register("1234567801", Tracker.UsageTypes.WORK, Tracker.DeviceTypes.TABLET);
      assertEquals("error com.quatera.pokey.request.RegisterDevice: Request was invalid with code: 0", nextCall());

      // With no active network and a stored participant, a failed pincode or register request
      // counts as done. The stored type and usage are reported.
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      tracker.registerByPincode("12345678");
      assertEquals("registeredByPincode 1234567801 tablet work", nextCall());
      tracker.register("1234567801", Tracker.UsageTypes.WORK, Tracker.DeviceTypes.TABLET);
      assertEquals("registered 1234567801", nextCall());
      // Other requests are not covered by the offline rule.
      tracker.checkRegisteredDevices("1234567801");
      assertEquals("error com.quatera.pokey.request.GetAllDevices: Request was invalid with code: 0", nextCall());
    } finally {
      System.setProperty("pokey.baseUrl", backend);
    }
  }

  /** A request that succeeded with the given answer. */
  private static <T extends BaseApiRequest> T answered(T request, String answer) throws Exception {
    // Writes the private fields that a successful request would set, so requestFinished can run
    // without any network. Renaming either field breaks this helper.
    java.lang.reflect.Field valid = BaseApiRequest.class.getDeclaredField("valid");
    java.lang.reflect.Field result = BaseApiRequest.class.getDeclaredField("result");
    valid.setAccessible(true);
    result.setAccessible(true);
    valid.set(request, true);
    // A null answer leaves result null, like a success without a body.
    result.set(request, answer == null ? null : new JSONObject(answer));
    return request;
  }

  @Test
  public void answersWithoutTheExpectedFieldsEndInError() throws Exception {
    // Everything but the participant link: nothing of it may count as registered.
    tracker.requestFinished(answered(new DeviceFromPincode(null, "12345678"),
        "{\"auth_hash\":\"a\",\"id\":\"b\",\"device_id\":\"c\",\"kind\":\"tablet\",\"usage_type\":\"work\"}"));
    // requestFinished is called directly here, so the callback is already recorded and needs no
    // waiting.
    assertEquals("error com.quatera.pokey.request.DeviceFromPincode: Error in getting data from JSON object.", calls.remove(0));
    // A rejected answer must not store any part of it.
    assertNull(tracker.getParticipantId());
    assertNull(tracker.getPincode());

    tracker.requestFinished(answered(new AcceptedUserAgreement(null, "b"), "{}"));
    assertEquals("error com.quatera.pokey.request.AcceptedUserAgreement: Error in getting data from JSON object.", calls.remove(0));

    // A device list without devices, or with incomplete entries, still reports every kind as absent.
    tracker.requestFinished(answered(new GetAllDevices(null, "x"), null));
    tracker.requestFinished(answered(new GetAllDevices(null, "x"),
        "{\"devices\":[{\"kind\":\"tablet\",\"usage_type\":\"home\"},{\"kind\":\"smartphone\",\"usage_type\":null,\"os\":\"android\"}]}"));
    assertEquals("registeredDevices false false false false", calls.remove(0));
    assertEquals("registeredDevices false false false false", calls.remove(0));
  }
}
