/*
 * Downloads the watermarking references named by MWSdkCore and, once all of them have completed,
 * raises the check flag. It then reports the whole config download as successful, ending the
 * chain.
 */
package com.cyvinex.mwsdk;

import java.util.Vector;

public class WatermarkingRefsDownloadTask extends AuthComponent.S3TransferTask {

    public final AuthComponent owner;

    public WatermarkingRefsDownloadTask(AuthComponent _owner, Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames) {
        _owner.super(_upload, _localDir, _remoteDir, _fileNames);
        owner = _owner;
    }

    @Override
    public void onAllTransfersOk() {
        owner.logDebug("downloadWatermarkingRefs - All transfers OK");
        owner.configListener.checkFlag(true);
        owner.configListener.reportConfig(true, "CONFIG DOWNLOAD SUCCESS");
    }

    @Override
    public void onPostExecute(String result) {
        owner.logDebug("downloadWatermarkingRefs - post execute");
    }
}
