/*
 * Exercises LoneWorkerModule's detectors by sending hand-built accelerometer and magnetometer
 * events to whatever listeners the module has registered with the shadow SensorManager. It then
 * reads the LoneWorkerEventTask headless tasks, the LoneWorkerWarningService notification and the
 * promise answers. Start calls register their listeners only when host.runServices runs the queued
 * services, so tests call it between starting a detector and sending readings. Some time windows
 * are measured against real time, which is why tests sleep past a one-second window instead of
 * idling the host.
 */
package de.bradalor.mobile.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import de.bradalor.mobile.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * FLAT puts gravity on the z axis only, as for a device lying on its back, and UPRIGHT puts it
     * on y, as for a device standing up.
     */
    private static final float[] FLAT = {0, 0, 9.81f};
    private static final float[] UPRIGHT = {0, 9.81f, 0};

    private final TestHost host = new TestHost();
    private final LoneWorkerModule module = host.module(LoneWorkerModule.class);
    private final SensorManager sensorManager = (SensorManager) host.application.getSystemService(Context.SENSOR_SERVICE);
    /**
     * The sensors are created here but registered with the SensorManager only through addSensors,
     * so tests can check behaviour when none are present.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    private void addSensors() {
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
    }

    /**
     * Event timestamps are in nanoseconds, so the millisecond argument is multiplied by 1,000,000,
     * and the values are cloned so that no listener can alter the shared pose constants.
     */
    private void sense(Sensor sensor, float[] values, long millis) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values.clone()).setTimestamp(millis * 1000000).build());
    }

    /**
     * Gives the listeners one magnetic field reading followed by two identical accelerometer
     * readings of the pose, all with timestamp 0.
     */
    private void lie(float[] pose) {
        sense(magnetometer, new float[]{0, 20, -40}, 0);
        sense(accelerometer, pose, 0);
        sense(accelerometer, pose, 0);
    }

    /**
     * Lists the lone_worker_event of each headless task in the order the tasks ran.
     */
    private List<Object> events() {
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> task : host.tasks("LoneWorkerEventTask")) {
            events.add(task.get("lone_worker_event"));
        }
        return events;
    }

    private Notification warning() {
        return shadowOf(host.service(LoneWorkerWarningService.class)).getLastForegroundNotification();
    }

    /**
     * Starts the warning service directly with the event name as its intent action, then runs it.
     */
    private void warn(LoneWorkerEvent event) {
        host.application.startService(new Intent(host.application, LoneWorkerWarningService.class).setAction(event.name()));
        host.runServices();
    }

    @Test
    public void manDownWarnsWithPauseAndManUpCancels() {
        addSensors();
        // Pause is enabled here, which is what gives the man-down warning its Pause action.
        module.startLoneWorking(3600, true, 1, 60);
        // The second argument is how many seconds the pose must last: 0 reports on the first flat
        // reading, while 1 in the check test needs a further reading after a pause.
        module.startManDownDetection(45, 0);
        host.runServices();
        lie(FLAT);
        host.runServices();
        assertEquals(List.of("MAN_DOWN_DETECTED"), events());
        assertEquals("Man down detected", warning().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals("Pause", warning().actions[0].title.toString());
        Vibrator vibrator = host.application.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(host.service(LoneWorkerWarningService.class), "mediaPlayer")).isPlaying());
        // Detection unregisters its listeners once it has reported, so later readings are not
        // processed.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        // Man-up detection listens again. A flat reading alone does not cancel; only the upright
        // reading after it does.
        module.startManUpDetection();
        host.runServices();
        lie(FLAT);
        lie(UPRIGHT);
        host.runServices();
        assertEquals(List.of("MAN_DOWN_DETECTED", "CANCEL_MAN_DOWN"), events());
        // The cancel ends the warning service and, with it, the vibration.
        assertNull(host.service(LoneWorkerWarningService.class));
        assertFalse(shadowOf(vibrator).isVibrating());

        module.startManDownDetection(45, 0);
        module.stopDetection("MAN_DOWN");
        // An unknown detection name is ignored and does not throw.
        module.stopDetection("UNKNOWN");
        host.runServices();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void noMovementWarnsAndANullTimeKeepsTheLastOne() throws Exception {
        addSensors();
        module.startNoMovementDetection(1);
        host.runServices();
        // The readings of 12 and 6, far from gravity, count as movement and restart the one-second
        // window, and twenty immediate flat readings do not complete it.
        sense(accelerometer, new float[]{0, 0, 12}, 0);
        sense(accelerometer, new float[]{0, 0, 6}, 0);
        for (int i = 0; i < 20; i++) {
            sense(accelerometer, FLAT, 0);
        }
        host.runServices();
        assertTrue(events().isEmpty());
        // The sleep passes the one-second window in real time, and the next flat reading is what
        // reports no movement.
        Thread.sleep(1100);
        sense(accelerometer, FLAT, 0);
        host.runServices();
        assertEquals(List.of("NO_MOVEMENT_DETECTED"), events());
        assertEquals("No movement detected", warning().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        // Passing null keeps the last time of one second, and the restart resets the window, so an
        // immediate flat reading does not report again.
        module.startNoMovementDetection(null);
        host.runServices();
        sense(accelerometer, FLAT, 0);
        host.runServices();
        assertEquals(1, events().size());
        Thread.sleep(1100);
        sense(accelerometer, FLAT, 0);
        host.runServices();
        assertEquals(2, events().size());
        module.startNoMovementDetection(5);
        module.stopDetection("NO_MOVEMENT");
        host.runServices();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void aFreeFallFollowedSoonByAnImpactIsAFall() {
        // With no sensors registered, starting fall detection registers no listener.
        module.startFallDetection();
        host.runServices();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        addSensors();
        module.startFallDetection();
        host.runServices();
        // A free-fall reading of magnitude 1 at 1000 ms and an impact of 30 at 2500 ms are 1500 ms
        // apart, too far apart to count as a fall.
        sense(accelerometer, new float[]{0, 0, 1}, 1000);
        sense(accelerometer, new float[]{0, 0, 30}, 2500);
        host.runServices();
        assertTrue(events().isEmpty());
        // Free fall at 3000 ms followed 400 ms later by an impact of about 28.3 (√(20² + 20²)) at
        // 3400 ms is reported as a fall.
        sense(accelerometer, new float[]{0, 0, 1}, 3000);
        sense(accelerometer, FLAT, 3100);
        sense(accelerometer, new float[]{0, 20, 20}, 3400);
        host.runServices();
        assertEquals(List.of("FALL_DETECTED"), events());
        // A fall uses the same warning text as man down.
        assertEquals("Man down detected", warning().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        module.stopDetection("FALL");
        host.runServices();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void earphonePlugOutIsReportedButNotTheStickyState() {
        Intent unplugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);
        // A new receiver gets the sticky unplugged state when it registers, and that state must
        // not be reported as a plug out.
        host.application.sendStickyBroadcast(unplugged);
        module.startEarphonePlugOutDetection();
        host.runServices();
        // Plugging in is not reported either; only the later unplug is.
        host.application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.runServices();
        assertTrue(events().isEmpty());
        host.application.sendBroadcast(unplugged);
        host.runServices();
        assertEquals(List.of("EARPHONE_PLUG_OUT_DETECTED"), events());

        TestHost.Answer answer = new TestHost.Answer();
        // The first check runs with no output devices and answers false, and after a wired headset
        // is added the same call answers true.
        module.checkEarphonePluggedIn(answer);
        AudioManager audioManager = host.application.getSystemService(AudioManager.class);
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        module.checkEarphonePluggedIn(answer);
        assertEquals(List.of(false, true), answer.values);
    }

    @Test
    public void checksResolveOnDetectionAndRejectOnTimeoutOrWithoutSensor() throws Exception {
        // Without sensors both checks reject at once with MissingSensorException.
        TestHost.Answer manDownWithoutSensor = new TestHost.Answer();
        module.checkManDownDetection(45, 0, 5, manDownWithoutSensor);
        assertTrue(manDownWithoutSensor.error instanceof MissingSensorException);
        TestHost.Answer noMovementWithoutSensor = new TestHost.Answer();
        module.checkNoMovementDetection(0, 5, noMovementWithoutSensor);
        assertTrue(noMovementWithoutSensor.error instanceof MissingSensorException);

        addSensors();
        TestHost.Answer manDown = new TestHost.Answer();
        // The pose must hold for one second: the first readings leave the promise open, and
        // readings after a 1.1-second sleep resolve it.
        module.checkManDownDetection(45, 1, 5, manDown);
        lie(FLAT);
        assertTrue(manDown.values.isEmpty());
        Thread.sleep(1100);
        lie(FLAT);
        assertEquals(1, manDown.values.size());

        TestHost.Answer steepAngle = new TestHost.Answer();
        // A flat pose never reaches an angle argument of 100, so the promise rejects with
        // EventNotDetectedException after its 5-second timeout.
        module.checkManDownDetection(100, 0, 5, steepAngle);
        lie(FLAT);
        TestHost.Answer noMovement = new TestHost.Answer();
        // With a time of 0, one flat reading resolves the no-movement check at once, while the
        // man-down check started before it is still waiting.
        module.checkNoMovementDetection(0, 5, noMovement);
        sense(accelerometer, FLAT, 0);
        assertEquals(1, noMovement.values.size());
        host.idle(Duration.ofSeconds(5));
        assertTrue(steepAngle.values.isEmpty());
        assertTrue(steepAngle.error instanceof EventNotDetectedException);
    }

    @Test
    public void aMissingSensorReachesJs() {
        // No sensors are added, so both detectors report their missing sensor to JS as
        // missing_sensor events, in the order they were started.
        module.startLoneWorking(3600, false, 1, 60);
        module.startManDownDetection(45, 10);
        module.startNoMovementDetection(10);
        host.runServices();
        List<Object> missing = host.emitted("missing_sensor");
        assertEquals("MAN_DOWN", ((Map<?, ?>) missing.get(0)).get("missingSensor"));
        assertEquals("NO_MOVEMENT", ((Map<?, ?>) missing.get(1)).get("missingSensor"));
    }

    @Test
    public void thePauseActionSendsPauseAndEndsTheWarning() throws Exception {
        module.startLoneWorking(3600, true, 1, 60);
        host.runServices();
        // A ping failure warning never offers Pause, even with pause enabled.
        warn(LoneWorkerEvent.PING_FAILED);
        assertNull(warning().actions);
        warn(LoneWorkerEvent.MAN_DOWN_DETECTED);
        // Cancelling man down removes its line and leaves the ping failure warning with no
        // actions.
        warn(LoneWorkerEvent.CANCEL_MAN_DOWN);
        CharSequence[] lines = warning().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("[Connection to the server failed]", java.util.Arrays.toString(lines));
        assertNull(warning().actions);

        warn(LoneWorkerEvent.NO_MOVEMENT_DETECTED);
        // Sending the Pause action's PendingIntent runs a headless PAUSE event and stops the
        // warning service.
        warning().actions[0].actionIntent.send();
        host.idle(Duration.ZERO);
        host.runServices();
        assertEquals(List.of("PAUSE"), events());
        assertNull(host.service(LoneWorkerWarningService.class));

        // Restarting lone working with pause disabled removes the action from later warnings.
        module.startLoneWorking(3600, false, 1, 60);
        warn(LoneWorkerEvent.FALL_DETECTED);
        assertNull(warning().actions);
    }
}
