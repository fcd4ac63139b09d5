/*
 * Keeps the app's settings and counters in memory and mirrors each one into the private
 * "MediaWatchApp" shared preferences. Every setting has a public field, a PrefKey constant, and a
 * storage key string that the constructor maps to that constant. loadPreferences, also reached
 * through reload, fills every field from storage, using a default for absent keys, and each setter
 * updates its field and then commits the value at once. Getters return the in-memory field, so
 * fields stay null until loadPreferences has run, and a value changed in storage by other code is
 * seen only after the next reload.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvinex.mwsdk.MWSdkComponent;
import com.cyvinex.mwsdk.UserIdentity;

import java.util.HashMap;

/**
 * The context used by every read and write is not declared here, so it is inherited from
 * MWSdkComponent; UserIdentity is served by getUsername.
 */
public class Settings2 extends MWSdkComponent implements UserIdentity {

	/**
	 * Boxed fields rather than primitives: each stays null from construction until loadPreferences
	 * assigns it.
	 */
	public String version;
	public String structureVersion;
	public Boolean useWifi;
	public Boolean useGsm;
	public Boolean useRoaming;
	public Boolean transferOnlyWhenCharging;
	public Boolean forceTransferOverGsm;
	public Boolean useAdId;
	public Integer fingerprintLength;
	public Integer fingerprintInterval;
	public Integer stopMeasuringBatThreshold;
	/**
	 * Date-time values are kept as the stored strings, with "" when absent; nothing in this class
	 * parses or compares them.
	 */
	public String startMeasuringDateTime;
	public String stopMeasuringDateTime;
	public Integer pollingPeriod;
	public Integer maxNoTransferDuration;
	public String lastConfigDownloadDateTime;
	public String lastDataTransferDateTime;
	public Boolean userAuthenticated;
	public String s3Bucket;
	/**
	 * Part of every JsonLogger file name and document header, and the value that decides when
	 * JsonLogger starts a new file.
	 */
	public String currentUser;
	public String pass;
	public Boolean showForegroundPackage;
	public String uniqueId;
	public String guuid;
	public String hotline;
	public String faq;
	public String model;
	public Boolean matchingEnabled;
	public Float matchingConfidence;
	public Boolean watermarkDetectionEnabled;
	public String watermarkLicense;
	public String pauseUntil;
	public String stopUntil;
	public String panelId;
	public String participantId;
	/**
	 * The index counters below are Long and default to 0; their increment methods read the field,
	 * add one and store the result.
	 */
	public Long eventIndex;
	public Long eventFileIndex;
	public String deviceId;
	public Long fpFileIndex;
	public Long matchingIndex;
	public Long matchingFileIndex;

	/**
	 * Filled only by the constructor, where every PrefKey constant gets an entry. The key strings,
	 * not the constant names, are what storage uses, so editing a string here leaves values saved
	 * under the old string unread.
	 */
	public HashMap<PrefKey, String> prefKeys = new HashMap<PrefKey, String>();


	/**
	 * Renaming a constant does not move its stored value, because storage is addressed through the
	 * prefKeys string.
	 */
	public enum PrefKey {
		STRUCTURE_VERSION,
		VERSION,
		USEWIFI,
		USEGSM,
		USEROAMING,
		TRANSFERONLYWHENCHARGING,
		FORCETRANSFEROVERGSM,
		USEADID,
		FINGERPRINTLENGTH,
		FINGERPRINTINTERVAL,
		STOPMEASURINGBATTHRESHOLD,
		STARTMEASURINGDATETIME,
		STOPMEASURINGDATETIME,
		POLLINGPERIOD,
		MAXNOTRANSFERDURATION,
		LASTCONFIGDOWNLOADDATETIME,
		LASTDATATRANSFERDATETIME,
		USERAUTHENTICATED,
		S3BUCKET,
		CURRENTUSER,
		PASS,
		LASTTRANSFERMS,
		SHOWFOREGROUNDPACKAGE,
		UNIQUEID,
		GUUID, HOTLINE, FAQ,
		MODEL,
		MATCHINGENABLED,
		MATCHINGCONFIDENCE,
		WATERMARKDETECTIONENABLED,
		WATERMARKLICENSE,
		EVENTINDEX,
		EVENTFILEINDEX,
		FPFILEINDEX,
		MATCHINGINDEX,
		MATCHINGFILEINDEX,
		PAUSEUNTIL,
		STOPUNTIL,
		PANELID,
		PARTICIPANTID,
		DEVICEID
	}

