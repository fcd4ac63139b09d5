package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;

/**
 * Asks whether the user of a device has accepted the user agreement
 */
public class AcceptedUserAgreement extends BaseApiRequest {
  private final String id;

  /**
   * The id goes to BaseUrl as given; this is a GET with no body, so only 200 counts as success.
   */
  public AcceptedUserAgreement(RequestEventListener listener, String id) {
    super(listener);
    this.id = id;
  }

  @Override
  public String getUrl(Context context) {
    return BaseUrl.getAcceptedUserAgreementUrl(context, id);
  }
}
