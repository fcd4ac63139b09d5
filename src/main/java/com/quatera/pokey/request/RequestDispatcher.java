package com.quatera.pokey.request;

import android.content.Context;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.localhttpserver.SensicEvent;
import com.quatera.pokey.sync.ObjectStorage;
import com.quatera.pokey.util.Debug;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Runs the requests that keep the participant's state in the settings, and sends the stored
 * phone-status records. Each request reaches the listener only after its answer is stored, so the
 * listener can read the new state from the settings.
 */
public class RequestDispatcher implements RequestEventListener {
  private final Context context;
  private final RequestEventListener listener;
  private final Settings settings;
  /** The record whose post is under way; every sync makes its own dispatcher, so it is kept per process. */
  private static File posting = null;

  public RequestDispatcher(Context context, RequestEventListener listener) {
    // Kept as the application context, which execute would use anyway.
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.settings = new Settings(this.context);
  }

  public void updateParticipantTags(String participantTags, Boolean onlyAndroidDevices) {
    new UpdateParticipantTags(this, participantTags, onlyAndroidDevices).execute(context);
  }

  public void getParticipantInfo() {
    new GetParticipantInfo(this).execute(context);
  }

  public void postSensicKeepAlive(String pParam, String pid, String paneluserid, String hhid, String uid,
                                  String origin, Context context) {
    // The event is stored before the post, so it is kept whatever the answer.
    settings.addSensicEvent(new SensicEvent(pParam, pid, paneluserid, hhid, uid, origin));
    new PostSensicKeepAlive(this, pParam, pid, paneluserid, hhid, uid, origin).execute(context);
  }

  /**
   * Sends the oldest stored record; each one sent is deleted and the next follows, so a failure
   * keeps it and the later ones for the next call. While a post is under way the oldest record is
   * the one being sent, so a second call starts nothing; the running chain sends what was stored
   * meanwhile, and no record is sent twice.
   */
  public void sendStoredPhoneInfo() {
    List<File> files = ObjectStorage.getStoredFiles(context);
    // An empty folder starts nothing.
    if (!files.isEmpty() && !files.get(0).equals(posting)) {
      posting = files.get(0);
      new PostPhoneInfo(this, files.get(0), ObjectStorage.read(files.get(0))).execute(context);
    }
  }

  @Override
  public void requestFinished(BaseApiRequest apiRequest) {
    JSONObject result = apiRequest.getResult();
    if (apiRequest instanceof PostPhoneInfo) {
      // Cleared before the validity check, so after a failed post the next call retries the same
      // record.
      posting = null;
    }
    if (!apiRequest.isValid()) {
      Debug.log("RequestDispatcher: " + apiRequest.getClass().getSimpleName() + " failed with code " + apiRequest.getStatus());
    } else if (apiRequest instanceof PostPhoneInfo) {
      // The chain goes on only after the delete succeeded; otherwise the next call has to start it
      // again.
      if (((PostPhoneInfo) apiRequest).getFile().delete()) {
        sendStoredPhoneInfo();
      }
    } else if (result != null && (apiRequest instanceof GetParticipantInfo || apiRequest instanceof UpdateParticipantTags)) {
      storeParticipantInfo(result);
    }

    if (listener != null) {
      listener.requestFinished(apiRequest);
    }
  }

  private void storeParticipantInfo(JSONObject info) {
    // Every field is overwritten: a key missing from the answer resets its setting to false or
    // empty, while the audio account is kept when the answer has none.
    settings.setParticipantTags(info.optString("tags", ""));
    settings.setKilled(info.optBoolean("kill_switch", false));
    settings.setAccessibilityActivatedFromBackend(info.optBoolean("accessibility_activated", false));
    settings.setAudioTrackingEnabledFromBackend(info.optBoolean("audio_tracking_enabled", false));
    settings.setSensicEnabledFromBackend(info.optBoolean("sensic_enabled", false));
    settings.setMultiPauseEnabledFromBackend(info.optBoolean("multi_pause_enabled", false));
    settings.setBatteryOptimizationFromBackend(info.optBoolean("battery_optimization", false));
    settings.setAppHibernationDisabledFromBackend(info.optBoolean("app_hibernation_disabled", false));
    settings.setPrivacyPolicyUrl(info.optString("privacy_policy_url", ""));
    JSONObject audioAccount = info.optJSONObject("audio_account");
    if (audioAccount != null) {
      settings.setAudioAccount(audioAccount.optString("username", ""), audioAccount.optString("password", ""));
    }
  }
}
