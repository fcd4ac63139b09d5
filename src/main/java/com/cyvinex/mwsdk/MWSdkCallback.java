package com.cyvinex.mwsdk;

/**
 * What the host hands the SDK to hear about sign-in, config downloads and transfers.
 */
public interface MWSdkCallback {
  enum eType { AUTHENTICATION_CB, CONFIG_CB, TRANSFER_CB }

  /** Whether a message reports a success, a failure or only a status. */
  enum eResult { STATUS, SUCCESS, FAILURE }

  void onSdkEvent(eType type, eResult result, String message, boolean flag1, boolean flag2);
}
