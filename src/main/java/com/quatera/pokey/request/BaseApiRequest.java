package com.quatera.pokey.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quatera.pokey.configuration.Signature;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.Debug;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A request to the API. Subclasses set the method, the root name and the body, and tell the url
 * and which status codes count as success.
 */
public abstract class BaseApiRequest {
  public enum Methods {
    GET,
    POST,
    PUT
  }

  /**
   * Subclasses set these in their constructor, before execute reads them on the worker thread.
   */
  protected Methods method = Methods.GET;
  protected String requestRootName = null;
  protected JSONObject requestBody = new JSONObject();
  protected RequestEventListener listener;

  /**
   * Written on the worker thread before the listener is posted to the main thread, so the listener
   * sees the final values.
   */
  private int status = 0;
  private boolean valid = false;
  private JSONObject result = null;

  public BaseApiRequest(RequestEventListener listener) {
    this.listener = listener;
  }

  public abstract String getUrl(Context context);

  /**
   * Subclasses widen this, for example to also accept 201.
   */
  public boolean checkStatus(int status) {
    return status == 200;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * The HTTP status of the answer, or 0 when no answer came.
   */
  public int getStatus() {
    return status;
  }

  /**
   * The answer as JSON, or null when there was none or it was not JSON.
   */
  public JSONObject getResult() {
    return result;
  }

  /**
   * The body is the request body under the root name, e.g. {"devices": {...}}, or the request body
   * itself when there is no root name.
   */
  protected String getBody() throws Exception {
    if (requestRootName == null) {
      return requestBody.toString();
    }
    return new JSONObject().put(requestRootName, requestBody).toString();
  }

  protected String getContentType() {
    return "application/json";
  }

  /**
   * Sends the request on a thread of its own and hands it to the listener on the main thread,
   * also when it failed.
   */
  public void execute(Context context) {
    final Context appContext = context.getApplicationContext();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      send(appContext);
      mainHandler.post(() -> {
        if (listener != null) {
          listener.requestFinished(this);
        }
      });
    }).start();
  }

  private void send(Context context) {
    HttpURLConnection connection = null;
    try {
      String url = getUrl(context);
      // The body is built once so the signed string and the written bytes are the same; a GET is
      // signed with an empty body.
      String body = (method == Methods.GET) ? "" : getBody();
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setRequestMethod(method.name());
      connection.setRequestProperty("Accept", "application/json");
      // Signing sets headers, so it has to come before getOutputStream opens the connection.
      Signature.sign(connection, method.name(), url, body);
      if (method != Methods.GET) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", getContentType());
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }

      status = connection.getResponseCode();
      valid = checkStatus(status);
      // Without a Date header the default 0 comes back and the stored clock difference is left as
      // it is.
      long serverTime = connection.getHeaderFieldDate("Date", 0);
      if (serverTime > 0) {
        TimeServerSync.setServerTime(context, serverTime);
      }

      // The status decides validity on its own; an answer that is not JSON leaves the result null.
      InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
      if (in != null) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
          answer.write(buffer, 0, n);
        }
        in.close();
        result = new JSONObject(answer.toString("UTF-8"));
      }
    } catch (Exception e) {
      // Any failure ends here, a parse error of the answer included; status keeps 0 only when no
      // answer came.
      Debug.log("Exception in " + getClass().getSimpleName() + " send: " + e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
