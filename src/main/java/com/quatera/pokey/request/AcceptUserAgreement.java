package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

/**
 * Tells the backend that the user of this device accepted the user agreement
 */
public class AcceptUserAgreement extends BaseApiRequest {
  public AcceptUserAgreement(RequestEventListener listener) {
    super(listener);

    this.method = Methods.POST;
    this.requestRootName = "user_agreement";

    try {
      // A failure is only logged, and the body then lacks "accepted".
      this.requestBody.put("accepted", true);
    } catch (Exception e) {
      Debug.log("Exception raised in AcceptUserAgreement constructor: " + e);
    }
  }

  @Override
  public String getUrl(Context context) {
    // The device is the one registered last, so its id comes from the settings.
    return BaseUrl.getAcceptUserAgreementUrl(context);
  }
}
