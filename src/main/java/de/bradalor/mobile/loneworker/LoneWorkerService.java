/*
 * Runs the lone-working session as a started service. Intent actions switch the earphone receiver
 * and the man-down, no-movement and fall detection on or off, schedule or cancel delayed trigger
 * events, and start the session countdown. The countdown updates a foreground notification with
 * the remaining time each second, raises time-elapsed alerts at fixed steps, and ends the session
 * with STOP. Detectors report through handleEvent, which forwards each event to LoneWorkerSessions
 * and starts LoneWorkerWarningService with the event name as action. A partial wake lock is held
 * from onCreate to onDestroy, and a device service callback turns any state change into a
 * server-side shut-down event.
 */
package de.bradalor.mobile.loneworker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.seccomalert.mobile.R;
import de.bradalor.mobile.apiclient.ApiClientFactory;
import de.bradalor.mobile.apiclient.dto.LoneWorkingEventDTO;
import de.bradalor.mobile.device.ServiceHolder;
import de.bradalor.mobile.loneworker.mandown.ManDownDetector;
import de.bradalor.mobile.notification.NotificationIds;
import de.bradalor.mobile.notification.NotificationUtil;
import de.bradalor.mobile.notification.ServiceNotification;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import vendor.device.aidl.IDeviceService;
import vendor.device.aidl.IDeviceServiceCallback;

public class LoneWorkerService extends Service implements LoneWorkerListener {
    private static final String logTag = LoneWorkerService.class.getSimpleName();

    /**
     * Session countdown; replaced on each lone_working start and cancelled on destroy.
     */
    private CountDownTimer countDownTimer = null;
    private ServiceNotification notificationHelper = null;
    private PowerManager.WakeLock wakeLock = null;
    private ManDownDetector manDownDetector;
    private EarphonePlugReceiver earphonePlugReceiver;
    private NoMovementDetector noMovementDetector;
    /**
     * Step between time-elapsed warnings, and the remaining-seconds value at which the next one
     * fires; set by startLoneWorking and lowered by one interval after each warning.
     */
    private long intervalSeconds = 0;
    private long nextWarningSeconds = -1;
    /**
     * Kept so the same callback can be unregistered later.
     */
    private IDeviceServiceCallback serviceCallback;

    /**
     * One handler per trigger type, so scheduling or cancelling one kind of trigger leaves the
     * others pending.
     */
    private Handler manDownHandler = null;
    private Handler noMovementHandler = null;
    private Handler fallHandler = null;

    /**
     * Monitoring is switched off before unregistering; with no device service nothing happens.
     */
    private void unregisterServiceCallback() {
        IDeviceService service = ServiceHolder.getService();
        if (service == null) {
            return;
        }

        service.setMonitoring(false);
        if (serviceCallback != null) {
            service.unregisterCallback(serviceCallback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        earphonePlugReceiver = new EarphonePlugReceiver();
        notificationHelper = new ServiceNotification(this);
        manDownHandler = new Handler();
        noMovementHandler = new Handler();
        fallHandler = new Handler();

        // Both detectors get this service as context and as listener, so their detections arrive
        // in handleEvent.
        manDownDetector = new ManDownDetector(this, this);
        noMovementDetector = new NoMovementDetector(this, this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // The wake lock has no timeout and stays held until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bradalor::LoneWorkerWakelock");
            wakeLock.acquire();
        }

        FallDetector.initiate(this);
    }


    @Override
    public void onDestroy() {
        // Undoes what onCreate and the start actions set up: countdown, receiver, wake lock,
        // detectors, pending triggers, the warning service with its alert notification, and device
        // monitoring.
        stopForeground(true);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        unregisterReceiverSafely(earphonePlugReceiver);

        if (wakeLock != null) {
            wakeLock.release();
        }

        manDownDetector.stop();
        noMovementDetector.stop();
        FallDetector.stop();
        cancelAllTriggers();
        stopService(new Intent(this, LoneWorkerWarningService.class));
        NotificationUtil.cancelNotification(this, NotificationIds.ALERT_ID);
        notificationHelper.update();
        unregisterServiceCallback();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // ignores; unknown actions fall through to default.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch(action) {
                case "earphone_plug_out_detection_action":
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                    registerReceiver(earphonePlugReceiver, intentFilter);
                    break;
                case "earphone_plug_out_stop_action":
                    // Stopping when the receiver is not registered is tolerated by
                    // unregisterReceiverSafely.
                    unregisterReceiverSafely(earphonePlugReceiver);
                    break;
                case "lone_working":
                    startLoneWorking(intent);
                    break;
                case "man_down_detection":
                    startManDownDetection(intent);
                    break;
                case "man_down_stop":
                    manDownDetector.stop();
                    break;
                case "no_movement_detection_action":
                    startNoMovementDetection(intent);
                    break;
                case "no_movement_stop_action":
                    noMovementDetector.stop();
                    break;
                case "fall_detection_action":
                    FallDetector.start();
                    break;
                case "fall_detection_stop_action":
                    FallDetector.stop();
                    break;
                case "schedule_trigger":
                    scheduleTrigger(intent);
                    break;
                case "cancel_trigger":
                    // An unknown trigger name matches no handler and cancels nothing.
                    cancelTrigger(intent.getStringExtra("trigger_event"));
                    break;
                case "cancel_every_trigger":
                    cancelAllTriggers();
                    break;
                case "fall_detected_event":
                    handleEvent(LoneWorkerEvent.FALL_DETECTED);
                    break;
                default:
                    break;
            }
        }

        return START_STICKY;
    }

