package com.cyvinex.mwsdk;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import com.cyvinex.mwsdk.AudioManager.eState;

import unnamed.DeviceInfo;
import unnamed.EventLog;
import unnamed.JsonLogger;
import unnamed.Settings2;

/**
 * Writes CSV event lines to one file per session and user; each line starts with the event index
 * and a formatted timestamp.
 */
public class EventLogger extends MWSdkComponent {

    public MWSdkCore config;

    public DeviceInfo clock;
    public Settings2 appSettings;
    public AudioManager audioManager;
    public EventLog motionMonitor;
    public JsonLogger jsonLogger;

    public FileWriter eventWriter;
    public File eventFile;
    public Long lastEventTime = 0L;
    public String eventFileName = "";
    public Integer lastSessionKey = -1;
    public boolean logBatteryErrors = false;
    public final Long statusIntervalMillis = 120000L;    // 2 minutes

    public EventLogger(MWSdkCore config, Settings2 appSettings, DeviceInfo clock, AudioManager audioManager,
                EventLog motionMonitor, JsonLogger jsonLogger ){

        this.config = config;
        this.appSettings = appSettings;
        this.clock = clock;
        this.audioManager = audioManager;
        this.motionMonitor = motionMonitor;
        this.jsonLogger = jsonLogger;
    }

    public Long timeSinceLastEvent() {

        return clock.getNowMillis() - lastEventTime;
    }

