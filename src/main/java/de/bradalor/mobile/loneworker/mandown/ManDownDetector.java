/*
 * Watches device orientation and raises a man-down event when the pitch stays past a configured
 * angle for a configured time. registerSensors picks the accelerometer plus magnetometer when both
 * exist, otherwise the game rotation vector, and installs the matching OrientationCalculator. Each
 * sensor update stores the newest values, computes orientation and passes it to checkOrientation.
 * start arms detection; restart re-registers with active false, and in that state only a return
 * below the angle is reported, as CANCEL_MAN_DOWN. Either event unregisters the listener.
 */
package de.bradalor.mobile.loneworker.mandown;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import de.bradalor.mobile.loneworker.LoneWorkerEvent;
import de.bradalor.mobile.loneworker.LoneWorkerListener;
import de.bradalor.mobile.loneworker.MissingSensorException;

import java.util.Date;

public class ManDownDetector implements SensorEventListener {

	private final static String TAG = ManDownDetector.class.getSimpleName();
	
	/**
	 * angleDegrees and durationSeconds stay 0 until a start call passes a value other than -1.
	 */
	private int angleDegrees;
	
	private int durationSeconds;
	
	/**
	 * Time the current tilt began; the duration is measured from here.
	 */
	private long lastChangeMillis;
	
	private boolean tiltDetected;
	
	/**
	 * False after restart: a tilt then never raises MAN_DOWN_DETECTED, and only the end of the
	 * tilt is reported.
	 */
	private boolean active;
	
	private float[] magnetometerValues;

	private float[] accelerometerValues;

	private float[] rotationVectorValues;

	private LoneWorkerListener listener;
	
	private SensorManager sensorManager;

	private OrientationCalculator orientationCalculator;
	
	public ManDownDetector(Context context, LoneWorkerListener loneWorkerListener) {
		listener = loneWorkerListener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	// Prefers accelerometer and magnetometer, falls back to the game rotation vector
	private void registerSensors() throws MissingSensorException {
		Sensor magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		if (magnetometerSensor != null && accelerometerSensor != null) {
			sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			this.orientationCalculator = new RotationMatrixOrientation();
		} else if (rotationVectorSensor != null) {
			sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
			this.orientationCalculator = new RotationVectorOrientation();
		} else {
			throw new MissingSensorException("Man down detection could not be started, required sensors are missing");
		}
	}
	
	public void start(int newAngleDegrees, int newDurationSeconds) throws MissingSensorException {
		if (newAngleDegrees != -1) {
			angleDegrees = newAngleDegrees;
		}
		if (newDurationSeconds != -1) {
			durationSeconds = newDurationSeconds;
		}
		active = true;
		tiltDetected = false;
		lastChangeMillis = new Date().getTime();
		registerSensors();
	}
	
	public void stop() {
		if (sensorManager != null) {
			Log.e(TAG, "stopping man down detection");
			sensorManager.unregisterListener(this);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor unused, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
			rotationVectorValues = event.values;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = event.values;
		}
		try {
			// Until both readings of the chosen pair have arrived, the calculator throws and the
			// update is only logged.
			float[] orientationValues = orientationCalculator.calculate(rotationVectorValues, accelerometerValues, magnetometerValues);
			checkOrientation(orientationValues);
		} catch (InvalidSensorDataException e) {
			Log.e(TAG, "Failed to calculate orientation");
		}
	}

	public void restart() throws MissingSensorException {
		active = false;
		lastChangeMillis = new Date().getTime();
		registerSensors();
	}
	
	// Compares the pitch against the configured angle
	private void checkOrientation(float[] orientationValues) {
		// Pitch is in radians and is -π/2 with the device upright. Example: angleDegrees 60 gives
		// a limit of -π/2 + π/3 ≈ -0.52, so a pitch of -0.3 counts as tilted.
		if (orientationValues[1] > -Math.PI / 2 + angleDegrees * Math.PI / 180) {
			// Fires only on a later update at least durationSeconds*1000 ms after the tilt began;
			// for example, 10 s means the tilt must hold for 10000 ms.
			if (tiltDetected && active && new Date().getTime() - this.lastChangeMillis >= durationSeconds * 1000) {
				lastChangeMillis = new Date().getTime();
				listener.handleEvent(LoneWorkerEvent.MAN_DOWN_DETECTED);
				this.stop();
			} else if (!tiltDetected) {
				// The first tilted update only starts the timer.
				lastChangeMillis = new Date().getTime();
				tiltDetected = true;
			}
		} else {
			tiltDetected = false;
			
			if (!active) {
				listener.handleEvent(LoneWorkerEvent.CANCEL_MAN_DOWN);
				this.stop();
			}
		}
	}
}
