/*
 * Fetches the watermarking reference list, then calls downloadWatermarkingRefs. That step
 * downloads the references MWSdkCore names, or finishes the chain when it names none.
 */
package com.cyvinex.mwsdk;

import java.util.Vector;

public class WatermarkingRefListDownloadTask extends AuthComponent.S3TransferTask {

    public final AuthComponent owner;

    public WatermarkingRefListDownloadTask(AuthComponent _owner, Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames) {
        _owner.super(_upload, _localDir, _remoteDir, _fileNames);
        owner = _owner;
    }

    @Override
    public void onAllTransfersOk() {
        owner.logDebug("downloadWatermarkingRefList - All transfers OK");
        owner.downloadWatermarkingRefs();
    }

    @Override
    public void onPostExecute(String result) {
        owner.logDebug("downloadWatermarkingRefList - post execute");
    }
}
