package com.cyvinex.mwsdk;

/**
 * What FileTransferManager needs from the signed-in session to send files.
 */
public interface TransferSession {
  /** True when no session is held or the one held is no longer valid. */
  boolean isRenegotiationNeeded();

  /** Gets a new session, then downloads the config and/or uploads the files as asked. */
  void renegotiate(boolean downloadConfig, boolean uploadFiles);

  /** Uploads the files waiting in the upload folder with the current session. */
  void startTransfer();
}
