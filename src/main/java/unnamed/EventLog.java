/*
 * Turns one accelerometer reading per work cycle into a motion level from 0 to 100. onInitialize
 * must run first, because it allocates the one-slot buffer and finds the accelerometer. Once a
 * config download time is recorded, doWork registers the listener and sleeps for the sample
 * interval, while onSensorChanged stores the squared magnitude and tilt and then unregisters
 * itself. calculateMotion, which doWork's finally always calls, compares that reading with the one
 * kept from the previous cycle and keeps the new one for the next cycle.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvinex.mwsdk.MWSdkComponent;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class EventLog extends MWSdkComponent implements SensorEventListener {
  public Settings2 config;
  public DeviceInfo storage;
  public FloatBuffer magnitudeBuffer;
  public final String logTag = "MWSDK::WearIndicator";
  public final float radiansToDegrees = 57.29578F;
  public final int sampleIntervalMs=1000;
  public Integer motionLevel= 0;
  public SensorManager sensorManager = null;
  public Sensor tiltSensor = null;
  /**
   * Starts at 100 so the first comparison has a baseline; a device at rest gives a squared
   * magnitude of about 9.81² ≈ 96.
   */
  public float storedMagnitude =100.0F;
  public float measuredTilt =0.0f;
  public float storedTilt =0.0f;
  public final int tiltThreshold = 10;

  public EventLog(Settings2 _config,DeviceInfo _storage) {
    this.config = _config;
    this.storage = _storage;
  }
  public int getMotionLevel() {
    return motionLevel;
  }
  /**
   * Example: a device lying flat and still gives a magnitude of about 96.2 and a tilt of 90.
   * Against the initial 100 and 0, the magnitude diff is 3.8, and the tilt change of 90 is at
   * least 10, so 5 is added, giving 8.8, which rounds to 9. Slot 0 is read whether or not a new
   * event arrived, so a missed reading repeats the last value and gives a magnitude diff of 0.
   */
  public boolean calculateMotion()   {
    logInfo("calculateMotion");
    float magnitude = magnitudeBuffer.get(0);
    float magnitudeDiff = Math.abs(magnitude - storedMagnitude);
    int tiltDiff = Math.abs(measuredTilt-storedTilt) >= tiltThreshold ? 5 : 0;
    double motion = magnitudeDiff+tiltDiff;
    motion = Math.min(motion, 100);
    motion = (int) Math.round(motion);
    logInfo("buffmagnitude=" + magnitude + " storeMagnitude=" + storedMagnitude +
            " magnitude_diff=" + magnitudeDiff + " motion=" + (int) motion +
            " storedTilt=" + storedTilt + " measuredTilt=" + measuredTilt);
    ((Buffer) magnitudeBuffer).position(0);
    motionLevel = (int)motion;
    storedMagnitude = magnitude;
    storedTilt = measuredTilt;
    return true;
  }

  public boolean startMotionCapture() {
    logInfo("startMotionCapture");
    return (tiltSensor != null)? sensorManager.registerListener(this, tiltSensor,SensorManager.SENSOR_DELAY_NORMAL): false;
  }

  @Override
  public void onInitialize() {
    logInfo("init");
    if (sensorManager != null) {
      logInfo("init - already inited");
    }
    magnitudeBuffer = FloatBuffer.allocate(1);
    ((Buffer) magnitudeBuffer).position(0);
    sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    tiltSensor = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
      return;
    float[] values = event.values;

    // Movement
    float x = values[0];
    float y = values[1];
    float z = values[2];

    // This is the squared length of the acceleration; no square root is taken here, so
    // calculateMotion compares squared values.
    float magnitude = (x*x + y*y + z*z);

    // Angle of the acceleration vector above the device's x-y plane, from -90 to 90 degrees once
    // converted.
    double tilt = Math.asin(z / Math.sqrt(magnitude));
    tilt = (tilt * radiansToDegrees); // in degrees
    float inclination = (int)Math.round(tilt);   // rounded to whole degrees
    // A second event can arrive before unregistering takes effect; it replaces the first reading.
    if (magnitudeBuffer.position() >= magnitudeBuffer.capacity()) {
      logError("onSensorChanged orientation : overflow size=" + magnitudeBuffer.position());
      ((Buffer) magnitudeBuffer).position(0);
    }
    magnitudeBuffer.put(magnitude);
    measuredTilt = inclination;
    logInfo("onSensorChanged orientation : mag=" + magnitude + " tilt=" + inclination + " size=" + magnitudeBuffer.position());
    // Unregistering after the first event keeps one reading per cycle.
    sensorManager.unregisterListener(this);
  }


  public void doWork() {
    try {
          logInfo("onHandleInstance: do work here ...");
          if (!config.getLastConfigDownloadDateTime().isEmpty()) {
            startMotionCapture();
            try {
              logInfo("Thread sleep for 1 seconds...");
              Thread.sleep(sampleIntervalMs);
            } catch (Exception e) {
              logInfo("onHandleInstance: exception with sleep");
            }
          }
          else {
            logInfo("Waiting for config to be downloaded ...");
          }
    } catch (Exception e) {
      logInfo("onHandleIntent: exception in timeSync task");
      e.printStackTrace();
    } finally {
      calculateMotion();
    }
  }

}
