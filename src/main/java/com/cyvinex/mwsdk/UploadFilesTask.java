/*
 * Uploads the user's data files and, when every transfer has completed, records the transfer time
 * and reports success to MWSdkCore. completeTransfers has already deleted the uploaded local
 * copies by then.
 */
package com.cyvinex.mwsdk;

import java.util.Vector;

public class UploadFilesTask extends AuthComponent.S3TransferTask {

    public final AuthComponent owner;

    public UploadFilesTask(AuthComponent _owner, Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames) {
        _owner.super(_upload, _localDir, _remoteDir, _fileNames);
        owner = _owner;
    }

    @Override
    public void onAllTransfersOk() {
        owner.logDebug("uploadFiles - All transfers OK");
        owner.userSettings.setLastDataTransferDateTime(owner.storageConfig.getNowIso());
        owner.configListener.reportTransfer(true, "Done");
    }

    @Override
    public void onPostExecute(String result) {
        owner.logDebug("uploadFiles - post execute");
    }
}
