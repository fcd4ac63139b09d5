package com.cyvinex.mwsdk;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Process;

import org.json.JSONArray;

import java.io.File;
import java.util.Vector;

import unnamed.AudioBusyChecker;
import unnamed.DeviceInfo;
import unnamed.EventLog;
import unnamed.JsonLogger;
import unnamed.Settings2;

/**
 * The SDK as the host sees it. It owns every part, signs in and downloads the config through
 * AuthComponent and, while active, measures in rounds of pollingPeriod seconds on its own thread.
 * The parts report their events to the core, which passes them on to the host's callback.
 */
public class MWSdkCore extends MWSdkComponent implements MWSdkInterface, MWSdkCallback {
  public static final String SDK_VERSION = "mwsdk-1.0.0";

  public Settings2 settings;
  public DeviceInfo deviceInfo;
  public AuthComponent authComponent;
  public FileTransferManager fileTransferManager;
  public EventLogger eventLogger;
  public EventLog eventLog;
  public JsonLogger jsonLogger;
  public AudioBusyChecker audioBusyChecker;
  public AudioManager audioManager;

  public volatile boolean active = false;
  public Thread worker;
  public Vector<String> matchingRefs = new Vector<>();
  public Vector<String> watermarkingRefs = new Vector<>();
  public volatile boolean matchingStarted = false;
  public volatile boolean watermarkingStarted = false;
  public int lastTransferHour = -1;
  public long lastCaptureMillis = 0;

  public MWSdkCore(Context context, MWSdkCallback callback, boolean debug) {
    settings = new Settings2();
    deviceInfo = new DeviceInfo(settings);
    authComponent = new AuthComponent(this, settings, deviceInfo);
    fileTransferManager = new FileTransferManager(this, settings, deviceInfo, authComponent);
    eventLog = new EventLog(settings, deviceInfo);
    jsonLogger = new JsonLogger(this, settings, deviceInfo);
    audioManager = new AudioManager(settings, deviceInfo);
    audioBusyChecker = new AudioBusyChecker(this, settings, audioManager);
    eventLogger = new EventLogger(this, settings, deviceInfo, audioManager, eventLog, jsonLogger);
    initialize(context, callback, MWSdkCore.class.getName(), debug);
  }

  // Settings are loaded first, since every other part reads them from the start.
  @Override
  public void onInitialize() {
    settings.initialize(context, this, Settings2.class.getName(), debugEnabled);
    settings.reload();
    MWSdkComponent[] parts = {deviceInfo, authComponent, fileTransferManager, eventLog, jsonLogger,
            audioManager, audioBusyChecker, eventLogger};
    for (MWSdkComponent part : parts)
      part.initialize(context, this, part.getClass().getName(), debugEnabled);
    deviceInfo.createStorageFolders();
  }

  // A successful sign-in goes on to the config download chain.
  @Override
  public void onSdkEvent(eType type, eResult result, String message, boolean flag1, boolean flag2) {
    callback.onSdkEvent(type, result, message, flag1, flag2);
    if (type == eType.AUTHENTICATION_CB && result == eResult.SUCCESS)
      authComponent.startSession();
  }

  @Override
  public void setPanelIds(String participantId, String deviceId, String panelId) {
    settings.setParticipantId(participantId);
    settings.setDeviceId(deviceId);
    settings.setPanelId(panelId);
  }

  @Override
  public void signIn(String username, String password) {
    authComponent.signIn(username, password);
  }

  // A worker still finishing its round after a stop is kept on rather than doubled.
  @Override
  public void startMeasuring() {
    active = true;
    audioBusyChecker.onStart();
    eventLogger.writeLog("Start measuring");
    if (worker == null || !worker.isAlive()) {
      worker = new Thread(this::measure, "MWSdkCore");
      worker.start();
    }
  }

  @Override
  public void stopMeasuring() {
    active = false;
    audioBusyChecker.onStop();
    eventLogger.writeLog("Stop measuring");
    if (worker != null)
      worker.interrupt();
  }

  public void measure() {
    fileTransferManager.initTransferThread();
    while (active) {
      measureOnce();
      try {
        Thread.sleep(settings.getPollingPeriod() * 1000L);
      } catch (InterruptedException e) {
        // stopMeasuring wakes the thread so the loop ends without waiting out the period.
      }
    }
  }

  /**
   * One round: motion, a status line, a capture with its detections when the config is there,
   * measuring is enabled, the battery is charging or not below the config's threshold, the
   * fingerprint interval has passed since the last capture began and the microphone is free, then
   * the fingerprints moved for upload and a transfer when the hour has turned or the last transfer
   * failed.
   */
  public void measureOnce() {
    eventLog.doWork();
    eventLogger.writeStatus();
    if (!settings.getLastConfigDownloadDateTime().isEmpty() && deviceInfo.isEnabled()
            && (isCharging() || getBatteryLevel() >= getStopBatteryThreshold())
            && deviceInfo.getNowMillis() - lastCaptureMillis >= settings.getFingerprintInterval() * 1000L
            && !audioBusyChecker.isMicrophoneBusy(context, audioBusyChecker.probeAudioRecordState())) {
      lastCaptureMillis = deviceInfo.getNowMillis();
      String date = deviceInfo.getNowIso();
      File met = audioManager.capture();
      if (met != null)
        detect(audioManager.readFingerprint(met), date);
    }
    deviceInfo.moveMetFilesForUpload();
    int hour = deviceInfo.getUtcHour();
    if (hour != lastTransferHour || authComponent.getTransferFailed()) {
      lastTransferHour = hour;
      transferFiles(false);
    }
    eventLogger.forceStatusIfIdle();
  }

