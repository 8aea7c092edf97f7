/*
 * Raises a no-movement event once the accelerometer shows the device has been still for a set
 * number of seconds. start records the threshold and registers for accelerometer updates. Each
 * update is low-pass filtered, and stillness means the filtered magnitude changed by less than 0.1
 * m/s² since the previous update. When stillness has lasted the threshold, the listener gets
 * NO_MOVEMENT_DETECTED and the detector unregisters itself, so start must be called again to
 * resume.
 */
package de.bradalor.mobile.loneworker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.bradalor.mobile.util.LowPassFilter;

import java.util.Date;

public class NoMovementDetector implements SensorEventListener {
  private int thresholdSeconds = 3;

  /**
   * Magnitude of the previous filtered sample; starts at standard gravity, 9.80665 m/s².
   */
  private float gravity = SensorManager.GRAVITY_EARTH;

  private SensorManager sensorManager;

  private float[] filteredAcceleration;

  private boolean stationary;

  private long stillSince;

  private LoneWorkerListener listener;

  public NoMovementDetector(Context context, LoneWorkerListener loneWorkerListener) {
    listener = loneWorkerListener;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  private void registerSensor() throws MissingSensorException {
    Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    if (accelerometerSensor == null) {
      throw new MissingSensorException("No movement could not be started, required sensors are missing");
    }
    sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

  }

  /**
   * Passing -1 keeps the current threshold, which is 3 s unless an earlier call changed it.
   */
  public void start(int newThresholdSeconds) throws MissingSensorException {
    if (newThresholdSeconds != -1) {
      thresholdSeconds = newThresholdSeconds;
    }

    stillSince = new Date().getTime();
    stationary = false;
    registerSensor();
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      // The filter receives the previous filtered result, which is null before the first sample,
      // and its output is kept for the next call.
      filteredAcceleration = LowPassFilter.filter(event.values.clone(), filteredAcceleration);
    }
    if (filteredAcceleration != null) {
      float x = filteredAcceleration[0];
      float y = filteredAcceleration[1];
      float z = filteredAcceleration[2];
      float currentGravity = (float) Math.sqrt(x * x + y * y + z * z);
      // Example: previous 9.81 and current 9.86 differ by 0.05, so the device counts as still; a
      // current value of 10.0 differs by 0.19 and ends stillness.
      if (Math.abs(currentGravity - gravity) < 0.1) {
        if (!stationary) {
          stationary = true;
          stillSince = new Date().getTime();
        }
      } else {
        stationary = false;
      }
      if (stationary) {
        // With a 3 s threshold this fires on the first still update at least 3000 ms after
        // stillSince.
        if (new Date().getTime() - stillSince >= thresholdSeconds * 1000) {
          stillSince = new Date().getTime();
          listener.handleEvent(LoneWorkerEvent.NO_MOVEMENT_DETECTED);
          this.stop();
        }
      }
      gravity = currentGravity;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  public void stop() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }
}
