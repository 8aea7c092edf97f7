/*
 * Keeps the set of active lone-worker warnings. While the set is non-empty, it shows them in a
 * foreground notification and sounds a looping alarm with repeating vibration. Each start intent
 * carries an event name as action: CANCEL_MAN_DOWN removes the man-down warning, any other event
 * is added, and an empty set stops the service. onCreate prepares the alarm sound once; onDestroy
 * stops sound and vibration and gives up audio focus.
 */
package de.bradalor.mobile.loneworker;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import de.seccomalert.mobile.R;
import de.bradalor.mobile.notification.NotificationIds;
import de.bradalor.mobile.notification.NotificationUtil;
import de.bradalor.mobile.preferences.PreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoneWorkerWarningService extends Service {
    private static final String logTag = LoneWorkerWarningService.class.getSimpleName();


    private Vibrator vibrator;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    /**
     * A HashSet, so a repeated event counts once and the message order is not fixed.
     */
    private Set<LoneWorkerEvent> activeWarnings = new HashSet<>();


    /**
     * A cancel removes only MAN_DOWN_DETECTED; other warnings stay until the service stops.
     */
    private void updateWarnings(LoneWorkerEvent action) {
        if (LoneWorkerEvent.CANCEL_MAN_DOWN.equals(action)) {
            activeWarnings.remove(LoneWorkerEvent.MAN_DOWN_DETECTED);
        } else {
            activeWarnings.add(action);
        }
    }

    /**
     * Pause is offered only when the pause preference is on and a detection warning is active;
     * PING_FAILED or LOW_BATTERY_LEVEL alone do not count.
     */
    private boolean hasPauseWarning() {
        SharedPreferences preferences = PreferencesHelper.getPreferences(this);
        if (!preferences.getBoolean(LoneWorkerModule.PAUSE_ENABLED_KEY, false)) {
            return false;
        }


        return activeWarnings.contains(LoneWorkerEvent.MAN_DOWN_DETECTED)
                || activeWarnings.contains(LoneWorkerEvent.FALL_DETECTED)
                || activeWarnings.contains(LoneWorkerEvent.NO_MOVEMENT_DETECTED);
    }

    private void startAlarm() {
        // Only the first faulty event will sound the alarm.
        if (activeWarnings.size() == 1) {
            // Transient focus is requested on the notification stream the player uses.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Without a prepared alarm sound the warning still shows and vibrates.
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }

            // Off 0 ms, on 500, off 200, on 500; repeat index 0 loops the whole pattern until
            // onDestroy cancels it.
            final long[] vibrationPattern = { 0L, 500, 200, 500 };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, 0));
            } else {
                vibrator.vibrate(vibrationPattern, 0);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // android.resource URI to the bundled alarm sound.
        Uri alarmUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.man_down_warning_alarm);

        try {
            // Ringer and Do Not Disturb handling sit inside the same try, so a caught exception
            // there also leaves the service without sound.
            if (NotificationUtil.isRingOnMuteSet(this)) {
                NotificationUtil.forceRingerOn(this, null);
            }

            if (NotificationUtil.isDndOverridden(this)) {
                NotificationUtil.overrideDnd(this, null);
            }

            mediaPlayer.setDataSource(this, alarmUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.setLooping(true);
            // prepare is synchronous, so the sound is ready before the first start intent is
            // handled.
            mediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Log.e(logTag, "Could not prepare media player");
            // The player is released and set to null, which startAlarm and onDestroy check.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        vibrator.cancel();
        audioManager.abandonAudioFocus(null);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // valueOf needs the exact constant name set by LoneWorkerService.handleEvent.
            LoneWorkerEvent event = LoneWorkerEvent.valueOf(intent.getAction());
            updateWarnings(event);

            // Example: MAN_DOWN_DETECTED followed by CANCEL_MAN_DOWN empties the set and stops the
            // service.
            if (activeWarnings.size() == 0) {
                stopSelf();
                return START_STICKY;
            }

            // The notification is rebuilt on each start so it lists every active warning.
            Notification notification = LoneWorkerNotifications.buildPersonalProtectionWarningNotification(this, buildWarningMessages(), hasPauseWarning());
            startForeground(NotificationIds.FOREGROUND_ID, notification);

            startAlarm();
        }

        return START_STICKY;
    }

    /**
     * FALL_DETECTED and MAN_DOWN_DETECTED share the man-down text, so with both active it appears
     * twice; events without a case, such as PAUSE or STOP, add no message.
     */
    private List<String> buildWarningMessages() {
        List<String> messages = new ArrayList<>();
        for (LoneWorkerEvent alarm : activeWarnings) {
            switch (alarm) {
                case FALL_DETECTED:
                case MAN_DOWN_DETECTED:
                    messages.add(getString(R.string.man_down_warning));
                    break;
                case PING_FAILED:
                    messages.add(getString(R.string.ping_failed_warning));
                    break;
                case NO_MOVEMENT_DETECTED:
                    messages.add(getString(R.string.no_movement_warning));
                    break;
                case LOW_BATTERY_LEVEL:
                    messages.add(getString(R.string.low_battery_warning));
                    break;
            }
        }

        return messages;
    }
}
