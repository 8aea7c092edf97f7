/*
 * Covers LoneWorkerModule's session countdown and the services around it. LoneWorkerService counts
 * down and posts alerts as notification 3; the tests also cover scheduled triggers and restart
 * alarms, generated events, battery checks, the rescue team tone and flash light, launch tracking,
 * and the shut-down post sent when the device service reports a state change. Tests move the clock
 * with host.idle and run queued services with host.runServices, then read notifications, headless
 * LoneWorkerEventTask tasks, shadow alarms and the camera torch state. Server calls go to a
 * MockWebServer whose URL and token are saved under the connection preference keys.
 */
package de.bradalor.mobile.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;

import de.bradalor.mobile.MainActivity;
import de.bradalor.mobile.MainApplication;
import de.bradalor.mobile.TestHost;
import de.bradalor.mobile.device.ServiceHolder;
import de.bradalor.mobile.preferences.PreferencesHelper;
import de.seccomalert.mobile.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vendor.device.aidl.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class LoneWorkerTest {
    private final TestHost host = new TestHost();
    private final LoneWorkerModule module = host.module(LoneWorkerModule.class);
    private final NotificationManager notificationManager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);

    private List<Object> events() {
        List<Object> events = new ArrayList<>();
        for (java.util.Map<String, Object> task : host.tasks("LoneWorkerEventTask")) {
            events.add(task.get("lone_worker_event"));
        }
        return events;
    }

    /**
     * Reads notification 3, the lone working alert, and then cancels it, so each call shows only
     * alerts posted since the last call; null means none was posted.
     */
    private Notification alert() {
        Notification alert = shadowOf(notificationManager).getNotification(3);
        notificationManager.cancel(3);
        return alert;
    }

    private CharSequence[] lines(Notification notification) {
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void loneWorkingCountsDownWithWarningsAndTimeLeft() {
        // 3725 seconds is 1 h 2 min 5 s. Two warnings spaced 1800 seconds apart before the end
        // fall at 3725 - 2 × 1800 = 125 s and at 1925 s.
        module.startLoneWorking(3725, true, 2, 1800);
        host.runServices();
        LoneWorkerService service = host.service(LoneWorkerService.class);
        assertEquals("Lone working: 1 h 2 min 5 s left", lines(shadowOf(service).getLastForegroundNotification())[0].toString());
        assertTrue(PreferencesHelper.getPreferences(host.application).getBoolean(LoneWorkerModule.PAUSE_ENABLED_KEY, false));

        // There is no alert one second short of 125 s, and the alert is posted at exactly 125 s.
        host.idle(Duration.ofSeconds(124));
        assertNull(alert());
        host.idle(Duration.ofSeconds(1));
        Notification alert = alert();
        assertEquals("Lone worker warning", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lone working time is running out", alert.extras.getString(Notification.EXTRA_TEXT));
        // The second warning comes 1800 s later, at 1925 s.
        host.idle(Duration.ofSeconds(1800));
        assertNotNull(alert());

        // Stopping through the module sends no STOP headless event; only a countdown that reaches
        // its end does.
        module.stopLoneWorking();
        host.runServices();
        assertNull(host.service(LoneWorkerService.class));
        assertTrue(events().isEmpty());
    }

    @Test
    public void aWarningAtTheStartIsSkippedAndTheEndSendsStop() {
        SensorManager sensorManager = (SensorManager) host.application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A 60 s session with five warnings 30 s apart puts them at 30, 0, -30, -60 and -90 s.
        // Those at or before the start are skipped, which leaves only the one at 30 s.
        module.startLoneWorking(60, false, 5, 30);
        module.startFallDetection();
        module.scheduleTriggering("MAN_DOWN", 90);
        host.runServices();
        // No alert at 29 s shows that the warning at 0 s was skipped.
        host.idle(Duration.ofSeconds(29));
        assertNull(alert());
        host.idle(Duration.ofSeconds(1));
        assertNotNull(alert());
        // At 60 s the countdown ends without an alert and the service stops itself, and running
        // the services then unregisters fall detection.
        host.idle(Duration.ofSeconds(30));
        assertNull(alert());
        assertTrue(shadowOf(host.service(LoneWorkerService.class)).isStoppedBySelf());
        host.runServices();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        // The MAN_DOWN trigger due at 90 s never fires, so ending the session also cancels
        // scheduled triggers, and the only event is STOP.
        host.idle(Duration.ofSeconds(30));
        host.runServices();
        assertEquals(List.of("STOP"), events());
    }

    @Test
    public void aSecondStartReplacesTheRunningCountdown() {
        // The second start replaces the first: at 61 s the service is still running, and STOP
        // comes only at 120 s.
        module.startLoneWorking(60, false, 1, 30);
        module.startLoneWorking(120, false, 1, 30);
        host.runServices();
        host.idle(Duration.ofSeconds(61));
        assertFalse(shadowOf(host.service(LoneWorkerService.class)).isStoppedBySelf());
        host.idle(Duration.ofSeconds(59));
        host.runServices();
        assertEquals(List.of("STOP"), events());
    }

    @Test
    public void scheduledTriggersFireOnceAfterTheirDelay() {
        module.scheduleTriggering("MAN_DOWN", 10);
        module.scheduleTriggering("NO_MOVEMENT", 10);
        // A second schedule under the same name replaces the first, so NO_MOVEMENT fires at 20 s,
        // not at 10 s.
        module.scheduleTriggering("NO_MOVEMENT", 20);
        // FALL is cancelled before the services run, and CABLE_PULL and UNKNOWN produce no event,
        // so at 10 s only MAN_DOWN triggers.
        module.scheduleTriggering("FALL", 10);
        module.scheduleTriggering("CABLE_PULL", 10);
        module.scheduleTriggering("UNKNOWN", 10);
        module.cancelTriggering("FALL");
        host.runServices();
        host.idle(Duration.ofSeconds(10));
        host.runServices();
        assertEquals(List.of("TRIGGER_MAN_DOWN"), events());
        host.idle(Duration.ofSeconds(10));
        host.runServices();
        assertEquals(List.of("TRIGGER_MAN_DOWN", "TRIGGER_NO_MOVEMENT"), events());

        module.scheduleTriggering("MAN_DOWN", 10);
        // Cancelling every trigger drops the pending MAN_DOWN, so 60 s later the count is still
        // two.
        module.cancelEveryScheduledTriggering();
        host.runServices();
        host.idle(Duration.ofSeconds(60));
        host.runServices();
        assertEquals(2, events().size());
    }

    @Test
    public void aRestartAlarmRestartsItsDetection() throws Exception {
        SensorManager sensorManager = (SensorManager) host.application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.application.getSystemService(Context.ALARM_SERVICE));
        // Restart delays are in minutes, so 5 becomes an alarm 5 × 60000 ms from now. Each
        // detection name keeps one alarm and the later NO_MOVEMENT replaces the earlier, so two
        // alarms remain.
        module.scheduleRestartDetection("MAN_DOWN", 3);
        module.scheduleRestartDetection("NO_MOVEMENT", 10);
        module.scheduleRestartDetection("NO_MOVEMENT", 5);
        assertEquals(2, alarms.getScheduledAlarms().size());
        module.cancelRestartDetection("MAN_DOWN");

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 5 * 60000, alarm.triggerAtTime, 1000);
        // The alarm's PendingIntent is immutable. Sending it restarts no-movement detection, which
        // registers one sensor listener.
        assertTrue(shadowOf(alarm.operation).isImmutable());
        alarm.operation.send();
        host.runServices();
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
    }

    @Test
    public void generatedEventsReachJsAndOnlyLowBatteryAndPingFailedWarn() {
        // STOP reaches JS as a headless event but starts no warning service.
        module.generateEvent("STOP");
        host.runServices();
        assertNull(host.service(LoneWorkerWarningService.class));

        module.generateEvent("PING_FAILED");
        host.runServices();
        assertEquals(List.of("STOP", "PING_FAILED"), events());
        Notification warning = shadowOf(host.service(LoneWorkerWarningService.class)).getLastForegroundNotification();
        assertEquals("Connection to the server failed", lines(warning)[0].toString());
        assertNull(warning.actions);

        module.removeWarningNotification();
        host.runServices();
        assertNull(host.service(LoneWorkerWarningService.class));
        // An unknown name throws IllegalArgumentException and adds no event.
        assertThrows(IllegalArgumentException.class, () -> module.generateEvent("UNKNOWN"));
        assertEquals(2, events().size());
    }

    @Test
    public void checkBatteryLevelReportsThePercentAndWarnsTenAboveTheThreshold() {
        TestHost.Answer missing = new TestHost.Answer();
        // With no battery broadcast, the level answers -1.
        module.checkBatteryLevel(15, true, missing);
        assertEquals(List.of(-1), missing.values);

        // A level of 50 out of a scale of 200 is 25 percent.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        host.application.sendStickyBroadcast(battery);
        TestHost.Answer answer = new TestHost.Answer();
        // A warning fires when the level is at most the threshold plus ten. 14 + 10 = 24 is below
        // 25, so no event is sent, and with warnings turned off nothing is sent either.
        module.checkBatteryLevel(14, true, answer);
        module.checkBatteryLevel(15, false, answer);
        host.runServices();
        assertEquals(List.of(25, 25), answer.values);
        assertTrue(events().isEmpty());
        // 15 + 10 = 25 reaches the level of 25, so LOW_BATTERY_LEVEL is sent and the warning
        // service starts.
        module.checkBatteryLevel(15, true, answer);
        host.runServices();
        assertEquals(List.of("LOW_BATTERY_LEVEL"), events());
        assertNotNull(host.service(LoneWorkerWarningService.class));
    }

    @Test
    public void anAlarmSoundThatCannotBePreparedLeavesTheWarningsStanding() {
        // Preparing the man-down alarm sound throws IOException for its resource.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.application, Uri.parse("android.resource://"
                + host.application.getPackageName() + "/" + R.raw.man_down_warning_alarm)), new IOException("unreadable"));
        // As on a device, starting or stopping a player that is not prepared throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The ping failure warning and the rescue team service must still show their notifications
        // and stop cleanly, even though their players never prepared.
        module.generateEvent("PING_FAILED");
        module.playToneForRescueTeam();
        host.runServices();
        assertNotNull(shadowOf(host.service(LoneWorkerWarningService.class)).getLastForegroundNotification());
        assertNotNull(shadowOf(host.service(RescueTeamService.class)).getLastForegroundNotification());

        module.removeWarningNotification();
        module.removeRescueTeamWarning();
        host.runServices();
        assertNull(host.service(LoneWorkerWarningService.class));
        assertNull(host.service(RescueTeamService.class));
    }

    @Test
    public void rescueTeamToneAndFlashLight() {
        // Camera 0 has no flash and camera 1 has one, so the torch is driven on camera 1.
        CameraManager cameraManager = host.application.getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameraManager).addCamera("1", flash);

        module.playToneForRescueTeam();
        host.runServices();
        RescueTeamService service = host.service(RescueTeamService.class);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer")).isPlaying());
        assertEquals("Rescue team", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The tone is also announced to JS as one rescue_team event.
        assertEquals(1, host.emitted("rescue_team").size());

        module.startFlashLight();
        host.runServices();
        StringBuilder pattern = new StringBuilder();
        // The torch state is sampled once a second for 22 seconds, one character per step.
        for (int i = 0; i < 22; i++) {
            pattern.append(shadowOf(cameraManager).getTorchMode("1") ? '*' : '-');
            host.idle(Duration.ofSeconds(1));
        }
        // The 21-step pattern, then it starts again.
        assertEquals("*-*-*-**-**-**-*-*-*-*", pattern.toString());
        module.stopFlashLight();
        host.runServices();
        // After stopping, the torch stays off as the pattern's time passes.
        host.idle(Duration.ofSeconds(5));
        assertFalse(shadowOf(cameraManager).getTorchMode("1"));

        module.removeRescueTeamWarning();
        host.runServices();
        assertNull(host.service(RescueTeamService.class));
    }

    @Test
    public void wasAppLaunchedByAnswersTrueOnceForTheNotificationThatOpenedTheApp() {
        // A 40 s session with one warning 30 s before the end posts its alert at 10 s, and the
        // alert's content intent opens MainActivity.
        module.startLoneWorking(40, false, 1, 30);
        host.runServices();
        host.idle(Duration.ofSeconds(10));
        Intent opened = shadowOf(alert().contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, opened).setup();

        TestHost.Answer answer = new TestHost.Answer();
        module.wasAppLaunchedBy("rescue_team", answer);
        module.wasAppLaunchedBy("time_elapsed", answer);
        module.wasAppLaunchedBy("time_elapsed", answer);
        // The launch reason matches time_elapsed once and is then consumed, so asking again
        // answers false; rescue_team never matches.
        assertEquals(List.of(false, true, false), answer.values);
    }

    @Test
    public void aDeviceStateChangeSendsShutDownForTheSessionAndStopsIt() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(204));
        server.start();
        PreferencesHelper.getEditor(host.application).putString("CONNECTION_URL_KEY", server.url("/").toString())
                .putString("CONNECTION_TOKEN_KEY", "secret").commit();
        DeviceService device = new DeviceService();
        shadowOf(host.application).setComponentNameAndServiceForBindServiceForIntent(ServiceHolder.createBindIntent(),
                new ComponentName("vendor.device", "DeviceService"), device);
        ((MainApplication) host.application).onCreate();
        host.idle(Duration.ZERO);

        module.startLoneWorking(600, false, 1, 60);
        host.runServices();
        // With no session saved, a state change sends no request.
        device.reportStateChange(2);
        assertEquals(0, server.getRequestCount());

        // Once a session is saved, its uuid is posted with loneWorkerEvent SHUT_DOWN using the
        // stored token.
        PreferencesHelper.getEditor(host.application).putString("CURRENT_LONE_WORKING_SESSION", "{\"uuid\":\"s-1\"}").commit();
        device.reportStateChange(2);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        assertEquals("{\"uuid\":\"s-1\",\"loneWorkerEvent\":\"SHUT_DOWN\"}", request.getBody().readUtf8());
        LoneWorkerService service = host.service(LoneWorkerService.class);
        // The service stops after the post, so the test waits for that before running services and
        // expecting STOP.
        host.await(() -> shadowOf(service).isStoppedBySelf());
        host.runServices();
        assertEquals(List.of("STOP"), events());
        assertNull(host.service(LoneWorkerService.class));
        // After setMonitoring(true), the same state change sends no request.
        device.setMonitoring(true);
        device.reportStateChange(2);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        server.shutdown();
    }

    @Test
    public void theSessionUuidIsNullWhenMissingOrBroken() {
        // A missing entry, truncated JSON and an object without a uuid all give null.
        assertNull(LoneWorkerSessions.getCurrentSessionUuid(host.application));
        PreferencesHelper.getEditor(host.application).putString("CURRENT_LONE_WORKING_SESSION", "{\"uuid\":").commit();
        assertNull(LoneWorkerSessions.getCurrentSessionUuid(host.application));
        PreferencesHelper.getEditor(host.application).putString("CURRENT_LONE_WORKING_SESSION", "{}").commit();
        assertNull(LoneWorkerSessions.getCurrentSessionUuid(host.application));
    }
}