    private void startNoMovementDetection(Intent intent) {
        try {
            // A missing extra passes -1 to the detector; a missing sensor is reported by local
            // broadcast instead.
            noMovementDetector.start(intent.getIntExtra("no_movement_detection_time_seconds", -1));
        } catch(MissingSensorException e) {
            broadcastMissingSensor(SensorType.NO_MOVEMENT);
        }
    }

    /**
     * Keeps at most one pending event per trigger type by dropping an earlier one first. Example:
     * MAN_DOWN with 30 seconds sends TRIGGER_MAN_DOWN to LoneWorkerSessions 30000 ms later unless
     * cancelled. CABLE_PULL and unknown names map to no handler and no event, so nothing is
     * posted.
     */
    private void scheduleTrigger(Intent intent) {
        int seconds = intent.getIntExtra("trigger_schedule_seconds", 0);
        String triggerType = intent.getStringExtra("trigger_event");

        Handler handler = getHandlerForTrigger(triggerType);
        final LoneWorkerEvent event = parseTriggerType(triggerType);

        if (handler != null && event != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoneWorkerSessions.sendEvent(getApplicationContext(), event);
                }
            }, seconds * 1000);
        }
    }

    private void startLoneWorking(Intent intent) {
        // Finds the remaining-seconds value of the first warning: warnings are intervalSeconds
        // apart, capped by how many intervals fit into the countdown. Example: 3600 s, interval 30
        // and 1 warning give 120 steps and a first warning at 30 s. With 60 s, interval 30 and 3
        // warnings only 2 steps fit, so 60 is chosen and then lowered to 30 below.
        // interval_seconds must be non-zero for the division.
        long countDownFrom = intent.getIntExtra("count_down_from", 3600);
        intervalSeconds = intent.getIntExtra("interval_seconds", 30);
        long countDownCount = countDownFrom / intervalSeconds;
        long remainingWarnings = intent.getIntExtra("number_of_warnings", 1);
        nextWarningSeconds = countDownCount < remainingWarnings ? countDownCount * intervalSeconds : intervalSeconds * remainingWarnings;
        if (countDownFrom == nextWarningSeconds) {
            // Skip a warning that would coincide with the start of the countdown.
            nextWarningSeconds = nextWarningSeconds - intervalSeconds;
        }

        // A new start replaces the countdown of an earlier one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Ticks once a second for the whole countdown.
        countDownTimer = new CountDownTimer(countDownFrom * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                // A warning fires only when the whole-second value equals nextWarningSeconds, and
                // never at zero; with interval 30 and 3 warnings the targets run 90, 60, 30.
                if (seconds == nextWarningSeconds && seconds > 0) {
                    NotificationUtil.notifyAlert(LoneWorkerService.this, LoneWorkerNotifications.buildTimeElapsedNotification(getApplicationContext()));
                    nextWarningSeconds = nextWarningSeconds - intervalSeconds;
                }

                // Hours, minutes and seconds; 3725 seconds shows as 1, 2 and 5.
                notificationHelper.addService(getString(R.string.lone_working_remaining, seconds / 3600, seconds % 3600 / 60, seconds % 60));
                // Each tick refreshes the same foreground notification with the new text.
                startForeground(4, notificationHelper.build());
            }

            @Override
            public void onFinish() {
                // Running out ends the session with STOP, and stopping the service runs onDestroy.
                LoneWorkerSessions.sendEvent(getApplicationContext(), LoneWorkerEvent.STOP);
                LoneWorkerService.this.stopSelf();
            }
        }.start();

        // Device monitoring starts only with a lone-working session.
        registerServiceCallback();
    }

    @Override
    public void handleEvent(LoneWorkerEvent event) {
        Log.e(logTag, event.name());

        // The event goes to LoneWorkerSessions first, then to the warning service.
        LoneWorkerSessions.sendEvent(this, event);

        Intent startIntent = new Intent(this, LoneWorkerWarningService.class);
        // The warning service turns this action back into the event with valueOf, so it must be an
        // exact constant name.
        startIntent.setAction(event.name());
        // From Android O a service started in the background has to be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
    }

    /**
     * Maps a trigger name to the event its delayed run sends; CABLE_PULL and names that are not
     * constants give null.
     */
    private LoneWorkerEvent parseTriggerType(String triggerType) {
        try {
            TriggerType type = TriggerType.valueOf(triggerType);

            switch (type) {
                case MAN_DOWN:
                    return LoneWorkerEvent.TRIGGER_MAN_DOWN;
                case NO_MOVEMENT:
                    return LoneWorkerEvent.TRIGGER_NO_MOVEMENT;
                case FALL:
                    return LoneWorkerEvent.TRIGGER_FALL;
            }

            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Clears pending runnables on every per-type handler; CABLE_PULL has no handler and is a
     * no-op.
     */
    private void cancelAllTriggers() {
        for (TriggerType type : TriggerType.values()) {
            cancelTrigger(type.name());
        }
    }

    /**
     * Any state change sends the shutdown alarm; the state value itself is not looked at. The
     * callback is registered before monitoring is switched on, and replaces that of an earlier
     * start.
     */
    private void registerServiceCallback() {
        unregisterServiceCallback();
        serviceCallback = new IDeviceServiceCallback.Stub() {

            @Override
            public void onStateChanged(int state) throws RemoteException {
                sendShutDownAlarm();
            }

            @Override
            public void onDislocationChanged(int dislocationIndex, int dislocationAngle, int dislocationOrientation) throws RemoteException {}
        };

        // Without a device service the callback is created but never registered, and monitoring
        // stays off.
        IDeviceService service = ServiceHolder.getService();

        if (service == null) {
            return;
        }

        service.registerCallback(serviceCallback);
        service.setMonitoring(true);
    }

    /**
     * CABLE_PULL and unknown names give null, which callers treat as nothing to schedule or
     * cancel.
     */
    private Handler getHandlerForTrigger(String triggerType) {
        try {
            TriggerType type = TriggerType.valueOf(triggerType);

            switch (type) {
                case MAN_DOWN:
                    return manDownHandler;
                case NO_MOVEMENT:
                    return noMovementHandler;
                case FALL:
                    return fallHandler;
            }

            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void startManDownDetection(Intent intent) {
        // With the mode flag set the detector starts with the given angle and time, missing extras
        // passing -1; without it, restart is used.
        boolean isMandownEnabled = intent.getBooleanExtra("man_down_detection_mode", false);

        try {
            if (isMandownEnabled) {
                manDownDetector.start(intent.getIntExtra("man_down_degrees", -1), intent.getIntExtra("detection_time_seconds", -1));
            } else {
                manDownDetector.restart();
            }
        } catch (MissingSensorException e) {
            broadcastMissingSensor(SensorType.MAN_DOWN);
        }
    }

    /**
     * Sends SHUT_DOWN for the current session and does nothing when no session uuid is stored.
     * Retrofit calls onResponse for any HTTP reply, error status included, so any reply ends the
     * session with STOP and stops the service. Only a network or conversion failure leaves it
     * running.
     */
    private void sendShutDownAlarm() {
        String sessionUuid = LoneWorkerSessions.getCurrentSessionUuid(this);
        if (sessionUuid == null) {
            return;
        }

        LoneWorkingEventDTO dto = new LoneWorkingEventDTO();
        dto.setUuid(sessionUuid);
        dto.setLoneWorkerEvent("SHUT_DOWN");

        ApiClientFactory.getLoneWorkingApi(this).sendEvent(dto).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.i(logTag, "Shut down alarm triggered successfully");

                LoneWorkerSessions.sendEvent(getApplicationContext(), LoneWorkerEvent.STOP);
                LoneWorkerService.this.stopSelf();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(logTag, "Could not trigger shut down alarm");
            }
        });
    }

    private void cancelTrigger(String triggerType) {
        Handler handler = getHandlerForTrigger(triggerType);
        if (handler != null) {
            // Drops every pending runnable of that trigger's handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is logged and ignored, so stop actions and onDestroy can both call this.
     */
    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.i(logTag, "Receiver already unregistered");
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app see it.
     */
    private void broadcastMissingSensor(SensorType sensorType) {
        Intent intent = new Intent("missing_sensors_action");
        intent.putExtra("missing_sensor_type", sensorType.name());

        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(intent);
    }
}
