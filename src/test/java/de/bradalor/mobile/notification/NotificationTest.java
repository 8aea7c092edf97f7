/*
 * Robolectric tests of NotificationModule against the shadowed NotificationManager and
 * AudioManager. The override and un-mute tests step time with host.idle to one millisecond short
 * of the restore delay and then onto it. They also change the setting during the window, to show
 * that a restore leaves alone a value it did not set. One test raises a lone-worker PING_FAILED
 * warning to check that the ring-on-mute and override-DND settings lift silent mode and Do Not
 * Disturb. The last test checks which notifications survive pruning.
 */
package de.bradalor.mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;

import de.bradalor.mobile.TestHost;
import de.bradalor.mobile.loneworker.LoneWorkerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final TestHost host = new TestHost();
    private final NotificationModule module = host.module(NotificationModule.class);
    private final NotificationManager notificationManager = host.application.getSystemService(NotificationManager.class);
    private final AudioManager audioManager = host.application.getSystemService(AudioManager.class);

    @Test
    public void policyAccessIsReported() {
        TestHost.Answer answer = new TestHost.Answer();
        module.isNotificationPolicyAccessGranted(answer);
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        module.isNotificationPolicyAccessGranted(answer);
        // Each callback call adds one argument to answer.values: a map whose "granted" entry
        // matches policy access at that moment.
        assertEquals(false, ((Map<?, ?>) answer.values.get(0)).get("granted"));
        assertEquals(true, ((Map<?, ?>) answer.values.get(1)).get("granted"));
    }

    @Test
    public void doNotDisturbIsOverriddenAndRestoredOnlyWhenUnchanged() {
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        module.overrideDND(10);
        // Without policy access the override changes nothing.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.getCurrentInterruptionFilter());

        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        module.overrideDND(10);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        // The argument is in seconds: 10 gives a restore at 10 000 ms, checked at 9 999 ms and
        // again one millisecond later.
        host.idle(Duration.ofMillis(9999));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        host.idle(Duration.ofMillis(1));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.getCurrentInterruptionFilter());

        module.overrideDND(10);
        // PRIORITY is set by someone else during the window, and the restore keeps it.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        host.idle(Duration.ofSeconds(10));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void unMuteRaisesRingerAndVolumeAndRestoresThemOnlyWhenUnchanged() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        module.unMuteForSeconds(5);
        // Integer half of the stream maximum, so an odd maximum such as 7 would give 3.
        int half = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2;
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(half, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // With 5 seconds the values are still raised at 4 999 ms and are back to vibrate and 0 at
        // 5 000 ms.
        host.idle(Duration.ofMillis(4999));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(half, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        host.idle(Duration.ofMillis(1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        module.unMuteForSeconds(5);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        // The volume set to 1 during the window survives the restore.
        host.idle(Duration.ofSeconds(5));
        assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void theSettingsMakeAWarningRingThroughMuteAndDoNotDisturb() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        LoneWorkerModule loneWorker = host.module(LoneWorkerModule.class);
        loneWorker.generateEvent("PING_FAILED");
        host.runServices();
        // Without the settings the warning leaves silent mode alone.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        loneWorker.removeWarningNotification();
        host.runServices();

        module.setRingOnMuteSetting(true);
        module.setOverrideDndSetting(true);
        loneWorker.generateEvent("PING_FAILED");
        host.runServices();
        // With both settings on, the same warning lifts the ringer to normal and opens the
        // interruption filter fully.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void removeNotificationsKeepsTheNewestAndTheProtectedOnes() {
        // The newest two are neither the highest nor the lowest ids.
        for (int id : new int[]{10, 1, 13, 4, 11, 0, 9999, 12}) {
            // Posting one second apart orders the eight by post time, so 9999 and 12 are the
            // newest.
            notificationManager.notify(id, new Notification.Builder(host.application, "default")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert).build());
            host.idle(Duration.ofSeconds(1));
        }
        module.removeNotificationsIfMoreThan(null);
        // A null limit removes nothing.
        assertEquals(8, notificationManager.getActiveNotifications().length);
        module.removeNotificationsIfMoreThan(2);
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            ids.add(notification.getId());
        }
        // Sorted because the order of active notifications is not part of the check.
        ids.sort(null);
        // With a limit of 2, 9999 and 12 stay as the newest. Of the six older ones only 10 and 13
        // go, so 0, 1, 4 and 11 survive as protected.
        assertEquals(List.of(0, 1, 4, 11, 12, 9999), ids);
    }
}