	/**
	 * Each read opens the "MediaWatchApp" preferences in private mode and returns def when the key
	 * is absent; a key stored with another type makes getInt throw ClassCastException.
	 */
	public final int readInt(final String key, int def) {
		SharedPreferences prefs = context.getSharedPreferences("MediaWatchApp", Context.MODE_PRIVATE);
		return prefs.getInt(key, def);
	}

	public final void writeInt(final String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MediaWatchApp",Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		// commit writes to disk before returning, unlike apply, so the value is persisted by the
		// time the setter returns.
		editor.commit();
	}

	public final long readLong(final String key, long def) {
		SharedPreferences prefs = context.getSharedPreferences("MediaWatchApp", Context.MODE_PRIVATE);
		return prefs.getLong(key, def);
	}

	public final void writeLong(final String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MediaWatchApp",Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * def is unboxed for getFloat, so passing null throws NullPointerException.
	 */
	public final Float readFloat(final String key, Float def) {
		SharedPreferences prefs = context.getSharedPreferences("MediaWatchApp", Context.MODE_PRIVATE);
		return prefs.getFloat(key, def);
	}

	public final void writeFloat(final String key, Float value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MediaWatchApp",Context.MODE_PRIVATE).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public final String readString(final String key, String def) {
		SharedPreferences prefs = context.getSharedPreferences("MediaWatchApp", Context.MODE_PRIVATE);
		// def is returned only when the key is absent; a stored empty string comes back as is.
		return prefs.getString(key, def);
	}

	public final void writeString(final String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MediaWatchApp",Context.MODE_PRIVATE).edit();
		// SharedPreferences treats a null value in putString like removing the key, so a later
		// load falls back to the default "".
		editor.putString(key, value);
		editor.commit();
	}

	public final boolean readBoolean(final String key, boolean def) {
		SharedPreferences prefs = context.getSharedPreferences("MediaWatchApp", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, def);
	}

	public final void writeBoolean(final String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MediaWatchApp",Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Only builds the key map; no value is read here, so every setting field is null until
	 * loadPreferences or reload runs.
	 */
	public Settings2() {

		this.prefKeys.put(PrefKey.STRUCTURE_VERSION, "structure_version");
		this.prefKeys.put(PrefKey.VERSION, "version");
		this.prefKeys.put(PrefKey.USEWIFI, "UseWiFi");
		this.prefKeys.put(PrefKey.USEGSM, "UseGSM");
		this.prefKeys.put(PrefKey.USEROAMING, "UseRoaming");
		this.prefKeys.put(PrefKey.TRANSFERONLYWHENCHARGING, "TransferOnlyWhenCharging");
		this.prefKeys.put(PrefKey.FORCETRANSFEROVERGSM, "ForceTransferOverGSM");
		this.prefKeys.put(PrefKey.USEADID, "UseAdId");
		this.prefKeys.put(PrefKey.FINGERPRINTLENGTH, "FingerprintLength");
		this.prefKeys.put(PrefKey.FINGERPRINTINTERVAL, "FingerprintInterval");
		this.prefKeys.put(PrefKey.STOPMEASURINGBATTHRESHOLD, "StopMeasuringBatThreshold");
		this.prefKeys.put(PrefKey.STARTMEASURINGDATETIME, "StartMeasuringDateTime");
		this.prefKeys.put(PrefKey.STOPMEASURINGDATETIME, "StopMeasuringDateTime");
		this.prefKeys.put(PrefKey.POLLINGPERIOD, "PollingPeriod");
		this.prefKeys.put(PrefKey.MAXNOTRANSFERDURATION, "MaxNoTransferDuration");
		this.prefKeys.put(PrefKey.LASTCONFIGDOWNLOADDATETIME, "LastConfigDownloadDateTime");
		this.prefKeys.put(PrefKey.LASTDATATRANSFERDATETIME, "LastDataTransferDateTime");
		this.prefKeys.put(PrefKey.USERAUTHENTICATED, "UserAuthenticated");
		this.prefKeys.put(PrefKey.S3BUCKET, "s3bucket");
		this.prefKeys.put(PrefKey.CURRENTUSER, "currentUser");
		this.prefKeys.put(PrefKey.PASS, "pass");
		this.prefKeys.put(PrefKey.LASTTRANSFERMS, "lastTransferMs");
		this.prefKeys.put(PrefKey.SHOWFOREGROUNDPACKAGE, "ShowForegroundPackage");
		this.prefKeys.put(PrefKey.UNIQUEID, "UniqueId");
		this.prefKeys.put(PrefKey.GUUID, "Guuid");
		this.prefKeys.put(PrefKey.HOTLINE, "Hotline");
		this.prefKeys.put(PrefKey.FAQ, "Faq");
		this.prefKeys.put(PrefKey.MODEL, "Model");
		this.prefKeys.put(PrefKey.MATCHINGENABLED, "MatchingEnabled");
		this.prefKeys.put(PrefKey.MATCHINGCONFIDENCE, "MatchingConfidence");
		this.prefKeys.put(PrefKey.WATERMARKDETECTIONENABLED, "WatermarkDetectionEnabled");
		this.prefKeys.put(PrefKey.WATERMARKLICENSE, "WatermarkLicense");
		this.prefKeys.put(PrefKey.EVENTINDEX, "EventIndex");
		this.prefKeys.put(PrefKey.EVENTFILEINDEX, "EventFileIndex");
		this.prefKeys.put(PrefKey.FPFILEINDEX, "FpFileIndex");
		this.prefKeys.put(PrefKey.MATCHINGINDEX, "MatchingIndex");
		this.prefKeys.put(PrefKey.MATCHINGFILEINDEX, "MatchingFileIndex");
		this.prefKeys.put(PrefKey.PAUSEUNTIL, "PauseUntil");
		this.prefKeys.put(PrefKey.STOPUNTIL, "StopUntil");
		this.prefKeys.put(PrefKey.PANELID, "PanelId");
		this.prefKeys.put(PrefKey.PARTICIPANTID, "ParticipantId");
		this.prefKeys.put(PrefKey.DEVICEID, "DeviceId");

	}

	// Reloads all values from the shared preferences
	@Override
	public void reload() {
		this.loadPreferences();
	}

	/**
	 * Defaults on an empty store: useWifi and useGsm true, useRoaming false, fingerprintLength 60,
	 * fingerprintInterval 0, stopMeasuringBatThreshold 20, pollingPeriod 30, maxNoTransferDuration
	 * 18, matchingConfidence 0.0, every string "" and every counter 0. Each field is overwritten,
	 * so a value held only in memory is lost.
	 */
	public void loadPreferences() {

		this.structureVersion = this.readString(this.prefKeys.get(PrefKey.STRUCTURE_VERSION), "");
		this.version = this.readString(this.prefKeys.get(PrefKey.VERSION), "");
		this.useWifi = this.readBoolean(this.prefKeys.get(PrefKey.USEWIFI), true);
		this.useGsm = this.readBoolean(this.prefKeys.get(PrefKey.USEGSM), true);
		this.useRoaming = this.readBoolean(this.prefKeys.get(PrefKey.USEROAMING), false);
		this.transferOnlyWhenCharging = this.readBoolean(this.prefKeys.get(PrefKey.TRANSFERONLYWHENCHARGING), false);
		this.forceTransferOverGsm = this.readBoolean(this.prefKeys.get(PrefKey.FORCETRANSFEROVERGSM), false);
		this.useAdId = this.readBoolean(this.prefKeys.get(PrefKey.USEADID), false);
		this.fingerprintLength = this.readInt(this.prefKeys.get(PrefKey.FINGERPRINTLENGTH), 60);
		this.fingerprintInterval = this.readInt(this.prefKeys.get(PrefKey.FINGERPRINTINTERVAL), 0);
		this.stopMeasuringBatThreshold = this.readInt(this.prefKeys.get(PrefKey.STOPMEASURINGBATTHRESHOLD), 20);
		this.startMeasuringDateTime = this.readString(this.prefKeys.get(PrefKey.STARTMEASURINGDATETIME), "");
		this.stopMeasuringDateTime = this.readString(this.prefKeys.get(PrefKey.STOPMEASURINGDATETIME), "");
		this.pollingPeriod = this.readInt(this.prefKeys.get(PrefKey.POLLINGPERIOD), 30);
		this.maxNoTransferDuration = this.readInt(this.prefKeys.get(PrefKey.MAXNOTRANSFERDURATION), 18);
		this.lastConfigDownloadDateTime = this.readString(this.prefKeys.get(PrefKey.LASTCONFIGDOWNLOADDATETIME), "");
		this.lastDataTransferDateTime = this.readString(this.prefKeys.get(PrefKey.LASTDATATRANSFERDATETIME), "");
		this.userAuthenticated = this.readBoolean(this.prefKeys.get(PrefKey.USERAUTHENTICATED), false);
		this.s3Bucket = this.readString(this.prefKeys.get(PrefKey.S3BUCKET), "");
		this.currentUser = this.readString(this.prefKeys.get(PrefKey.CURRENTUSER), "");
		this.pass = this.readString(this.prefKeys.get(PrefKey.PASS), "");
		this.showForegroundPackage = this.readBoolean(this.prefKeys.get(PrefKey.SHOWFOREGROUNDPACKAGE), true);
		this.uniqueId = this.readString(this.prefKeys.get(PrefKey.UNIQUEID), "");
		this.guuid = this.readString(this.prefKeys.get(PrefKey.GUUID), "");
		this.hotline = this.readString(this.prefKeys.get(PrefKey.HOTLINE), "");
		this.faq = this.readString(this.prefKeys.get(PrefKey.FAQ), "");
		this.model = this.readString(this.prefKeys.get(PrefKey.MODEL), "");
		this.matchingEnabled = this.readBoolean(this.prefKeys.get(PrefKey.MATCHINGENABLED), false);
		this.matchingConfidence = this.readFloat(this.prefKeys.get(PrefKey.MATCHINGCONFIDENCE), 0.0f);
		this.watermarkDetectionEnabled = this.readBoolean(this.prefKeys.get(PrefKey.WATERMARKDETECTIONENABLED), false);
		this.watermarkLicense = this.readString(this.prefKeys.get(PrefKey.WATERMARKLICENSE), "");
		this.pauseUntil = this.readString(this.prefKeys.get(PrefKey.PAUSEUNTIL), "");
		this.stopUntil = this.readString(this.prefKeys.get(PrefKey.STOPUNTIL), "");
		this.panelId = this.readString(this.prefKeys.get(PrefKey.PANELID), "");
		this.participantId = this.readString(this.prefKeys.get(PrefKey.PARTICIPANTID), "");
		this.deviceId = this.readString(this.prefKeys.get(PrefKey.DEVICEID), "");
		// The int literal 0 widens to the long default, so a missing counter starts at 0.
		this.eventIndex = this.readLong(this.prefKeys.get(PrefKey.EVENTINDEX), 0);
		this.eventFileIndex = this.readLong(this.prefKeys.get(PrefKey.EVENTFILEINDEX), 0);
		this.fpFileIndex = this.readLong(this.prefKeys.get(PrefKey.FPFILEINDEX), 0);
		this.matchingIndex = this.readLong(this.prefKeys.get(PrefKey.MATCHINGINDEX), 0);
		this.matchingFileIndex = this.readLong(this.prefKeys.get(PrefKey.MATCHINGFILEINDEX), 0);

	}

	/**
	 * Removes every key in the file but leaves the in-memory fields as they were; calling reload
	 * afterwards resets them to the defaults in loadPreferences.
	 */
	public void clearPreferences() {
		SharedPreferences.Editor editor = context.getSharedPreferences("MediaWatchApp",Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}


	public Boolean getUseWifi() {
		return this.useWifi;
	}
	/**
	 * Field first, then storage: writeBoolean takes a primitive, so a null argument sets the field
	 * and then throws NullPointerException on unboxing before anything is stored.
	 * setUseWifi(false) stores false under "UseWiFi". The other Boolean, Integer, Long and Float
	 * setters follow the same order.
	 */
	public void setUseWifi(Boolean useWifi) {
		this.useWifi = useWifi;
		this.writeBoolean(this.prefKeys.get(PrefKey.USEWIFI), this.useWifi);
	}

	public Boolean getUseGsm() {
		return this.useGsm;
	}
	public void setUseGsm(Boolean useGsm) {
		this.useGsm = useGsm;
		this.writeBoolean(this.prefKeys.get(PrefKey.USEGSM), this.useGsm);
	}

	public Boolean getUseRoaming() {
		return this.useRoaming;
	}
	public void setUseRoaming(Boolean useRoaming) {
		this.useRoaming = useRoaming;
		this.writeBoolean(this.prefKeys.get(PrefKey.USEROAMING), this.useRoaming);
	}

	public Boolean getTransferOnlyWhenCharging() {
		return this.transferOnlyWhenCharging;
	}
	public void setTransferOnlyWhenCharging(Boolean transferOnlyWhenCharging) {
		this.transferOnlyWhenCharging = transferOnlyWhenCharging;
		this.writeBoolean(this.prefKeys.get(PrefKey.TRANSFERONLYWHENCHARGING), this.transferOnlyWhenCharging);
	}

	public Boolean getForceTransferOverGsm() {
		return this.forceTransferOverGsm;
	}
	public void setForceTransferOverGsm(Boolean forceTransferOverGsm) {
		this.forceTransferOverGsm = forceTransferOverGsm;
		this.writeBoolean(this.prefKeys.get(PrefKey.FORCETRANSFEROVERGSM), this.forceTransferOverGsm);
	}

	public Boolean getUseAdId() {
		return this.useAdId;
	}
	public void setUseAdId(Boolean useAdId) {
		this.useAdId = useAdId;
		this.writeBoolean(this.prefKeys.get(PrefKey.USEADID), this.useAdId);
	}

	public Integer getFingerprintLength() {
		return this.fingerprintLength;
	}
	/**
	 * Stored under "FingerprintLength"; loadPreferences falls back to 60 when that key is absent.
	 */
	public void setFingerprintLength(Integer fingerprintLength) {
		this.fingerprintLength = fingerprintLength;
		this.writeInt(this.prefKeys.get(PrefKey.FINGERPRINTLENGTH), this.fingerprintLength);
	}

	public Integer getFingerprintInterval() {
		return this.fingerprintInterval;
	}
	public void setFingerprintInterval(Integer fingerprintInterval) {
		this.fingerprintInterval = fingerprintInterval;
		this.writeInt(this.prefKeys.get(PrefKey.FINGERPRINTINTERVAL), this.fingerprintInterval);
	}

	public Integer getStopMeasuringBatThreshold() {
		return this.stopMeasuringBatThreshold;
	}
	public void setStopMeasuringBatThreshold(Integer stopMeasuringBatThreshold) {
		this.stopMeasuringBatThreshold = stopMeasuringBatThreshold;
		this.writeInt(this.prefKeys.get(PrefKey.STOPMEASURINGBATTHRESHOLD), this.stopMeasuringBatThreshold);
	}

	public String getStartMeasuringDateTime() {
		return this.startMeasuringDateTime;
	}
	/**
	 * String setters accept null; storage then drops the key, while the field keeps null until the
	 * next load replaces it with "".
	 */
	public void setStartMeasuringDateTime(String startMeasuringDateTime) {
		this.startMeasuringDateTime = startMeasuringDateTime;
		this.writeString(this.prefKeys.get(PrefKey.STARTMEASURINGDATETIME), this.startMeasuringDateTime);
	}

	public String getStopMeasuringDateTime() {
		return this.stopMeasuringDateTime;
	}
	public void setStopMeasuringDateTime(String stopMeasuringDateTime) {
		this.stopMeasuringDateTime = stopMeasuringDateTime;
		this.writeString(this.prefKeys.get(PrefKey.STOPMEASURINGDATETIME), this.stopMeasuringDateTime);
	}

	public Integer getPollingPeriod() {
		return this.pollingPeriod;
	}
	public void setPollingPeriod(Integer pollingPeriod) {
		this.pollingPeriod = pollingPeriod;
		this.writeInt(this.prefKeys.get(PrefKey.POLLINGPERIOD), this.pollingPeriod);
	}

	public Integer getMaxNoTransferDuration() {
		return this.maxNoTransferDuration;
	}
	public void setMaxNoTransferDuration(Integer maxNoTransferDuration) {
		this.maxNoTransferDuration = maxNoTransferDuration;
		this.writeInt(this.prefKeys.get(PrefKey.MAXNOTRANSFERDURATION), this.maxNoTransferDuration);
	}

	public String getLastConfigDownloadDateTime() {
		return this.lastConfigDownloadDateTime;
	}
	public void setLastConfigDownloadDateTime(String lastConfigDownloadDateTime) {
		this.lastConfigDownloadDateTime = lastConfigDownloadDateTime;
		this.writeString(this.prefKeys.get(PrefKey.LASTCONFIGDOWNLOADDATETIME), this.lastConfigDownloadDateTime);
	}

	public String getLastDataTransferDateTime() {
		return this.lastDataTransferDateTime;
	}
	public void setLastDataTransferDateTime(String lastDataTransferDateTime) {
		this.lastDataTransferDateTime = lastDataTransferDateTime;
		this.writeString(this.prefKeys.get(PrefKey.LASTDATATRANSFERDATETIME), this.lastDataTransferDateTime);
	}

	public String getPanelId() {
		return this.panelId;
	}
	/**
	 * Panel and participant ids reach JsonLogger document headers only when a new file is started,
	 * so a change shows up in the next file.
	 */
	public void setPanelId(String panelId) {
		this.panelId = panelId;
		this.writeString(this.prefKeys.get(PrefKey.PANELID), this.panelId);
	}

	public String getParticipantId() {
		return this.participantId;
	}
	public void setParticipantId(String participantId) {
		this.participantId = participantId;
		this.writeString(this.prefKeys.get(PrefKey.PARTICIPANTID), this.participantId);
	}

	/**
	 * Returns a primitive, so the Boolean field is unboxed and throws NullPointerException if
	 * preferences have not been loaded.
	 */
	public boolean isUserAuthenticated() {
		return this.userAuthenticated;
	}
	public void setUserAuthenticated(Boolean userAuthenticated) {
		this.userAuthenticated = userAuthenticated;
		this.writeBoolean(this.prefKeys.get(PrefKey.USERAUTHENTICATED), this.userAuthenticated);
	}

	public String getS3Bucket() {
		return this.s3Bucket;
	}
	public void setS3Bucket(String s3Bucket) {
		this.s3Bucket = s3Bucket;
		this.writeString(this.prefKeys.get(PrefKey.S3BUCKET), this.s3Bucket);
	}

	public String getCurrentUser() {
		return this.currentUser;
	}

	// The account's user name is the one currently signed in
	@Override
	public String getUsername() {
		return this.getCurrentUser();
	}
	/**
	 * Changing the user also makes JsonLogger's next ensureJsonFile start a new file when the
	 * current file name does not contain the new user.
	 */
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
		this.writeString(this.prefKeys.get(PrefKey.CURRENTUSER), this.currentUser);
	}

	public String getPass() {
		return this.pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
		this.writeString(this.prefKeys.get(PrefKey.PASS), this.pass);
	}

	/**
	 * Same unboxing rule as isUserAuthenticated: a null field throws when returned.
	 */
	public boolean getShowForegroundPackage() {
		return this.showForegroundPackage;
	}
	public void setShowForegroundPackage(Boolean showForegroundPackage) {
		this.showForegroundPackage = showForegroundPackage;
		this.writeBoolean(this.prefKeys.get(PrefKey.SHOWFOREGROUNDPACKAGE), this.showForegroundPackage);
	}
	/**
	 * The unique id appears in JsonLogger file names and as "unit_id" in each document header.
	 */
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
		this.writeString(this.prefKeys.get(PrefKey.UNIQUEID), this.uniqueId);
	}

	public String getUniqueId() {
		return this.uniqueId;
	}

	public String getGuuid() {
		return this.guuid;
	}
	public void setGuuid(String guuid) {
		this.guuid = guuid;
		this.writeString(this.prefKeys.get(PrefKey.GUUID), this.guuid);
	}
	public String getHotline() {
		return this.hotline;
	}
	public void setHotline(String hotline) {
		this.hotline = hotline;
		this.writeString(this.prefKeys.get(PrefKey.HOTLINE), this.hotline);
	}

	public String getFaq() {
		return this.faq;
	}
	public void setFaq(String faq) {
		this.faq = faq;
		this.writeString(this.prefKeys.get(PrefKey.FAQ), this.faq);
	}

	public String getModel() {
		return this.model;
	}
	public void setModel(String model) {
		this.model = model;
		this.writeString(this.prefKeys.get(PrefKey.MODEL), this.model);
	}

	public Boolean getMatchingEnabled() {
		return this.matchingEnabled;
	}
	public void setMatchingEnabled(Boolean matchingEnabled) {
		this.matchingEnabled = matchingEnabled;
		this.writeBoolean(this.prefKeys.get(PrefKey.MATCHINGENABLED), this.matchingEnabled);
	}

	public Float getMatchingConfidence() {
		return this.matchingConfidence;
	}
	/**
	 * The field is assigned first; writeFloat then unboxes the Float in putFloat, so null throws
	 * there after the field changed.
	 */
	public void setMatchingConfidence(Float matchingConfidence) {
		this.matchingConfidence = matchingConfidence;
		this.writeFloat(this.prefKeys.get(PrefKey.MATCHINGCONFIDENCE), this.matchingConfidence);
	}

	public Boolean getWatermarkDetectionEnabled() {
		return this.watermarkDetectionEnabled;
	}
	public void setWatermarkDetectionEnabled(Boolean watermarkDetectionEnabled) {
		this.watermarkDetectionEnabled = watermarkDetectionEnabled;
		this.writeBoolean(this.prefKeys.get(PrefKey.WATERMARKDETECTIONENABLED), this.watermarkDetectionEnabled);
	}

	public String getWatermarkLicense() {
		return this.watermarkLicense;
	}
	public void setWatermarkLicense(String watermarkLicense) {
		this.watermarkLicense = watermarkLicense;
		this.writeString(this.prefKeys.get(PrefKey.WATERMARKLICENSE), this.watermarkLicense);
	}

	public String getPauseUntil() {
		return this.pauseUntil;
	}
	public void setPauseUntil(String pauseUntil) {
		this.pauseUntil = pauseUntil;
		this.writeString(this.prefKeys.get(PrefKey.PAUSEUNTIL), this.pauseUntil);
	}

	public String getStopUntil() {
		return this.stopUntil;
	}
	public void setStopUntil(String stopUntil) {
		this.stopUntil = stopUntil;
		this.writeString(this.prefKeys.get(PrefKey.STOPUNTIL), this.stopUntil);
	}


	public Long getEventIndex() {
		return this.eventIndex;
	}
	public void setEventIndex(Long eventIndex) {
		this.eventIndex = eventIndex;
		this.writeLong(this.prefKeys.get(PrefKey.EVENTINDEX), this.eventIndex);
	}
	/**
	 * Worked example: eventIndex 5 becomes 6 in both the field and storage. The read and the write
	 * are separate steps with no lock here, so concurrent callers need their own serialization, as
	 * JsonLogger has by calling incrementMatchingIndex inside its synchronized methods.
	 */
	public void incrementEventIndex() {
		this.setEventIndex(this.eventIndex+1);
	}

	public Long getEventFileIndex() {
		return this.eventFileIndex;
	}
	public void setEventFileIndex(Long eventFileIndex) {
		this.eventFileIndex = eventFileIndex;
		this.writeLong(this.prefKeys.get(PrefKey.EVENTFILEINDEX), this.eventFileIndex);
	}
	/**
	 * A null field, before the first load, throws NullPointerException when unboxed for the
	 * addition.
	 */
	public void incrementEventFileIndex() {
		this.setEventFileIndex(this.eventFileIndex+1);
	}

	public Long getFpFileIndex() {
		return this.fpFileIndex;
	}
	public void setFpFileIndex(Long fpFileIndex) {
		this.fpFileIndex = fpFileIndex;
		this.writeLong(this.prefKeys.get(PrefKey.FPFILEINDEX), this.fpFileIndex);
	}

	public Long getMatchingIndex() {
		return this.matchingIndex;
	}
	public void setMatchingIndex(Long matchingIndex) {
		this.matchingIndex = matchingIndex;
		this.writeLong(this.prefKeys.get(PrefKey.MATCHINGINDEX), this.matchingIndex);
	}
	/**
	 * JsonLogger calls this after writing each record, so the stored value is the count the next
	 * record will carry.
	 */
	public void incrementMatchingIndex() {
		this.setMatchingIndex(this.matchingIndex+1);
	}

	public Long getMatchingFileIndex() {
		return this.matchingFileIndex;
	}
	public void setMatchingFileIndex(Long matchingFileIndex) {
		this.matchingFileIndex = matchingFileIndex;
		this.writeLong(this.prefKeys.get(PrefKey.MATCHINGFILEINDEX), this.matchingFileIndex);
	}

	/**
	 * Called by JsonLogger once per new file, after the current value has been placed in the file
	 * name.
	 */
	public void incrementMatchingFileIndex() {
		this.setMatchingFileIndex(this.matchingFileIndex+1);
	}



	public String getDeviceId() {
		return this.deviceId;
	}
	/**
	 * Stored under "DeviceId"; loadPreferences returns "" when the key is absent.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		this.writeString(this.prefKeys.get(PrefKey.DEVICEID), this.deviceId);
	}

}
