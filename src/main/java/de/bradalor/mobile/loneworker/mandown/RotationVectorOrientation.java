/*
 * Computes orientation from the game rotation vector alone, ignoring the other two arguments, and
 * throws InvalidSensorDataException until a vector has arrived.
 */
package de.bradalor.mobile.loneworker.mandown;

import android.hardware.SensorManager;

public class RotationVectorOrientation implements OrientationCalculator {

    @Override
		public float[] calculate(float[] rotationVectorValues, float[] unused, float[] unused2) {
			if (rotationVectorValues == null) {
        throw new InvalidSensorDataException();
      }
			float[] rotationMatrix = new float[9];
			float[] orientationValues = new float[3];
			SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValues);
			SensorManager.getOrientation(rotationMatrix, orientationValues);

      return orientationValues;
		}
    
}
