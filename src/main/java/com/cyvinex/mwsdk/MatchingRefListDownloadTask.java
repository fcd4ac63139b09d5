/*
 * Fetches the matching reference list, then hands over to downloadMatchingRefs. That step
 * downloads the references named by MWSdkCore or, when there are none, skips ahead.
 */
package com.cyvinex.mwsdk;

import java.util.Vector;

public class MatchingRefListDownloadTask extends AuthComponent.S3TransferTask {

    public final AuthComponent owner;

    public MatchingRefListDownloadTask(AuthComponent _owner, Boolean _upload, String _localDir, String _remoteDir, Vector<String> _fileNames) {
        _owner.super(_upload, _localDir, _remoteDir, _fileNames);
        owner = _owner;
    }

    @Override
    public void onAllTransfersOk() {
        owner.logDebug("downloadMatchingRefList - All transfers OK");
        owner.downloadMatchingRefs();
    }

    @Override
    public void onPostExecute(String result) {
        owner.logDebug("downloadMatchingRefList - post execute");
    }
}