    public synchronized void writeEvent(String evtType, String logMessage) {

        // A change of session key clears the file name so ensureEventFile starts a new file.
        // lastSessionKey starts at -1, so the first call resets unless the key itself is -1.
        int curSessionKey = clock.getUtcHour();
        if( curSessionKey != lastSessionKey ) {
            clock.resetSession();
            resetEventFileName();
            jsonLogger.clearFileName();   // Reset file name for the detections
        }
        lastSessionKey = curSessionKey;

        Date curDate = clock.getCurrentDate();
        String curTimestamp = clock.formatIsoTimestamp( curDate );  // Timestamp of current date/time
        // forceStatusIfIdle measures idle time from this value, so every event, logs included,
        // delays the next forced status.
        lastEventTime = curDate.getTime();

        ensureEventFile( curDate );

        String evtEntryLine = appSettings.getEventIndex() + "," + curTimestamp + ",";
        log("Event entry time stamp..." + curTimestamp);

        // Only the exact type "log" gets the "Log," prefix; an empty type builds a status line and
        // any other type is written as the bare message.
        if( evtType.compareTo("log") == 0 )  // "log"
            evtEntryLine += "Log," + logMessage;

        else if( evtType.isEmpty() )
        {
            try {
                // checkBatteryLevel may call writeLog, which re-enters writeEvent on the same
                // thread. The lock is reentrant, so those log lines are written first, and the
                // status line takes the next index after them.
                if (!checkBatteryLevel(curTimestamp, audioManager.getState() == eState.RUNNING, config.getBatteryLevel())) {
                    logWarning("Event check failed, but writing event anyway");
                }
                evtEntryLine = appSettings.getEventIndex() + "," + curTimestamp + ",";

                String plugged = config.isPlugged() ? "1" : "0";

                // Field order is fixed for readers of the file: plugged, battery level, usage,
                // audio permission, usage-stats permission, recording running, stop flag and time,
                // resume flag and time, low power, enabled.
                String statusEvent = evtEntryLine +
                        "Status," +
                        plugged + "," +
                        config.getBatteryLevel() + "," +
                        motionMonitor.getMotionLevel() + "," +
                        (config.hasAudioPermission() ? "1" : "0") + "," +
                        (config.hasUsageStatsPermission() ? "1" : "0") + "," +
                        ((audioManager.getState() == eState.RUNNING) ? "1" : "0") + "," +
                        (config.getStopUntil().isEmpty() ? "0" : "1") + "," +
                        config.getStopUntil() + "," +
                        (config.getResumeTime().isEmpty() ? "0" : "1") + "," +
                        config.getResumeTime() + "," +
                        (config.isLowPower() ? "1" : "0") + "," +
                        (clock.isEnabled() ? "1" : "0");

                // If anything above throws, the line stays as just the index and timestamp prefix
                // and is still written below.
                evtEntryLine = statusEvent;

                logInfo("Event: " + statusEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }   // Status request
        }
        else
            evtEntryLine += logMessage;

        logInfo("Event: " + evtEntryLine);
        try {
            // The file is reopened in append mode for every event. The index advances only after a
            // successful write, so a failed write reuses the same index.
            eventWriter = new FileWriter(eventFile, true);
            try {
                eventWriter.append("\n").append(evtEntryLine);
                eventWriter.flush();
            } finally {
                eventWriter.close();
            }
            appSettings.incrementEventIndex();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void ensureEventFile(Date curDate) {

        log("createMonitoringEvtFile evtFileName-> "  + eventFileName);
        log("createMonitoringEvtFile  getCurrentUser()-> "  + appSettings.getCurrentUser());
        // The file name embeds the current user, so a user switch forces a new file.
        if( !eventFileName.isEmpty() && !eventFileName.contains(appSettings.getCurrentUser()) ) {
            logWarning("File name not sync with user");
            resetEventFileName();
        }

        if( eventFileName.isEmpty() ) {

            clock.resetSession();
            log( "File name is empty create it" );
            String evtTimestamp = clock.formatCompactTimestamp( curDate ); // Format used for file names Timestamp
            // user_uniqueId_timestamp_fileIndex_W<battery limit><extension>
            eventFileName = appSettings.getCurrentUser() + "_" + appSettings.getUniqueId() + "_" + evtTimestamp + "_" + appSettings.getEventFileIndex() + "_W" +
                    (config.getBatteryLimit() != 0 ? config.getBatteryLimit() : "13" ) + MWSdkInterface.EVENT_FILE_EXT;    // Include battery limit in the name

            // The file index advances even if the file cannot be created, so indices in file names
            // can skip.
            appSettings.incrementEventFileIndex();

            eventFile = new File(context.getFilesDir(), eventFileName);
            try {
                // The header is written only when the file is newly created; an existing file with
                // this name is appended to without one.
                if (eventFile.createNewFile()) {
                    try {
                        String curtimestamp = clock.formatIsoTimestamp(curDate);
                        String evtHeader = appSettings.getEventIndex() + "," + curtimestamp + ",Software,"
                                + config.getAppInfo() + ","
                                + config.getSdkVersion() + ","
                                + "API:" + Build.VERSION.SDK_INT + ","
                                + "Model:" + Build.MODEL + ","
                                + "Brand:" + Build.MANUFACTURER + ","
                                + "InstanceId:" + appSettings.getGuuid()
                                + "_" + clock.getDeviceIdShort() + (appSettings.getPanelId().isEmpty() ? "" : "_" + appSettings.getPanelId())
                                + (appSettings.getParticipantId().isEmpty() ? "" : "_" + appSettings.getParticipantId()) // Take from settings
                                + "," + ( config.getActive() ? "1" : "0") + ","
                                + "AdId:" + config.getDeviceId() + ","
                                + "DeviceId:" + config.getToken();

                        // The header takes one event index, so the first real event in the file is
                        // one higher.
                        appSettings.incrementEventIndex();
                        eventWriter = new FileWriter(eventFile, true);
                        try {
                            eventWriter.append( evtHeader);
                            eventWriter.flush();
                        } finally {
                            eventWriter.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Always returns true. A null batteryLevel throws on unboxing. Both writeLog calls add log
     * lines to the current event file.
     */
    public final boolean checkBatteryLevel(String timestamp, Boolean recordingRunning, Integer batteryLevel) {

        if( batteryLevel == 0 ) {
            log("ERROR: Battery level = 0");
            if (logBatteryErrors)
                writeLog("Could not get battery level");
        }
        if( config.isLowPower() && batteryLevel > config.getStopBatteryThreshold() ) {
            log("ERROR: Battery below threshold flag not set properly");
            writeLog("Battery below threshold flag not set properly on this phone");
        }

        return true;
    }

    public synchronized void writeLog(String message){
            writeEvent("log", message);
    }

    public synchronized void writeEntry(String typeString ){
            writeEvent( typeString, "");
    }

    /**
     * The check is not synchronized; it fires when more than 120000 ms have passed since the last
     * event, logging first and then writing a status line.
     */
    public void forceStatusIfIdle() {

        // Create status event when nothing happened for a longer time - like 2 minutes
        if( timeSinceLastEvent() > statusIntervalMillis ) {
            logInfo("Not enough events - force status");
            writeLog("Not enough events - force status");
            writeStatus();
        }

    }

    public final synchronized void resetEventFileName() {
        eventFileName = "";
    }

    public synchronized void writeStatus() {
        writeEntry(""); // Empty type creates a status event
    }
}
