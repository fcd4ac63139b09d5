/*
 * Downloads the current user's config file and, once it has arrived, loads it into ConfigStore and
 * reloads the preferences. It then picks the next step of the config chain: the matching reference
 * list, the watermarking reference list, or a direct success report.
 */
package com.cyvinex.mwsdk;

import java.io.File;
import java.util.Vector;

public class ConfigDownloadTask extends AuthComponent.S3TransferTask {

    public final AuthComponent owner;
    public final String fileName;

    public ConfigDownloadTask(AuthComponent _owner, Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames, String _fileName) {
        // The qualified super call binds the inner S3TransferTask to this AuthComponent, whose
        // session, utility and pendingTransfers it uses.
        _owner.super(_upload, _localDir, _remoteDir, _fileNames);
        owner = _owner;
        fileName = _fileName;
    }

    @Override
    public void onAllTransfersOk() {
        owner.logDebug("downloadConfig - All transfers OK");
        // The same path the download wrote to, because downloadConfig passes the files directory
        // as localDir.
        File configFile = new File(owner.storageConfig.getFilesDirPath() + "/" + fileName);
        owner.configStore.load(configFile);
        configFile.delete(); // remove file downloaded and kept as a backup
        owner.userSettings.loadPreferences();
        owner.userSettings.setLastConfigDownloadDateTime(owner.storageConfig.getNowIso());
        // These flags are read after the new config and preferences are loaded, and matching takes
        // precedence when both are enabled.
        if (owner.userSettings.getMatchingEnabled()) {
            owner.downloadMatchingRefList();
        } else if (owner.userSettings.getWatermarkDetectionEnabled()) {
            owner.downloadWatermarkingRefList();
        } else {
            owner.configListener.reportConfig(true, "CONFIG DOWNLOAD SUCCESS");
        }
    }

    @Override
    public void onPostExecute(String result) {
        owner.logDebug("downloadConfig - post execute");
    }
}
