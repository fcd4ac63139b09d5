package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.BaseUrl;

import java.io.File;

/**
 * Sends one stored phone-status record, whose file holds the form-encoded payload
 */
public class PostPhoneInfo extends BaseApiRequest {
  private final File file;
  private final String payload;

  public PostPhoneInfo(RequestEventListener listener, File file, String payload) {
    super(listener);

    this.method = Methods.POST;
    this.file = file;
    this.payload = payload;
  }

  /**
   * RequestDispatcher deletes this file once the post is valid.
   */
  public File getFile() {
    return file;
  }

  @Override
  protected String getBody() {
    return payload;
  }

  @Override
  protected String getContentType() {
    return "application/x-www-form-urlencoded";
  }

  @Override
  public String getUrl(Context context) {
    return BaseUrl.getPhoneInfoUrl(context);
  }

  @Override
  public boolean checkStatus(int status) {
    return (status == 201) || (status == 200);
  }
}
