/*
 * One shared detector listens to the accelerometer at game rate: initiate replaces it, and start
 * and stop switch it on and off. Between readings it keeps a single pending free-fall time.
 * onSensorChanged turns each reading into a magnitude, records free falls, and starts
 * LoneWorkerService when a hard reading follows one closely enough. start must follow initiate.
 */
package de.bradalor.mobile.loneworker;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a fall on the accelerometer: a free fall, where the acceleration magnitude drops far
 * below gravity, followed within a short time by an impact far above it. A fall is handed to
 * LoneWorkerService as "fall_detected_event".
 */
public class FallDetector implements SensorEventListener {
    /**
     * About 2.94 m/s², against 9.81 at rest.
     */
    private static final float FREE_FALL_THRESHOLD = 0.3f * SensorManager.GRAVITY_EARTH;
    /**
     * About 24.5 m/s².
     */
    private static final float IMPACT_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;
    private static final long IMPACT_WINDOW_MILLIS = 1000;

    private static FallDetector instance;

    private final Context context;
    private final SensorManager sensorManager;
    /**
     * Event time in milliseconds of the last free-fall reading; -1 while none is pending.
     */
    private long freeFallMillis = -1;

    private FallDetector(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static void initiate(Context context) {
        // Unregisters the old detector first, so it stops receiving readings once it is replaced.
        stop();
        instance = new FallDetector(context);
    }

    /**
     * Does nothing without an accelerometer.
     */
    public static void start() {
        Sensor accelerometer = instance.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Clears any free fall left from an earlier run, so it cannot pair with a new impact.
            instance.freeFallMillis = -1;
            instance.sensorManager.registerListener(instance, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public static void stop() {
        if (instance != null) {
            instance.sensorManager.unregisterListener(instance);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        // Event timestamps are in nanoseconds; dividing by 1000000 gives milliseconds.
        long millis = event.timestamp / 1000000;

        if (magnitude < FREE_FALL_THRESHOLD) {
            // Each free-fall reading overwrites the time, so the window counts from the last one.
            freeFallMillis = millis;
        } else if (magnitude > IMPACT_THRESHOLD && freeFallMillis != -1) {
            // A free fall at 1000 ms and an impact at 1800 ms give 800, which counts as a fall; an
            // impact at 2100 gives 1100, which does not. Readings between the two thresholds leave
            // the pending time untouched.
            boolean fell = millis - freeFallMillis <= IMPACT_WINDOW_MILLIS;
            freeFallMillis = -1;
            if (fell) {
                Intent intent = new Intent(context, LoneWorkerService.class);
                intent.setAction("fall_detected_event");
                context.startService(intent);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
