/*
 * Gathers device and storage helpers for the SDK: battery-optimization status, the Android ID and
 * a short hash of it, UTC time reads and formatting, the measuring window from the settings, and
 * the app's private folder layout. Every folder path is built from the context's files directory,
 * and createStorageFolders makes the folders with parents before children. The two move methods
 * sweep finished files into the upload folder, and both are synchronized on the instance so they
 * do not interleave. Methods that touch the context rely on the inherited context being set first.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import com.cyvinex.mwsdk.MWSdkComponent;
import com.cyvinex.mwsdk.MWSdkInterface;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DeviceInfo extends MWSdkComponent {
  public Settings2 settings;

  public DeviceInfo(Settings2 _settings) {
    this.settings = _settings;
  }

  /**
   * Returns the inverse of isIgnoringBatteryOptimizations: true means the system still applies
   * battery optimization to this package.
   */
  public Boolean isBatteryOptimized() {
    this.context.getPackageManager();
    PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(this.context.getPackageName());
    if (isIgnoringOptimizations) { // android is not optimizing the battery for this app
      logDebug("optimize battery for this app - false");
      return false;
    }
    logDebug("optimize battery for this app - true");
    return true;
  }

  /**
   * Works depth first, removing children before their directory, because a non-empty directory
   * cannot be deleted. The result of delete is not checked, so the method returns true in every
   * case.
   */
  public final Boolean deleteRecursively(File dir) {
    if (dir.isDirectory()) {
      File[] children = dir.listFiles();
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    dir.delete();
    return true;
  }

  public final Boolean createFolder(String folder) {
    File f = new File(folder);
    if (f.isDirectory())
      return true;
    if (!f.mkdirs()) {
      logError("createFolder - error creating directory path=" + folder);
      return false;
    }
    return true;
  }

  /**
   * Only existence and a non-empty listing are checked, and any entry, file or folder, counts.
   */
  public Boolean hasFilesIn(String folder, String extension) {
    File f = new File(folder);
    if (!f.exists()) {
      return false;
    } else {
      File[] files = f.listFiles();
      return (files.length > 0);
    }
  }

  public Integer getUtcHour() {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    return now.get(Calendar.HOUR_OF_DAY);
  }

  public Long getNowMillis() {
    return getCurrentDate().getTime();
  }

  /**
   * A new event session begins with the settings as they are on disk, so a config downloaded
   * meanwhile is what the session's lines report.
   */
  public void resetSession() {
    settings.reload();
  }

  /**
   * Measuring is enabled between the config's start and stop times. An empty time leaves that
   * side open.
   */
  public Boolean isEnabled() {
    long now = getNowMillis();
    String start = settings.getStartMeasuringDateTime();
    String stop = settings.getStopMeasuringDateTime();
    // parseTimestamp gives 0 for an unparsable time. That counts as an open start, since 0 is
    // never after now, but as a stop that has already passed, so a bad stop time turns measuring
    // off.
    return (start.isEmpty() || parseTimestamp(start) <= now) && (stop.isEmpty() || now < parseTimestamp(stop));
  }

  public Long parseTimestamp(String dateStr) {
    if (dateStr.isEmpty())
      return 0l;
    // Config times carry no zone marker and are read as UTC, to the second.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    Long millis=0L;
    try {
      millis = sdf.parse(dateStr).getTime();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return millis;
  }

  public String getAndroidId() {
    return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Keeps only the text before the first "(", so "Timeout (30s)" becomes "Timeout "; a message
   * that begins with "(" is kept whole. A null or empty message becomes "Internal Error".
   */
  public String getErrorMessage(Exception e) {
    logError(e.toString());
    String message = e.getMessage();
    String shortMessage;
    if ((message == null) || !(message.length() > 0)) shortMessage = "Internal Error";
    else {
      shortMessage = message.split("\\(")[0];
      if (!(shortMessage.length() > 0)) shortMessage = message;
    }

    return shortMessage;
  }

  public final String md5Hex(String message) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    md.update(message.getBytes(), 0, message.length());
    // The 16-byte digest is read as a positive number (signum 1) and printed in base 16.
    return new BigInteger(1, md.digest()).toString(16);
  }

  public String formatIsoTimestamp(Date date) {
    // The Z is a literal; it is correct because formatDate always formats in UTC.
    return formatDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  }

  public String formatDate(Date inputDate, String format) {
    // A null date means now, which the getNow helpers rely on.
    Date date = (inputDate != null) ? inputDate : getCurrentDate();
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(date);
  }

  public Date getCurrentDate() {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    return now.getTime();
  }

  public Boolean deleteFile(String path) {
    return deleteRecursively(new File(path));
  }

  public String getFilesDirPath() {
    return this.context.getFilesDir().getAbsolutePath();
  }

  public String formatCompactTimestamp(Date date) {
    // Produces seventeen digits with no separators, from year through milliseconds, in UTC.
    return formatDate(date, "yyyyMMddHHmmssSSS");
  }

  public String getPortableDirPath() {
    return this.getFilesDirPath() + "/portable_u";
  }

  public String getMetDirPath() {
    return this.getMatchingDirPath() + "/met";
  }

  public String getMatchingDirPath() {
    return this.getFilesDirPath() + "/matching";
  }

  public String getRefsDirPath() {
    return this.getMatchingDirPath() + "/refs";
  }

  public String getDeviceIdShort() {
    // Takes the first 13 hex characters of the MD5 of the Android ID.
    return md5Hex(getAndroidId()).substring(0, 13);
  }

  public String getNowIso() {
    return formatIsoTimestamp(null);
  }

  public String getNowCompact() {
    return formatCompactTimestamp(null);
  }

  public String getUploadDirPath() {
    return this.getFilesDirPath() + "/upload";
  }

  public String getWatermarkingDirPath() {
    return this.getFilesDirPath() + "/watermarking";
  }

  public String getWatermarkRefsDirPath() {
    return this.getWatermarkingDirPath() + "/refs";
  }


  /**
   * Each step runs only if the previous one succeeded, so the first failure is logged and the
   * remaining folders are not attempted. Parents come before their children: matching before met
   * and refs, and watermarking before its refs.
   */
  public void createStorageFolders() {
    if (!this.createFolder(this.getFilesDirPath()))
      logError("Cannot create folder: " + this.getFilesDirPath());
    else if (!this.createFolder(this.getPortableDirPath()))
      logError("Cannot create folder: " + this.getPortableDirPath());
    else if (!this.createFolder(this.getUploadDirPath()))
      logError("Cannot create folder: " + this.getUploadDirPath());
    else if (!this.createFolder(this.getMatchingDirPath()))
      logError("Cannot create folder: " + this.getMatchingDirPath());
    else if (!this.createFolder(this.getMetDirPath()))
      logError("Cannot create folder: " + this.getMetDirPath());
    else if (!this.createFolder(this.getRefsDirPath()))
      logError("Cannot create folder: " + this.getRefsDirPath());
    else if (!this.createFolder(this.getWatermarkingDirPath()))
      logError("Cannot create folder: " + this.getWatermarkingDirPath());
    else if (!this.createFolder(this.getWatermarkRefsDirPath()))
      logError("Cannot create folder: " + this.getWatermarkRefsDirPath());
  }

  /**
   * Picks regular files at the top of the files directory whose names start with the current user
   * and end in the event or matching extension, and renames them into the upload folder. A failed
   * rename leaves the file in place, where a later call matches it again; exceptions are printed,
   * not thrown.
   */
  public synchronized void moveEventFilesForUpload() {
    try {
      String toPath = this.getUploadDirPath();
      if (!createFolder(toPath))
        logError("moveEventFilesForUpload - error creating folder=" + toPath);
      else {
        File sourceDir = new File(this.getFilesDirPath());
        if (!sourceDir.exists())
          return;
        File[] files = sourceDir.listFiles();
        if (files.length > 0)
          for (File file : files) {
            if (!file.isDirectory() && file.getName().startsWith(settings.getCurrentUser()) &&
                    (file.getName().endsWith(MWSdkInterface.EVENT_FILE_EXT) || file.getName().endsWith(MWSdkInterface.MATCHING_FILE_EXT))) {
              file.renameTo(new File(toPath, file.getName()));
            }
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does the same sweep for fingerprint files from the portable folder, with no user-name filter,
   * and shares the instance lock with moveEventFilesForUpload.
   */
  public synchronized void moveMetFilesForUpload() {
    logDebug("moveMetFilesForUpload");
    try {
      String toPath = this.getUploadDirPath();
      String fromPath = this.getPortableDirPath();
      if (!createFolder(toPath))
        logError("moveEventFilesForUpload - error creating folder=" + toPath);
      else {
        File sourceDir = new File(fromPath);
        if (!sourceDir.exists())
          return;
        File[] files = sourceDir.listFiles();
        if (files.length > 0)
          for (File file : files) {
            if (!file.isDirectory() && file.getName().endsWith(MWSdkInterface.FINGERPRINT_FILE_EXT)) {
              file.renameTo(new File(toPath, file.getName()));
            }
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
