package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.util.Debug;

/**
 * Replaces the participant's tags; the answer holds the participant info with the new tags
 */
public class UpdateParticipantTags extends BaseApiRequest {
  public UpdateParticipantTags(RequestEventListener listener, String tags, Boolean onlyAndroidDevices) {
    super(listener);

    this.method = Methods.PUT;
    // Sent with PUT as {"participants": {"tags": ..., "only_android_devices": ...}}; only 200
    // counts as success.
    this.requestRootName = "participants";

    try {
      this.requestBody.put("tags", tags);
      // A null flag or tags value is left out of the body, since JSONObject.put removes a key set
      // to null.
      this.requestBody.put("only_android_devices", onlyAndroidDevices);
    } catch (Exception e) {
      Debug.log("Exception raised in UpdateParticipantTags constructor: " + e);
    }
  }

  @Override
  public String getUrl(Context context) {
    return BaseUrl.getParticipantTagsUrl(context);
  }
}
