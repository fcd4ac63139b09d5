/*
 * Decides whether the microphone can be used for recording. isAudioModeNormal reads the system
 * audio mode, and isMicrophoneBusy counts any mode other than normal, or any AudioRecord state
 * other than initialized, as busy. probeAudioRecordState builds a short-lived mono 16-bit recorder
 * at the SDK audio manager's input sample rate, tries one read, and reports the recorder state, or
 * -1 on an exception; a created recorder is released on every path.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.cyvinex.mwsdk.AudioManager;
import com.cyvinex.mwsdk.MWSdkComponent;
import com.cyvinex.mwsdk.MWSdkCore;

public class AudioBusyChecker extends MWSdkComponent {
  public MWSdkCore core;
  public Settings2 settings;
  public AudioManager audioManager;
  public boolean checkInProgress = false;

  public AudioBusyChecker(MWSdkCore core, Settings2 _settings, AudioManager _audioManager) {
    this.core = core;
    this.settings = _settings;
    this.audioManager = _audioManager;

  }

  public void onStart() {

  }

  public void onStop() {

  }

  public boolean isAudioModeNormal(Context context) {
    android.media.AudioManager man = (android.media.AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    return man.getMode() == android.media.AudioManager.MODE_NORMAL;
  }

  /**
   * The mode check comes first, so a non-normal mode makes this busy whatever state is passed. A
   * state of -1, as probeAudioRecordState returns after an exception, falls to the default branch
   * and counts as busy.
   */
  public boolean isMicrophoneBusy(Context context, int state) {
    if (!isAudioModeNormal(context))
      return true;

    switch (state) {
      case AudioRecord.STATE_INITIALIZED:
        return false;

      default:
        logInfo("isMicrophoneBusy: AudioRecord state = " + state + ", not ready for recording");
        return true;
    }
  }

  public int probeAudioRecordState() {
    AudioRecord recorder = null;
    try {
      // fall back to 44100 Hz when no input sample rate is known
      int freq = audioManager.getInputSampleRate() != 0 ? audioManager.getInputSampleRate() : 44100;
      // The platform minimum buffer for these settings also sizes the read below.
      int minBuffer = AudioRecord.getMinBufferSize(freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
              minBuffer);
      final int state = recorder.getState();
      if (state == AudioRecord.STATE_UNINITIALIZED) {
        logInfo("getAudioRecordState: AudioRecord state = " + state + ", not ready for recording");
        return state;
      }
      // A read that returns ERROR_INVALID_OPERATION or nothing is logged as the mic still busy,
      // but the method still returns the initialized state in that case.
      recorder.startRecording();
      final int bytesRead = recorder.read(new short[minBuffer], 0, minBuffer);
      if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION || bytesRead == 0) {
        logInfo("getAudioRecordState: AudioRecord state = " + bytesRead + ", mic still busy");
        return state;
      }

      logInfo("getAudioRecordState: AudioRecord state = " + state);
      return state;
    } catch (Exception e) {
      logInfo("isAudioRecordInitialized: AudioRecord exception raised");
      return -1; // indicates an error in the initialization process
    } finally {
      if (recorder != null) {
        try {
          recorder.release();
        } catch (Exception e) {
          // release failures are ignored
        }
      }
    }
  }

  public void stubAction(String dummyParam1, boolean dummyParam2, boolean dummyParam3) {
    logInfo("Not implemented");
  }
}
