package com.cyvinex.mwsdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import unnamed.DeviceInfo;
import unnamed.Settings2;

/**
 * Records the microphone and turns each capture into a fingerprint file. A fingerprint has one
 * 16-bit word per frame: bit b is set when the energy difference of bands b and b+1 grew since the
 * previous frame. Such words stay the same when the loudness changes, so two recordings of the same
 * sound agree in most bits and unrelated sounds in about half.
 */
public class AudioManager extends MWSdkComponent {

  public enum eState { IDLE, RUNNING }

  // Frames of FRAME samples every HOP samples; BANDS bits from BANDS + 1 bands, 300 to 3000 Hz
  public static final int FRAME = 2048;
  public static final int HOP = 1024;
  public static final int BANDS = 16;
  public final int inputSampleRate = 16000;

  public Settings2 settings;
  public DeviceInfo storage;
  public volatile eState state = eState.IDLE;

  public AudioManager(Settings2 _settings, DeviceInfo _storage) {
    settings = _settings;
    storage = _storage;
  }

  public eState getState() {
    return state;
  }

  public int getInputSampleRate() {
    return inputSampleRate;
  }

  /**
   * Records fingerprintLength seconds of mono 16-bit PCM and writes its fingerprint to portable_u.
   * Returns the file, or null when too little was recorded. The name has nine '_' parts for a user
   * name with one '_', as the account names have, so the capture time is part 4:
   * user_uniqueId_device_time_index_rate_seconds_fp1.met.
   */
  public File capture() {
    int rate = getInputSampleRate();
    short[] pcm = new short[rate * settings.getFingerprintLength()];
    int read = 0;
    String time = storage.getNowCompact();
    AudioRecord recorder = null;
    state = eState.RUNNING;
    try {
      int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, FRAME * 2));
      recorder.startRecording();
      for (int n; read < pcm.length && (n = recorder.read(pcm, read, Math.min(HOP, pcm.length - read))) > 0; )
        read += n;
    } catch (Exception e) {
      logError("capture - recording failed: " + e);
    } finally {
      if (recorder != null)
        recorder.release();
      state = eState.IDLE;
    }
    if (read < FRAME + HOP) {
      logWarning("capture - only " + read + " samples recorded");
      return null;
    }

    short[] fp = fingerprint(pcm, read);
    long index = settings.getFpFileIndex();
    settings.setFpFileIndex(index + 1);
    String name = settings.getCurrentUser() + "_" + settings.getUniqueId() + "_" + storage.getDeviceIdShort() + "_" + time
            + "_" + index + "_" + rate + "_" + (read / rate) + "_fp1" + MWSdkInterface.FINGERPRINT_FILE_EXT;
    // Written under another name first, so the upload move never takes a half-written file.
    File tmp = new File(storage.getPortableDirPath(), name + ".tmp");
    File met = new File(storage.getPortableDirPath(), name);
    try {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
      out.writeInt(fp.length);
      for (short word : fp)
        out.writeShort(word);
      out.close();
      tmp.renameTo(met);
    } catch (Exception e) {
      logError("capture - cannot write " + name + ": " + e);
      return null;
    }
    logInfo("capture - fingerprint written " + name);
    return met;
  }

  public short[] fingerprint(short[] pcm, int length) {
    int[] edges = new int[BANDS + 2];
    for (int b = 0; b < edges.length; b++)
      edges[b] = (int) Math.round(300 * Math.pow(10, b / (double) (BANDS + 1)) * FRAME / inputSampleRate);
    int frames = (length - FRAME) / HOP + 1;
    short[] fp = new short[frames - 1];
    double[] re = new double[FRAME];
    double[] im = new double[FRAME];
    double[] prev = null;
    for (int f = 0; f < frames; f++) {
      for (int i = 0; i < FRAME; i++) {
        // A Hann window keeps loud bands from leaking into their neighbours.
        re[i] = pcm[f * HOP + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / FRAME));
        im[i] = 0;
      }
      fft(re, im);
      double[] energy = new double[BANDS + 1];
      for (int b = 0; b <= BANDS; b++)
        for (int k = edges[b]; k < edges[b + 1]; k++)
          energy[b] += re[k] * re[k] + im[k] * im[k];
      if (prev != null) {
        int bits = 0;
        for (int b = 0; b < BANDS; b++)
          if ((energy[b] - energy[b + 1]) - (prev[b] - prev[b + 1]) > 0)
            bits |= 1 << b;
        fp[f - 1] = (short) bits;
      }
      prev = energy;
    }
    return fp;
  }

  // In-place radix-2 FFT; the length must be a power of two.
  public static void fft(double[] re, double[] im) {
    int n = re.length;
    for (int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1)
        j ^= bit;
      j ^= bit;
      if (i < j) {
        double t = re[i]; re[i] = re[j]; re[j] = t;
        t = im[i]; im[i] = im[j]; im[j] = t;
      }
    }
    for (int len = 2; len <= n; len <<= 1) {
      for (int k = 0; k < len / 2; k++) {
        double wr = Math.cos(-2 * Math.PI * k / len);
        double wi = Math.sin(-2 * Math.PI * k / len);
        for (int i = k; i < n; i += len) {
          int j = i + len / 2;
          double xr = re[j] * wr - im[j] * wi;
          double xi = re[j] * wi + im[j] * wr;
          re[j] = re[i] - xr;
          im[j] = im[i] - xi;
          re[i] += xr;
          im[i] += xi;
        }
      }
    }
  }

  // A file that cannot be read gives an empty fingerprint, which matches nothing.
  public short[] readFingerprint(File file) {
    try {
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      short[] fp = new short[in.readInt()];
      for (int i = 0; i < fp.length; i++)
        fp[i] = in.readShort();
      in.close();
      return fp;
    } catch (Exception e) {
      logError("readFingerprint - " + file.getName() + ": " + e);
      return new short[0];
    }
  }

  /**
   * Tries every shift of the capture against the reference that overlaps at least half of the
   * shorter one and returns the best {share of equal bits, shift into the reference in seconds,
   * overlap in seconds}.
   */
  public float[] match(short[] capture, short[] ref) {
    float[] best = {0, 0, 0};
    int minOverlap = Math.max(1, Math.min(capture.length, ref.length) / 2);
    float secondsPerFrame = HOP / (float) inputSampleRate;
    for (int shift = minOverlap - capture.length; shift <= ref.length - minOverlap; shift++) {
      int from = Math.max(0, -shift);
      int to = Math.min(capture.length, ref.length - shift);
      int equal = 0;
      for (int i = from; i < to; i++)
        equal += BANDS - Integer.bitCount((capture[i] ^ ref[i + shift]) & 0xFFFF);
      float share = equal / (float) ((to - from) * BANDS);
      if (share > best[0])
        best = new float[]{share, shift * secondsPerFrame, (to - from) * secondsPerFrame};
    }
    return best;
  }
}
