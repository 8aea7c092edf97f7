/*
 * Runs as a foreground service from onCreate and drives a looping alarm sound and a flashing
 * torch. A start without action plays the sound prepared in onCreate. start_flash_action and
 * stop_flash_action start or stop a handler loop that steps through flashPattern once a second,
 * switching the torch on or off. onDestroy stops sound and flashing and gives up audio focus.
 */
package de.bradalor.mobile.loneworker;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.seccomalert.mobile.R;
import de.bradalor.mobile.notification.NotificationUtil;

import java.io.IOException;

public class RescueTeamService extends Service {
    private static final String logTag = RescueTeamService.class.getSimpleName();

    // The alarm will be played on a loop until the service explicitly stops it.
    private MediaPlayer mediaPlayer;


    /**
     * Camera whose torch is currently on; null while it is off.
     */
    private String cameraId;
    /**
     * Position in flashPattern of the next step.
     */
    private int patternIndex;
    private Runnable flashRunnable;
    /**
     * Runs the flash loop; null when no loop runs.
     */
    private Handler flashHandler;

    private AudioManager audioManager;

    /**
     * Torch state for each one-second step; after all 21 steps the loop starts over.
     */
    private static final boolean[] flashPattern = {
            true, false, true, false, true, false,
            true, true, false, true, true, false,
            true, true, false, true, false, true,
            false, true, false
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service is foreground from creation, before any start intent is handled.
        startForeground(9999, LoneWorkerNotifications.buildPersonalProtectionNotification(this));

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mediaPlayer = new MediaPlayer();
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
            mediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            Log.e(logTag, "Could not prepare media player");
            // The player is released and set to null, which onStartCommand and onDestroy check.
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
        audioManager.abandonAudioFocus(null);
        // Turns the torch off and removes any pending flash step.
        stopFlashing();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_STICKY;
        }

        // An action controls the flashlight; without one the alarm sound is started.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("stop_flash_action")) {
                stopFlashing();
            }

            if (intent.getAction().equals("start_flash_action")) {
                // Stopping first means a repeated start_flash_action restarts the pattern instead
                // of running two loops.
                stopFlashing();
                startFlashing();
            }
        } else {
            // Focus is requested again on each start without action.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Without a prepared alarm sound there is nothing to play.
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }

        return START_STICKY;
    }


    /**
     * Returns the first camera reporting a flash, or null when none does or the camera list cannot
     * be read.
     */
    private String findFlashCameraId() {
        CameraManager cameraManager = getSystemService(CameraManager.class);

        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable != null && flashAvailable) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            // Do nothing, just return null
        }

        return null;
    }

    /**
     * Looks the camera up again on every on step and keeps its id for turnTorchOff; with no flash
     * camera nothing happens.
     */
    private void turnTorchOn() {
        CameraManager cameraManager = getSystemService(CameraManager.class);
        try {
            cameraId = findFlashCameraId();
            if (cameraId == null) {
                return;
            }
            cameraManager.setTorchMode(cameraId, true);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void turnTorchOff() {
        CameraManager cameraManager = getSystemService(CameraManager.class);

        try {
            if (cameraId == null) {
                return;
            }
            cameraManager.setTorchMode(cameraId, false);
            // Clearing the id makes further off steps no-ops until the next on step.
            cameraId = null;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works when no loop runs, as in onDestroy: the torch goes off and any pending step is dropped
     * so the loop ends.
     */
    public void stopFlashing(){
        turnTorchOff();
        if (flashHandler != null) {
            flashHandler.removeCallbacksAndMessages(null);
        }
        flashHandler = null;
    }

    /**
     * Runs the first step at once, then each step posts the next 1000 ms later.
     */
    public void startFlashing(){
        patternIndex = 0;
        flashHandler = new Handler();

        flashRunnable = new Runnable() {
            @Override
            public void run() {
                if (flashPattern[patternIndex]){
                    turnTorchOn();
                } else {
                    turnTorchOff();
                }

                // Wraps from the last entry back to the first, so step 20 is followed by step 0.
                if (patternIndex == flashPattern.length - 1) {
                    patternIndex = 0;
                } else {
                    patternIndex++;
                }
                // The loop goes on until stopFlashing removes the pending runnable.
                flashHandler.postDelayed(flashRunnable, 1000);
            }
        };

        flashRunnable.run();
    }
}
