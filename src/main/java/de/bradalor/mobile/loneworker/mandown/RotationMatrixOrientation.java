/*
 * Computes orientation from accelerometer and magnetometer readings through a rotation matrix.
 * Throws InvalidSensorDataException when either reading is still missing or no matrix can be
 * derived.
 */
package de.bradalor.mobile.loneworker.mandown;

import android.hardware.SensorManager;

public class RotationMatrixOrientation implements OrientationCalculator {
  @Override
  public float[] calculate(float[] unused, float[] accelerometerValues, float[] magnetometerValues) {
    if (accelerometerValues == null || magnetometerValues == null) {
      throw new InvalidSensorDataException();
    }
		float[] rotationMatrix = new float[9];
		float[] inclinationMatrix = new float[9];
    boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);
    if (success) {
      float[] orientationValues = new float[3];
      // Fills azimuth, pitch and roll in radians.
      SensorManager.getOrientation(rotationMatrix, orientationValues);
      
      return orientationValues;
    }
    throw new InvalidSensorDataException();
  }
}
