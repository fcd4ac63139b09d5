package com.quatera.talkonlinepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.quatera.pokey.TrackerService;
import com.quatera.pokey.configuration.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Push messages and the app-upgrade broadcast, delivered the way Android hands them over. */
@RunWith(RobolectricTestRunner.class)
public class PushAndUpgradeTest {
  /**
   * A new application per test, so its preferences and shadows start empty.
   */
  private final Application app = ApplicationProvider.getApplicationContext();
  private Settings settings;

  @Before
  public void setUp() throws Exception {
    // The service keeps one Tracker for the process; each test has a new application.
    java.lang.reflect.Field tracker = MyFirebaseMessagingService.class.getDeclaredField("tracker");
    tracker.setAccessible(true);
    // Static field, so it is set with a null instance.
    tracker.set(null, null);
    stubs.PanelBackend.ensureStarted();
    settings = new Settings(app);
  }

  private void push(String action, String key, String value) {
    // handleIntent receives the intent as Android delivers it, so the intent action decides
    // between the new-token and message paths. Idling the main looper runs what the service posts.
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    service.handleIntent(new Intent(action).putExtra(key, value));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void pushStart(String value) {
    // Only the value "true" of this extra starts anything; "false" is expected to do nothing.
    push("com.google.android.c2dm.intent.RECEIVE", "start_tracker", value);
  }

  private void upgrade() {
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> startedActions() {
    List<String> actions = new ArrayList<>();
    Intent started;
    // Each started intent is consumed when read. A second call returns only what was started since
    // the first.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      actions.add(started.getAction());
    }
    return actions;
  }

  /**
   * Makes the activity manager list TrackerService as running, which switches the push and upgrade
   * handling to their running-tracker branch.
   */
  private void markRunning() {
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, TrackerService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
  }

  /**
   * Polls for up to 10 seconds, idling the main looper between sleeps so posted callbacks run. On
   * timeout it returns quietly and leaves the failure to the assertion.
   */
  private void awaitParticipant() throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (settings.getParticipantId() == null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void newTokenIsStored() {
    push("com.google.firebase.messaging.NEW_TOKEN", "token", "token-1");
    assertEquals("token-1", settings.getFirebaseToken());
  }

  @Test
  public void startMessageStartsAStoppedTrackerAndNudgesARunningOne() {
    settings.setParticipantId("1234567801");
    pushStart("true");
    // A stopped tracker gets two start intents; a running one gets only the second.
    assertEquals(List.of("211", "271"), startedActions());

    markRunning();
    pushStart("true");
    assertEquals(List.of("271"), startedActions());
  }

  @Test
  public void otherMessagesDoNothing() {
    settings.setParticipantId("1234567801");
    pushStart("false");
    push("com.google.android.c2dm.intent.RECEIVE", "gcm.notification.title", "hello");
    assertTrue(startedActions().isEmpty());
  }

  @Test
  public void killedTrackerIsStoppedByPushAndUpgrade() {
    settings.setParticipantId("1234567801");
    // Once killed, push and upgrade only stop the service and start nothing.
    settings.setKilled(true);
    pushStart("true");
    assertEquals("104", shadowOf(app).getNextStoppedService().getAction());
    upgrade();
    assertEquals("104", shadowOf(app).getNextStoppedService().getAction());
    assertTrue(startedActions().isEmpty());
  }

  @Test
  public void pushWithPinButNoParticipantRegistersAgain() throws Exception {
    settings.setPincode("12345678");
    pushStart("true");
    // No participant yet, so only the second start intent. Registration by the stored pincode runs
    // in the background.
    assertEquals(List.of("271"), startedActions());
    awaitParticipant();
    assertEquals("1234567801", settings.getParticipantId());
  }

  @Test
  public void failedRegistrationIsRetriedLater() throws Exception {
    settings.setPincode("12345678");
    String backend = System.getProperty("pokey.baseUrl");
    // Makes the first registration attempt fail.
    System.setProperty("pokey.baseUrl", "http://127.0.0.1:9");
    try {
      pushStart("true");
      long end = System.currentTimeMillis() + 10000;
      // Runs until the main looper holds a scheduled task, the queued retry, or 10 seconds pass.
      while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() == 0 && System.currentTimeMillis() < end) {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
      }
    } finally {
      // Restored before the clock is advanced, so the retry reaches the backend and succeeds.
      System.setProperty("pokey.baseUrl", backend);
    }
    assertNull(settings.getParticipantId());
    // The retry asks the backend again ten seconds later, and then succeeds.
    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
    awaitParticipant();
    assertEquals("1234567801", settings.getParticipantId());
  }

  @Test
  public void upgradeStartsAStoppedTrackerAndRestartsARunningOne() {
    settings.setParticipantId("1234567801");
    settings.setPincode("12345678");
    upgrade();
    // With participant and pincode stored, an upgrade of a stopped tracker sends one start intent.
    assertEquals(List.of("205"), startedActions());

    markRunning();
    upgrade();
    // A running tracker is stopped first; only the stop intent is checked here.
    assertEquals("103", shadowOf(app).getNextStoppedService().getAction());
  }

  @Test
  public void upgradeMigratesLegacyValuesToARegistration() throws Exception {
    // commit writes synchronously, so the values exist before the broadcast below is handled.
    app.getSharedPreferences("mediaStatePrefs", Context.MODE_PRIVATE).edit()
        .putString("household_id_shared_prefs", "1234")
        .putString("household_userid_shared_prefs", "7")
        .putString("household_tags_shared_prefs", "a/b")
        .commit();
    upgrade();
    // The legacy user id is copied under a new key in POKEYPREFS.
    assertEquals("7", app.getSharedPreferences("POKEYPREFS", Context.MODE_PRIVATE).getString("leotrace_household_userid_shared_prefs", null));
    awaitParticipant();
    // Household id 1234 and user id 7 are expected to give participant id 123407.
    assertEquals("123407", settings.getParticipantId());
  }
}
