package com.cyvinex.mwsdk;

import static org.junit.Assert.assertEquals;
import com.quatera.pokey.Await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.BatteryManager;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.CloudStub;

/** The engine against the Cognito/S3 stand-in, from sign-in to uploaded files. */
@RunWith(RobolectricTestRunner.class)
public class MWSdkCoreTest {
  /**
   * CONFIG is built from USER, giving "config/eu1p_1234567801_config.cfg"; the after-test step
   * restores it with the two reference lists.
   */
  static final String USER = "eu1p_1234567801";
  static final String BUCKET = "/mwsdk-eu1-panel/";
  static final String CONFIG = "config/" + USER + "_config.cfg";
  static final String MATCHING = "config/matching_test1/matchingrefs.json";
  static final String WATERMARKING = "config/watermarking_test1/watermarkingrefs.json";

  /**
   * Callbacks come from the engine's threads while Await polls, hence a copy-on-write list.
   */
  final List<String> events = new CopyOnWriteArrayList<>();
  String endpoint;
  MWSdkCore core;

  @Before
  public void setUp() {
    endpoint = CloudStub.ensureStarted();
    Context context = ApplicationProvider.getApplicationContext();
    // The android id is set before the engine is built, so the engine reads this one.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    ShadowLog.clear();
    // Each callback is kept as "type result message", the form the assertions look for.
    core = new MWSdkCore(context, (type, result, message, f1, f2) -> events.add(type + " " + result + " " + message), true);
  }

  // The stand-in is shared by the whole run, so what a test changed there is put back.
  @After
  public void restoreCloud() throws Exception {
    // Measuring is stopped first, so no upload runs while the keys are put back from the bucket
    // files on disk.
    core.stopMeasuring();
    for (String key : new String[]{CONFIG, MATCHING, WATERMARKING})
      put(key, Files.readAllBytes(new File("../stubs/cloud/buckets" + BUCKET + key).toPath()));
  }

