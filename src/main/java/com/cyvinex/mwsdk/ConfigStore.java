package com.cyvinex.mwsdk;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.Settings2;
import unnamed.Settings2.PrefKey;

/**
 * Loads a downloaded config, a JSON object keyed by the names Settings2 stores its values under,
 * into the settings. Keys the file leaves out keep their current values.
 */
public class ConfigStore extends MWSdkComponent {
  public Settings2 settings;

  public ConfigStore(Settings2 _settings) {
    settings = _settings;
  }

  public void load(File file) {
    try {
      JSONObject c = new JSONObject(readText(file));

      if (c.has(key(PrefKey.USEWIFI))) settings.setUseWifi(c.getBoolean(key(PrefKey.USEWIFI)));
      if (c.has(key(PrefKey.USEGSM))) settings.setUseGsm(c.getBoolean(key(PrefKey.USEGSM)));
      if (c.has(key(PrefKey.USEADID))) settings.setUseAdId(c.getBoolean(key(PrefKey.USEADID)));
      if (c.has(key(PrefKey.USEROAMING))) settings.setUseRoaming(c.getBoolean(key(PrefKey.USEROAMING)));
      if (c.has(key(PrefKey.TRANSFERONLYWHENCHARGING))) settings.setTransferOnlyWhenCharging(c.getBoolean(key(PrefKey.TRANSFERONLYWHENCHARGING)));
      if (c.has(key(PrefKey.FORCETRANSFEROVERGSM))) settings.setForceTransferOverGsm(c.getBoolean(key(PrefKey.FORCETRANSFEROVERGSM)));
      if (c.has(key(PrefKey.FINGERPRINTLENGTH))) settings.setFingerprintLength(c.getInt(key(PrefKey.FINGERPRINTLENGTH)));
      if (c.has(key(PrefKey.FINGERPRINTINTERVAL))) settings.setFingerprintInterval(c.getInt(key(PrefKey.FINGERPRINTINTERVAL)));
      if (c.has(key(PrefKey.POLLINGPERIOD))) settings.setPollingPeriod(c.getInt(key(PrefKey.POLLINGPERIOD)));
      if (c.has(key(PrefKey.MAXNOTRANSFERDURATION))) settings.setMaxNoTransferDuration(c.getInt(key(PrefKey.MAXNOTRANSFERDURATION)));
      if (c.has(key(PrefKey.STOPMEASURINGBATTHRESHOLD))) settings.setStopMeasuringBatThreshold(c.getInt(key(PrefKey.STOPMEASURINGBATTHRESHOLD)));
      if (c.has(key(PrefKey.STARTMEASURINGDATETIME))) settings.setStartMeasuringDateTime(c.getString(key(PrefKey.STARTMEASURINGDATETIME)));
      if (c.has(key(PrefKey.STOPMEASURINGDATETIME))) settings.setStopMeasuringDateTime(c.getString(key(PrefKey.STOPMEASURINGDATETIME)));
      if (c.has(key(PrefKey.MATCHINGENABLED))) settings.setMatchingEnabled(c.getBoolean(key(PrefKey.MATCHINGENABLED)));
      if (c.has(key(PrefKey.MATCHINGCONFIDENCE))) settings.setMatchingConfidence((float) c.getDouble(key(PrefKey.MATCHINGCONFIDENCE)));
      if (c.has(key(PrefKey.WATERMARKDETECTIONENABLED))) settings.setWatermarkDetectionEnabled(c.getBoolean(key(PrefKey.WATERMARKDETECTIONENABLED)));
      if (c.has(key(PrefKey.WATERMARKLICENSE))) settings.setWatermarkLicense(c.getString(key(PrefKey.WATERMARKLICENSE)));
      if (c.has(key(PrefKey.MODEL))) settings.setModel(c.getString(key(PrefKey.MODEL)));
      if (c.has(key(PrefKey.HOTLINE))) settings.setHotline(c.getString(key(PrefKey.HOTLINE)));
      if (c.has(key(PrefKey.FAQ))) settings.setFaq(c.getString(key(PrefKey.FAQ)));
      if (c.has(key(PrefKey.GUUID))) settings.setGuuid(c.getString(key(PrefKey.GUUID)));
      if (c.has(key(PrefKey.PANELID))) settings.setPanelId(c.getString(key(PrefKey.PANELID)));
      if (c.has(key(PrefKey.UNIQUEID))) settings.setUniqueId(c.getString(key(PrefKey.UNIQUEID)));
      if (c.has(key(PrefKey.SHOWFOREGROUNDPACKAGE))) settings.setShowForegroundPackage(c.getBoolean(key(PrefKey.SHOWFOREGROUNDPACKAGE)));
    } catch (Exception e) {
      logError("Could not load config " + file.getName() + ": " + e);
    }
  }

  public static String readText(File file) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    FileInputStream in = new FileInputStream(file);
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; )
      bytes.write(buf, 0, n);
    in.close();
    return bytes.toString("UTF-8");
  }

  public final String key(PrefKey prefKey) {
    return settings.prefKeys.get(prefKey);
  }
}
