/*
 * Downloads the matching references named by MWSdkCore, then starts matching. It continues to the
 * watermarking list when detection is enabled, or reports the config download as successful.
 */
package com.cyvinex.mwsdk;

import java.util.Vector;

public class MatchingRefsDownloadTask extends AuthComponent.S3TransferTask {

    public final AuthComponent owner;

    public MatchingRefsDownloadTask(AuthComponent _owner, Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames) {
        _owner.super(_upload, _localDir, _remoteDir, _fileNames);
        owner = _owner;
    }

    @Override
    public void onAllTransfersOk() {
        owner.logDebug("downloadMatchingRefs - All transfers OK");
        // This is the same follow-up downloadMatchingRefs takes when there is nothing to download.
        owner.configListener.startMatching(true);
        if (owner.userSettings.getWatermarkDetectionEnabled()) {
            owner.downloadWatermarkingRefList();
        } else {
            owner.configListener.reportConfig(true, "CONFIG DOWNLOAD SUCCESS");
        }
    }

    @Override
    public void onPostExecute(String result) {
        owner.logDebug("downloadMatchingRefs - post execute");
    }
}
