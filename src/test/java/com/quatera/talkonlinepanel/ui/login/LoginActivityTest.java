package com.quatera.talkonlinepanel.ui.login;

import static org.junit.Assert.assertEquals;
import com.quatera.pokey.Await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.TrackerService;
import com.quatera.pokey.configuration.Settings;
import com.quatera.talkonlinepanel.R;
import com.quatera.talkonlinepanel.UiUtils;
import com.quatera.talkonlinepanel.ui.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import stubs.PanelBackend;

/**
 * Logging in on the login screen, by PIN and by legacy values, against the panel backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  private final Application app = ApplicationProvider.getApplicationContext();

  @BeforeClass
  public static void startBackend() {
    // Runs once per class, so all tests share one backend.
    PanelBackend.ensureStarted();
  }

  private LoginActivity loginWith(String pincode) {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.pincodeEditText)).setText(pincode);
    activity.findViewById(R.id.loginButton).performClick();
    return activity;
  }

  private void assertDashboardOpenedWithTrackerStarted(LoginActivity activity) {
    // Logging in finishes the login screen, so finishing marks the end of the flow.
    Await.until(activity::isFinishing);
    Intent main = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The extra is the string "true", not a boolean.
    assertEquals("true", main.getStringExtra("openDashboard"));
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(TrackerService.class.getName(), service.getComponent().getClassName());
    assertEquals("202", service.getAction());
    // The participant's tags are fetched along the way.
    Await.until(() -> new Settings(app).getParticipantTags() != null);
  }

  private String popupText() {
    Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
  }

  @Test
  public void goodPincodeOpensTheDashboardWithTheTrackerStarted() {
    assertDashboardOpenedWithTrackerStarted(loginWith("12345678"));
    assertEquals("1234567801", new Settings(app).getParticipantId());
    assertEquals("audio_tracking_enabled", new Settings(app).getParticipantTags());
  }

  @Test
  public void wrongPincodeShowsIncorrectPincode() {
    LoginActivity activity = loginWith("00000000");
    assertEquals(app.getString(R.string.incorrect_pincode_title) + ": " + app.getString(R.string.incorrect_pincode), popupText());
    // After a failed login the button is enabled again for another try.
    assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void noNetworkShowsNoInternet() {
    String backend = System.getProperty("pokey.baseUrl");
    // Nothing listens on loopback port 1, so every request fails. The previous address is restored
    // in finally for the other tests.
    System.setProperty("pokey.baseUrl", "http://127.0.0.1:1");
    try {
      // No active network, which the no-internet popup needs.
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      loginWith("12345678");
      assertEquals(app.getString(R.string.no_internet) + ": " + app.getString(R.string.please_connect_internet), popupText());
    } finally {
      System.setProperty("pokey.baseUrl", backend);
    }
  }

  @Test
  public void loginButtonNeedsEightCharacters() {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    EditText pincode = activity.findViewById(R.id.pincodeEditText);
    Button button = activity.findViewById(R.id.loginButton);
    assertFalse(button.isEnabled());
    // Eight characters with a trailing space keep the button off, so the space does not count
    // toward the eight.
    pincode.setText("1234567 ");
    assertFalse(button.isEnabled());
    pincode.setText("12345678");
    assertTrue(button.isEnabled());
  }

  @Test
  public void storedPincodeLogsInOnResume() {
    new Settings(app).setPincode("12345678");
    // There is no click: the stored PIN alone logs in.
    assertDashboardOpenedWithTrackerStarted(Robolectric.buildActivity(LoginActivity.class).setup().get());
  }

  private SharedPreferences.Editor legacyValues(String householdId, String userId) {
    // clear() drops legacy values that an earlier test left behind.
    return app.getSharedPreferences("mediaStatePrefs", Context.MODE_PRIVATE).edit().clear()
        .putString("household_id_shared_prefs", householdId)
        .putString("household_userid_shared_prefs", userId);
  }

  @Test
  public void legacyValuesRegisterTheExternalIdAndMigrateTheTags() {
    // The "/"-separated tags become a comma list with two tags appended.
    legacyValues("1234", "7").putString("household_tags_shared_prefs", "tv/radio").commit();
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertDashboardOpenedWithTrackerStarted(activity);
    Settings settings = new Settings(app);
    // Household 1234 plus user 7, padded to two digits, gives 123407.
    assertEquals("123407", settings.getParticipantId());
    assertEquals("us", settings.getCountry());
    assertEquals("tv,radio,migrated_user,no_inapp_tracking", settings.getParticipantTags());
    assertEquals("1234", app.getSharedPreferences("POKEYPREFS", Context.MODE_PRIVATE)
        .getString("leotrace_household_id_shared_prefs", null));
  }

  /** The external id the legacy values give; the backend doesn't know it, so the lookup fails. */
  private String externalIdOf(SharedPreferences.Editor legacyValues) {
    legacyValues.commit();
    // Reset so the wait below sees this activity's dialog, not one left from an earlier call.
    ShadowAlertDialog.reset();
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // Only an id longer than one character waits for a dialog. The empty id returns at once.
    if (activity.externalId.length() > 1) {
      Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }
    return activity.externalId;
  }

  @Test
  public void externalIdRules() {
    assertEquals("123412", externalIdOf(legacyValues("1234", "12")));
    // Spaces and "/" are dropped from the household id: "12 34/5" with "ab" gives 12345ab.
    assertEquals("12345ab", externalIdOf(legacyValues("12 34/5", "ab")));
    assertEquals("", externalIdOf(legacyValues("1234", "")));
    String longId = "1234567890123456789012345678901234567890123456789012345678901234567890";
    // 70 digits plus "12" are cut to the first 64 characters.
    assertEquals(longId.substring(0, 64), externalIdOf(legacyValues(longId, "12")));

    assertEquals("555598", externalIdOf(legacyValues("5555", "98").putString("device_id_shared_prefs", "D1")));
    // A mapped device id replaces the user id: D1 maps to 03, giving 555503 instead of 555598. The
    // map is static, so the entry is removed in finally.
    UiUtils.italyDeviceIdMap.put("D1", "03");
    try {
      assertEquals("555503", externalIdOf(legacyValues("5555", "98").putString("device_id_shared_prefs", "D1")));
    } finally {
      UiUtils.italyDeviceIdMap.remove("D1");
    }
  }
}
