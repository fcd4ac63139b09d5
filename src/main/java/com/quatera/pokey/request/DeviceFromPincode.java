package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

/**
 * Registers a device for the participant that the backend finds by pincode
 */
public class DeviceFromPincode extends BaseApiRequest {
  private final String pincode;

  public DeviceFromPincode(RequestEventListener listener, String pincode) {
    super(listener);

    this.method = Methods.POST;
    // Sent as {"devices": {"pincode": ..., "os": "android", "os_version": ...}}.
    this.requestRootName = "devices";
    this.pincode = pincode;

    try {
      this.requestBody.put("pincode", pincode);
      this.requestBody.put("os", "android");
      this.requestBody.put("os_version", android.os.Build.VERSION.RELEASE);
    } catch (Exception e) {
      // A failed put leaves the fields added before it; the request is still sent.
      Debug.log("Exception raised in DeviceFromPincode constructor: " + e);
    }
  }

  public String getPincode() {
    return pincode;
  }

  @Override
  public String getUrl(Context context) {
    return BaseUrl.getDeviceFromPincodeUrl(context);
  }

  @Override
  public boolean checkStatus(int status) {
    // As with RegisterDevice, a device the backend already knows (200) counts as success.
    return (status == 201) || (status == 200);
  }
}