  // Logs every reference the capture matches at least at the configured confidence.
  public void detect(short[] capture, String date) {
    float confidence = settings.getMatchingConfidence();
    for (int i = 0; matchingStarted && i < matchingRefs.size(); i++) {
      float[] m = audioManager.match(capture, audioManager.readFingerprint(new File(deviceInfo.getRefsDirPath(), matchingRefs.get(i))));
      if (m[0] >= confidence)
        jsonLogger.logMatchingElement(new MWSdkMatchingElement(matchingRefs.get(i), date, Math.round(m[2]), m[0], Math.round(m[1])));
    }
    for (int i = 0; watermarkingStarted && i < watermarkingRefs.size(); i++) {
      float[] m = audioManager.match(capture, audioManager.readFingerprint(new File(deviceInfo.getWatermarkRefsDirPath(), watermarkingRefs.get(i))));
      if (m[0] >= confidence)
        jsonLogger.logWatermarkingElement(new MWSdkWatermarkingElement(i, date, Math.round(m[2]), m[0], Math.round(m[1])));
    }
  }

  /**
   * The transfer moves the event and detection files away, so both loggers begin new files, each
   * with its header, at their next line.
   */
  public void transferFiles(boolean force) {
    eventLogger.resetEventFileName();
    jsonLogger.clearFileName();
    if (force)
      fileTransferManager.forceDataTransfer();
    else
      fileTransferManager.performFileTransfer();
  }

  @Override
  public void forceDataTransfer() {
    transferFiles(true);
  }

  public void reportConfig(boolean success, String message) {
    eventLogger.writeLog(message);
    callback.onSdkEvent(eType.CONFIG_CB, success ? eResult.SUCCESS : eResult.FAILURE, message, false, false);
  }

  public void reportTransfer(boolean success, String message) {
    eventLogger.writeLog("Transfer: " + message);
    callback.onSdkEvent(eType.TRANSFER_CB, success ? eResult.SUCCESS : eResult.FAILURE, message, false, false);
  }

  public void startMatching(boolean start) {
    matchingStarted = start;
  }

  public void checkFlag(boolean ready) {
    watermarkingStarted = ready;
  }

  // The names of the matching references, read from the downloaded matchingrefs.json
  public Vector<String> getMatchingResults() {
    matchingRefs = readRefList(new File(deviceInfo.getRefsDirPath(), "matchingrefs.json"));
    return matchingRefs;
  }

  public Vector<String> getWatermarkingLog() {
    watermarkingRefs = readRefList(new File(deviceInfo.getWatermarkRefsDirPath(), "watermarkingrefs.json"));
    return watermarkingRefs;
  }

  // A ref list is a JSON array of file names kept next to it. One that cannot be read is empty.
  public Vector<String> readRefList(File file) {
    Vector<String> names = new Vector<>();
    try {
      JSONArray list = new JSONArray(ConfigStore.readText(file));
      for (int i = 0; i < list.length(); i++)
        names.add(list.getString(i));
    } catch (Exception e) {
      logError("readRefList - " + file.getName() + ": " + e);
    }
    return names;
  }

  // The sticky battery broadcast; null until the system has sent one.
  public Intent getBatteryStatus() {
    return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  }

  public boolean isPlugged() {
    Intent status = getBatteryStatus();
    return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
  }

  public boolean isCharging() {
    return ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).isCharging();
  }

  public int getBatteryLevel() {
    return ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
  }

  // The battery limit the file names carry is the config's stop-measuring threshold.
  public int getBatteryLimit() {
    return settings.getStopMeasuringBatThreshold();
  }

  public int getStopBatteryThreshold() {
    return getBatteryLimit();
  }

  // The phone's own low-battery flag
  public boolean isLowPower() {
    Intent status = getBatteryStatus();
    return status != null && status.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
  }

  public boolean hasAudioPermission() {
    return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasUsageStatsPermission() {
    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
  }

  public String getStopUntil() {
    return settings.getStopUntil();
  }

  public String getResumeTime() {
    return settings.getPauseUntil();
  }

  public String getAppInfo() {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return info.packageName + ":" + info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return context.getPackageName();
    }
  }

  @Override
  public String getSdkVersion() {
    return SDK_VERSION;
  }

  @Override
  public boolean getActive() {
    return active;
  }

  // The short hash of the device's ANDROID_ID, in hex
  @Override
  public String getDeviceId() {
    return deviceInfo.getDeviceIdShort();
  }

  // The host's own id for this device
  public String getToken() {
    return settings.getDeviceId();
  }

  @Override
  public long getLastTransferTime() {
    return deviceInfo.parseTimestamp(settings.getLastDataTransferDateTime());
  }
}
