package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;

/**
 * Lists the devices registered for a participant
 */
public class GetAllDevices extends BaseApiRequest {
  private final String participantId;

  public GetAllDevices(RequestEventListener listener, String participantId) {
    super(listener);
    this.participantId = participantId;
  }

  @Override
  public String getUrl(Context context) {
    // A GET with no body; checkStatus keeps the default, so only 200 is valid.
    return BaseUrl.getAllDevicesUrl(context, participantId);
  }
}
