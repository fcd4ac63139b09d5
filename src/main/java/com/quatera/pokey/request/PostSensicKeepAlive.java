package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

/**
 * Tells the backend that Sensic measurement is still alive on this device
 */
public class PostSensicKeepAlive extends BaseApiRequest {
  public PostSensicKeepAlive(RequestEventListener listener, String pParam, String pid, String paneluserid,
                             String hhid, String uid, String origin) {
    super(listener);

    this.method = Methods.POST;
    // Sent as {"sensic_keepalive": {"p", "pid", "paneluserid", "hhid", "uid", "origin"}}.
    this.requestRootName = "sensic_keepalive";

    try {
      // JSONObject.put with a null value removes the key, so a null parameter is left out of the
      // body.
      this.requestBody.put("p", pParam);
      this.requestBody.put("pid", pid);
      this.requestBody.put("paneluserid", paneluserid);
      this.requestBody.put("hhid", hhid);
      this.requestBody.put("uid", uid);
      this.requestBody.put("origin", origin);
    } catch (Exception e) {
      Debug.log("Exception raised in PostSensicKeepAlive constructor: " + e);
    }
  }

  @Override
  public String getUrl(Context context) {
    return BaseUrl.getSensicKeepAliveUrl(context);
  }

  @Override
  public boolean checkStatus(int status) {
    return (status == 201) || (status == 200);
  }
}
