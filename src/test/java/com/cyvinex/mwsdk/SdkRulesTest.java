package com.cyvinex.mwsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.regions.Regions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.AwsConfig;
import unnamed.Settings2;

/** The rules the engine's jobs rest on: transfer decisions, account lookup, event files, captures. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
  /**
   * Messages from the core's event callback, in arrival order; assertLast reads only the newest.
   */
  final List<String> events = new ArrayList<>();
  Context context;
  MWSdkCore core;
  Settings2 settings;
  /**
   * The fake session's answers and call counts show which way each performFileTransfer round went.
   */
  boolean sessionMissing;
  int renegotiations;
  int transfers;
  FileTransferManager transfer;

  @Before
  public void setUp() {
    context = ApplicationProvider.getApplicationContext();
    // Set before the core is built, so it finds an ANDROID_ID.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    // Only the message is kept; the callback's other arguments are ignored.
    core = new MWSdkCore(context, (type, result, message, f1, f2) -> events.add(message), false);
    settings = core.settings;
    transfer = new FileTransferManager(core, settings, core.deviceInfo, new TransferSession() {
      public boolean isRenegotiationNeeded() {
        return sessionMissing;
      }

      public void renegotiate(boolean downloadConfig, boolean uploadFiles) {
        renegotiations++;
      }

      public void startTransfer() {
        transfers++;
      }
    });
    // The manager is initialised before any transfer call.
    transfer.initialize(context, core, "transfer", false);
  }

  @Test
  public void transferWaitsForSignInFilesConfigSessionChargingAndNetwork() throws Exception {
    // Before sign-in a round reports nothing at all.
    transfer.performFileTransfer();
    assertTrue(events.isEmpty());

    settings.setUserAuthenticated(true);
    settings.setCurrentUser("eu1p_1");
    transfer.performFileTransfer();
    assertLast("No file to transfer");

    // A file named with the current user's prefix counts as one to transfer.
    new File(context.getFilesDir(), "eu1p_1_a.evt").createNewFile();
    transfer.performFileTransfer();
    assertLast("Waiting for config to be downloaded");
    // The file was moved to the upload directory even though the round then stopped to wait for
    // config.
    assertTrue(new File(core.deviceInfo.getUploadDirPath(), "eu1p_1_a.evt").exists());

    settings.setLastConfigDownloadDateTime(core.deviceInfo.getNowIso());
    // With a config dated now, the round reaches the session check, and a missing session leads to
    // renegotiation, not a transfer.
    sessionMissing = true;
    transfer.performFileTransfer();
    assertEquals(1, renegotiations);
    sessionMissing = false;

    settings.setTransferOnlyWhenCharging(true);
    // A transfer was just done, so this round stops at the charging rule.
    settings.setLastDataTransferDateTime(core.deviceInfo.getNowIso());
    transfer.performFileTransfer();
    assertLast("Should transfer only when charging");
    // forceDataTransfer starts a transfer even while not charging, which makes the count 1.
    transfer.forceDataTransfer();
    assertEquals(1, transfers);

    // Charging is set both on the BatteryManager shadow and in the sticky ACTION_BATTERY_CHANGED
    // broadcast.
    shadowOf(context.getSystemService(BatteryManager.class)).setIsCharging(true);
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    settings.setUseWifi(false);
    // A non-roaming wifi network with setUseWifi(false) is reported as no connection.
    shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
    transfer.performFileTransfer();
    assertTrue(events.contains("FileTransfer: NO network connection available"));
    assertLast("No connection available");

    // A roaming mobile network is refused until setUseRoaming(true).
    shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
    transfer.performFileTransfer();
    assertLast("No connection available");
    settings.setUseRoaming(true);
    transfer.performFileTransfer();
    // The count reaches 2: one from the forced transfer and one from this round.
    assertEquals(2, transfers);
  }

  @Test
  public void accountSettingsComeFromTheUserName() {
    // A one-element array lets the lambda read the name the loop sets.
    String[] name = {""};
    AwsConfig aws = new AwsConfig(() -> name[0]);
    aws.initialize(context, core, "aws", false);
    // Each of these names differs in shape from the accepted us1p_42 and eu1d_7.
    for (String bad : new String[]{"", "eu1p1234", "_eu1p", "eu1x_1", "zz9p_1"}) {
      name[0] = bad;
      assertFalse(bad, aws.loadConfigForUsername());
    }
    // After only failed lookups, the user pool region is eu-west-1.
    assertEquals("eu-west-1", aws.getUserPoolRegionName());
    name[0] = "us1p_42";
    assertTrue(aws.loadConfigForUsername());
    assertEquals("us-east-1", aws.getUserPoolRegionName());
    assertEquals(Regions.US_EAST_1, aws.getIdentityRegion());
    name[0] = "eu1d_7";
    assertTrue(aws.loadConfigForUsername());
    // The same eu1 prefix with d instead of p gives EU_CENTRAL_1 for the user pool.
    assertEquals(Regions.EU_CENTRAL_1, aws.getUserPoolRegion());
  }

  @Test
  public void eventFilesAreNamedAndTheirLinesCounted() throws Exception {
    settings.setCurrentUser("eu1p_1");
    settings.setUniqueId("u9");
    EventLogger logger = core.eventLogger;
    logger.writeLog("one");
    logger.writeStatus();
    // The name is made of the user, the unique id, 17 digits, a file index starting at 0 and a W
    // field.
    assertTrue(logger.eventFileName, logger.eventFileName.matches("eu1p_1_u9_\\d{17}_0_W20\\.evt"));
    String[] lines = lines(logger.eventFileName);
    // The Software line comes first, ahead of the log line, and line numbers start at 0.
    assertEquals(3, lines.length);
    assertTrue(lines[0], lines[0].startsWith("0,") && lines[0].contains(",Software,"));
    assertTrue(lines[1], lines[1].startsWith("1,") && lines[1].endsWith(",Log,one"));
    assertTrue(lines[2], lines[2].startsWith("2,") && lines[2].contains(",Status,"));
    // A status line has 15 fields; splitting with -1 keeps trailing empty ones in the count.
    assertEquals(15, lines[2].split(",", -1).length);

    // With the battery threshold at 0, the next file's W field is W13 instead of W20.
    settings.setStopMeasuringBatThreshold(0);
    // A new file raises the file index to 1, but line numbering carries on from 3.
    logger.resetEventFileName();
    logger.writeLog("two");
    assertTrue(logger.eventFileName, logger.eventFileName.matches("eu1p_1_u9_\\d{17}_1_W13\\.evt"));
    lines = lines(logger.eventFileName);
    assertTrue(lines[0].startsWith("3,") && lines[1].startsWith("4,"));
  }

  // Without a session there are no credentials: sign-out still goes through, and the negotiation
  // counts as a failed transfer, so the next round tries again.
  @Test
  public void negotiationWithoutASessionCountsAsFailed() {
    core.authComponent.signOut();
    core.authComponent.new CredentialNegotiationTask(false, false).doInBackground();
    assertTrue(core.authComponent.getTransferFailed());
  }

  // The transfer thread's handler is its own; errors on other threads still reach the process-wide one.
  @Test
  public void transferThreadKeepsItsHandlerToItself() throws Exception {
    Thread.UncaughtExceptionHandler processWide = Thread.getDefaultUncaughtExceptionHandler();
    // The call runs on a thread of its own and is joined, so the check sees everything it
    // installed.
    Thread worker = new Thread(transfer::initTransferThread);
    worker.start();
    worker.join();
    assertSame(processWide, Thread.getDefaultUncaughtExceptionHandler());
  }

  // A second reading that comes before the listener is gone replaces the first.
  @Test
  public void motionTakesTheLatestOfTwoReadings() {
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    for (float z : new float[]{9f, 11f})
      core.eventLog.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build());
    core.eventLog.calculateMotion();
    // |11² - 100| plus 5 for the tilt from 0 to 90 degrees
    assertEquals(26, core.eventLog.getMotionLevel());
  }

  // Below the config's battery threshold and not charging a round captures nothing.
  @Test
  public void noCaptureBelowTheBatteryThresholdUnlessCharging() {
    BatteryManager battery = context.getSystemService(BatteryManager.class);
    // A capacity of 12 is below the threshold of 17 set next, and the broadcast also reports the
    // battery as low.
    shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 12);
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_BATTERY_LOW, true));
    settings.setStopMeasuringBatThreshold(17);
    readyToCapture();
    core.measureOnce();
    assertEquals(0, captures());

    // Only charging changes, and the capacity stays at 12.
    shadowOf(battery).setIsCharging(true);
    core.measureOnce();
    assertEquals(1, captures());
  }

  // A capture starts only once the config's fingerprint interval has passed since the last one began.
  @Test
  public void capturesKeepTheFingerprintInterval() throws Exception {
    shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    // The interval is in seconds: a capture right after the first is refused, and one after 2000
    // ms is allowed.
    settings.setFingerprintInterval(2);
    readyToCapture();
    core.measureOnce();
    core.measureOnce();
    assertEquals(1, captures());
    Thread.sleep(2000);
    core.measureOnce();
    assertEquals(2, captures());
  }

  // A downloaded config and one-second captures; the host's recorder hears silence.
  void readyToCapture() {
    settings.setLastConfigDownloadDateTime(core.deviceInfo.getNowIso());
    // One-second captures keep each measureOnce call short.
    settings.setFingerprintLength(1);
  }

  int captures() {
    // Captures are counted as files with the fingerprint extension in the upload directory.
    return new File(core.deviceInfo.getUploadDirPath()).list((dir, name) -> name.endsWith(MWSdkInterface.FINGERPRINT_FILE_EXT)).length;
  }

  String[] lines(String name) throws Exception {
    // String.split drops trailing empty strings, so a final newline adds no element.
    return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath())).split("\n");
  }

  void assertLast(String message) {
    // Fails with an index error if no event was recorded.
    assertEquals(message, events.get(events.size() - 1));
  }

  static NetworkInfo network(int type, boolean roaming) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    // setRoaming is not public API, so it is called by reflection.
    ReflectionHelpers.callInstanceMethod(info, "setRoaming", ClassParameter.from(boolean.class, roaming));
    return info;
  }
}
