/*
 * Collects detection records into a JSON document and rewrites that document to a file in the
 * app's files directory after every detection. logMatchingElement and logWatermarkingElement turn
 * an SDK element into a flat record and pass it to appendDetection. appendDetection first calls
 * ensureJsonFile, so a document and a file name exist for the current user, then adds the record
 * to the "detection" array and writes the whole document out. Settings2 supplies the user and ids
 * and keeps two persisted counters: the matching index, one per record, and the matching file
 * index, one per file.
 */
package unnamed;

import com.cyvinex.mwsdk.MWSdkComponent;
import com.cyvinex.mwsdk.MWSdkCore;
import com.cyvinex.mwsdk.MWSdkInterface;
import com.cyvinex.mwsdk.MWSdkMatchingElement;
import com.cyvinex.mwsdk.MWSdkWatermarkingElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLogger extends MWSdkComponent {

    public FileWriter fileWriter;
    /**
     * Empty means there is no current file; ensureJsonFile starts a new document and name whenever
     * it finds this empty, and clearFileName forces that on the next detection.
     */
    public String fileName = "";
    /**
     * Holds every record added since the current file was started; since the full document is
     * rewritten each time, the file's content follows this object.
     */
    public JSONObject json;
    public File jsonFile;
    public MWSdkCore sdkConfig;
    public Settings2 settings;
    public DeviceInfo deviceInfo;

    public JsonLogger(MWSdkCore config, Settings2 settings, DeviceInfo deviceInfo) {
        this.sdkConfig = config;
        this.settings = settings;
        this.deviceInfo = deviceInfo;
    }

    /**
     * The count is stored before the increment, so the first detection after a reset is logged
     * with count 0. Both steps hold the lock that appendDetection takes, so concurrent detections
     * get distinct counts.
     */
    public synchronized void logMatchingElement(MWSdkMatchingElement me) {
        log("logMatching");
        try {
            JSONObject log = new JSONObject();

            log.put("count", settings.getMatchingIndex());
            log.put("id", me.m_sId);
            log.put("date", me.m_sDate);
            log.put("slot",0);
            log.put("length", me.m_iLen);
            log.put("confidence", me.m_fConfidence);
            log.put("shift", me.m_iShift);
            log.put("detection_type", me.m_sDetectionType);

            this.appendDetection(log);
            this.settings.incrementMatchingIndex();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the same record layout as logMatchingElement and draws from the same matching index,
     * so matching and watermark records share one count sequence.
     */
    public synchronized void logWatermarkingElement(MWSdkWatermarkingElement wme) {
        log("logMatching");
        try {
            JSONObject log = new JSONObject();

            log.put("count", settings.getMatchingIndex());
            // The element's slot goes into "id" as text, while the "slot" field below is written
            // as 0.
            log.put("id", wme.m_iSlot.toString());
            log.put("date", wme.m_sDate);
            log.put("slot",0);
            log.put("length", wme.m_iLen);
            log.put("confidence", wme.m_fConfidence);
            log.put("shift", wme.m_iShift);
            log.put("detection_type", wme.m_sDetectionType);

            this.appendDetection(log);
            this.settings.incrementMatchingIndex();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void appendDetection(JSONObject detection){
        ensureJsonFile();
        try {
            // A failure here is only printed; the write below still runs with whatever the
            // document holds.
            JSONArray detArr = this.json.getJSONArray("detection");
            detArr.put(detection);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            String jsonStr = this.json.toString(4);
            // FileWriter without the append flag truncates the file, so each call replaces its
            // content with the full indented document instead of adding a fragment.
            fileWriter = new FileWriter(this.jsonFile);
            try {
                fileWriter.append(jsonStr);
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
            log("writeJson "+detection.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void ensureJsonFile(){

        log("createJsonFile jsonFileName-> "+ this.fileName);
        log("createJsonFile  Utils.getCurrentUser()-> "+ this.settings.getCurrentUser());
        // Starts a new file when the user changed: with fileName "u1_..." and getCurrentUser() now
        // returning "u2", the name is cleared and a fresh document begins below.
        if(!this.fileName.isEmpty() && !this.fileName.contains(this.settings.getCurrentUser())){
           logWarning("File name not sync with user");
            this.clearFileName();
        }

        if(this.fileName.isEmpty()) {
            try {
                this.json = new JSONObject();
                this.json.put("detection", new JSONArray());
                this.json.put("panel_id", this.settings.getPanelId());
                this.json.put("participant_id", this.settings.getParticipantId());
                this.json.put("cognito_user", this.settings.getCurrentUser());
                this.json.put("unit_id", this.settings.getUniqueId());
                this.json.put("platform", "om_android");
            } catch (Exception e) {
                e.printStackTrace();
            }
            log("File name is empty create it");

            // Example: user "u", unique id "x", device label "d", file index 3 and a
            // getBatteryLimit() result of 0 give "u_x_d_3_W13" plus the extension. The literal
            // "13" is used only when getBatteryLimit() returns 0.
            this.fileName = this.settings.getCurrentUser() + "_" + this.settings.getUniqueId() + "_" + this.deviceInfo.getDeviceIdShort() + "_" + this.settings.getMatchingFileIndex() + "_W" + (this.sdkConfig.getBatteryLimit()!=0?this.sdkConfig.getBatteryLimit():"13")+ MWSdkInterface.MATCHING_FILE_EXT;

            // Incremented after its value has gone into the name, so the next file gets the next
            // number.
            this.settings.incrementMatchingFileIndex();

            jsonFile = new File(context.getFilesDir(), this.fileName);
            try {
                // createNewFile returns false when the file already exists; appendDetection opens
                // it for writing either way.
                if (jsonFile.createNewFile()) log("createJsonFile - json created");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearFileName() {
        this.fileName = "";
    }

}