  @Test
  public void signsInMeasuresDetectsAndUploadsTheFiles() throws Exception {
    short[] spot = signal(1);
    // The spot's reference is the fingerprint of the very signal the recorders play, so it must be
    // detected; the watermark reference comes from another seed.
    put("config/matching_test1/spot_news.met", met(spot));
    put("config/watermarking_test1/mark_radio1.met", met(signal(2)));
    // Every recorder, the busy probe's included, hears the spot from its start.
    Map<AudioRecord, int[]> positions = new ConcurrentHashMap<>();
    ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // Each recorder keeps its own read position, and the modulo loops the ten-second spot.
        int[] pos = positions.computeIfAbsent(recorder, r -> new int[1]);
        for (int i = 0; i < size; i++)
          data[offset + i] = spot[pos[0]++ % spot.length];
        return size;
      }
    });

    // The phone's battery is above the config's stop-measuring threshold.
    shadowOf(ApplicationProvider.getApplicationContext().getSystemService(BatteryManager.class))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    core.setPanelIds("4711", "dev-1", "AT01");
    core.signIn(USER, "Panel-Audio-01");
    Await.until(60000, () -> events.contains("CONFIG_CB SUCCESS CONFIG DOWNLOAD SUCCESS"));
    assertTrue(events.contains("AUTHENTICATION_CB SUCCESS AUTHENTICATION SUCCESSFUL"));
    core.startMeasuring();
    Await.until(60000, () -> events.contains("TRANSFER_CB SUCCESS Done"));

    List<String> uploaded = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AuthComponent.class.getName()))
      if (item.msg.startsWith("FileActionS3 - Pushing file to S3 ->"))
        uploaded.add(item.msg.substring(item.msg.indexOf("->") + 2));
    // One event log, one detection report and one capture, told apart below by their endings.
    assertEquals(3, uploaded.size());
    for (String name : uploaded) {
      String body = get(name);
      if (name.endsWith(".evt")) {
        assertTrue(body, body.startsWith("0,") && body.contains(",Software,") && body.contains("mwsdk-1.0.0")
                && body.contains(",Log,CONFIG DOWNLOAD SUCCESS") && body.contains(",Status,"));
      } else if (name.endsWith(".json")) {
        assertTrue(body, body.contains("\"id\": \"spot_news.met\"") && body.contains("\"panel_id\": \"AT01\""));
        // Only the matching reference was heard, so the report names no watermark.
        assertFalse(body, body.contains("watermarking"));
      } else {
        // The settings screen shows parts 0, 1 and 4 of a nine-part name: user and capture time.
        String[] parts = name.split("_");
        assertEquals(name, 9, parts.length);
        assertTrue(name, name.startsWith(USER) && name.endsWith(".met") && parts[4].matches("\\d{17}"));
      }
    }
    assertTrue(core.getLastTransferTime() > 0);
    // Every uploaded file is removed from the upload folder.
    assertEquals(0, new File(core.deviceInfo.getUploadDirPath()).list().length);
  }

  @Test
  public void configChainFollowsTheSwitchesAndTheLists() throws Exception {
    // Both switches off: the chain still completes and takes the new polling period.
    put(CONFIG, "{\"MatchingEnabled\": false, \"WatermarkDetectionEnabled\": false, \"PollingPeriod\": 5}".getBytes());
    runChain();
    assertEquals(5, (int) core.settings.getPollingPeriod());
    assertFalse(core.matchingStarted || core.watermarkingStarted);

    put(CONFIG, "{\"MatchingEnabled\": true, \"WatermarkDetectionEnabled\": true}".getBytes());
    // Empty lists still start both engines, just with no references.
    put(MATCHING, "[]".getBytes());
    put(WATERMARKING, "[]".getBytes());
    runChain();
    assertTrue(core.matchingStarted && core.watermarkingStarted);
    assertTrue(core.matchingRefs.isEmpty() && core.watermarkingRefs.isEmpty());
  }

  // A capture of the same sound, later and quieter, still matches; another sound does not.
  @Test
  public void fingerprintsMatchTheSameSoundOnly() {
    short[] sound = signal(1);
    short[] ref = core.audioManager.fingerprint(sound, sound.length);
    short[] shifted = new short[80000];
    for (int i = 0; i < shifted.length; i++)
      shifted[i] = (short) (sound[40300 + i] / 2);
    float[] same = core.audioManager.match(core.audioManager.fingerprint(shifted, shifted.length), ref);
    float[] other = core.audioManager.match(core.audioManager.fingerprint(signal(2), 160000), ref);
    // The second value must lie within 0.1 of 2.5, near that start; thresholds of 0.7 and 0.6
    // leave a gap between a match and a miss.
    assertTrue(same[0] > 0.7f && Math.abs(same[1] - 2.5f) < 0.1f);
    assertTrue(other[0] < 0.6f);
  }

  void runChain() throws Exception {
    events.clear();
    core.signIn(USER, "Panel-Audio-01");
    Await.until(60000, () -> events.contains("CONFIG_CB SUCCESS CONFIG DOWNLOAD SUCCESS"));
  }

  // Ten seconds at 16 kHz of three tones that change every 100 ms, over a little noise.
  static short[] signal(long seed) {
    // A fixed seed gives the same signal on every call, so signal(1) in met and in the recorders
    // agree.
    Random random = new Random(seed);
    short[] pcm = new short[160000];
    double[] f = new double[3];
    for (int i = 0; i < pcm.length; i++) {
      // 1600 samples are 100 ms at 16 kHz; each tone lies between 300 and 3000 Hz.
      if (i % 1600 == 0)
        for (int k = 0; k < 3; k++)
          f[k] = 300 + random.nextDouble() * 2700;
      double v = 0;
      for (double hz : f)
        v += Math.sin(2 * Math.PI * hz * i / 16000);
      // Three sines sum to at most 3, so 5000 keeps the peak near 15000 and the noise, with
      // deviation 500, well inside the short range.
      pcm[i] = (short) (v * 5000 + random.nextGaussian() * 500);
    }
    return pcm;
  }

  byte[] met(short[] pcm) throws Exception {
    short[] fp = core.audioManager.fingerprint(pcm, pcm.length);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // DataOutputStream writes big-endian: a 4-byte count, then 2 bytes per word, so 100 words make
    // 204 bytes.
    out.writeInt(fp.length);
    for (short word : fp)
      out.writeShort(word);
    return bytes.toByteArray();
  }

  void put(String key, byte[] data) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(endpoint + BUCKET + key).openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(data);
    }
    // The stub must accept each upload, or the test fails here rather than later.
    assertEquals(200, c.getResponseCode());
  }

  String get(String key) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(endpoint + BUCKET + key).openConnection();
    // The key is the failure message, so a missing upload is named.
    assertEquals(key, 200, c.getResponseCode());
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

}
