/*
 * Common interface for computing orientation angles from sensor readings.
 */
package de.bradalor.mobile.loneworker.mandown;

public interface OrientationCalculator {
	 
	public float[] calculate(float[] rotationVectorValues, float[] accelerationValues, float[] magnetometerValues);
}
