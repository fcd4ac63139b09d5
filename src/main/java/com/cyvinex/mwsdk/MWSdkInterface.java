package com.cyvinex.mwsdk;

/**
 * The file kinds the SDK writes and the calls the host app makes on the SDK core.
 */
public interface MWSdkInterface {
  String EVENT_FILE_EXT = ".evt";
  String MATCHING_FILE_EXT = ".json";
  String FINGERPRINT_FILE_EXT = ".met";

  /** The ids the host's panel knows this device by; they go into every file the SDK writes. */
  void setPanelIds(String participantId, String deviceId, String panelId);

  /** Signs in with the audio account; success starts the config download chain. */
  void signIn(String username, String password);

  /** Starts measuring once a config is there; stopMeasuring ends it and keeps the files. */
  void startMeasuring();

  void stopMeasuring();

  boolean getActive();

  String getSdkVersion();

  /** The device's unique id, in hex. */
  String getDeviceId();

  /** When files were last transferred, in ms since the epoch, or 0 when never. */
  long getLastTransferTime();

  void forceDataTransfer();
}
