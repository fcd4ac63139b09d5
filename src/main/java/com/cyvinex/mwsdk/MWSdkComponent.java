package com.cyvinex.mwsdk;

import android.content.Context;
import android.util.Log;

/**
 * Base of every SDK part: keeps the context, the callback and the debug switch handed over by
 * initialize, logs under the component's name and passes events on to the callback.
 */
public class MWSdkComponent {
  public Context context;
  public MWSdkCallback callback;
  public boolean debugEnabled;
  public String name = "MWSdk";

  /**
   * initConfigs runs before onInitialize, so a component can rely on its own tables there.
   */
  public void initialize(Context _context, MWSdkCallback _callback, String _name, boolean _debug) {
    context = _context;
    callback = _callback;
    name = _name;
    debugEnabled = _debug;
    initConfigs();
    onInitialize();
  }

  // Fills tables the component needs before anything else runs
  public void initConfigs() {
  }

  // Sets the component up once context and callback are known
  public void onInitialize() {
  }

  // Reloads whatever the component keeps from disk
  public void reload() {
  }

  public void log(String msg) {
    logDebug(msg);
  }

  public void logDebug(String msg) {
    if (debugEnabled)
      Log.d(name, msg);
  }

  public void logInfo(String msg) {
    Log.i(name, msg);
  }

  public void logWarning(String msg) {
    Log.w(name, msg);
  }

  public void logError(String msg) {
    Log.e(name, msg);
  }

  public void notifyCallback(MWSdkCallback.eType type, String message, boolean flag1, boolean flag2) {
    sendCallback(type, message, flag1, flag2);
  }

  public void sendCallback(MWSdkCallback.eType type, String message, boolean flag1, boolean flag2) {
    notifyStatus(type, message, flag1, flag2);
  }

  public void notifyStatus(MWSdkCallback.eType type, String message, boolean flag1, boolean flag2) {
    callback.onSdkEvent(type, MWSdkCallback.eResult.STATUS, message, flag1, flag2);
  }

  public void notifySuccess(MWSdkCallback.eType type, String message, boolean flag1, boolean flag2) {
    callback.onSdkEvent(type, MWSdkCallback.eResult.SUCCESS, message, flag1, flag2);
  }

  public void notifyFailure(MWSdkCallback.eType type, String message, boolean flag1, boolean flag2) {
    callback.onSdkEvent(type, MWSdkCallback.eResult.FAILURE, message, flag1, flag2);
  }
}
