package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;

/**
 * Fetches the participant's tags, kill switch and backend settings
 */
public class GetParticipantInfo extends BaseApiRequest {
  /**
   * RequestDispatcher stores the answer in the settings before passing it on.
   */
  public GetParticipantInfo(RequestEventListener listener) {
    super(listener);
  }

  @Override
  public String getUrl(Context context) {
    return BaseUrl.getParticipantInfoUrl(context);
  }
}
