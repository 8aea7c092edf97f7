/*
 * Gives the React Native side a module named "LoneWorker" whose methods mostly turn calls into
 * Intents for LoneWorkerService, RescueTeamService and LoneWorkerWarningService, each marked by an
 * action string and extras. Restart alarms go through AlarmManager, and the pause flag and launch
 * event go through shared preferences. Between startLoneWorking and stopLoneWorking, a local
 * broadcast receiver relays missing-sensor reports to JavaScript as events. stopLoneWorking undoes
 * the work of the start methods: it cancels alarms, detections and triggers, then stops the
 * service. The check methods do not use the service: they run a detector directly and settle a
 * Promise.
 */
package de.bradalor.mobile.loneworker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.bradalor.mobile.preferences.PreferencesHelper;
import de.bradalor.mobile.battery.BatteryLevelReader;
import de.bradalor.mobile.loneworker.mandown.ManDownDetector;

public final class LoneWorkerModule extends ReactContextBaseJavaModule {

    /**
     * One module is shared, and getInstance keeps the context from its first call, ignoring
     * contexts passed later.
     */
    private static LoneWorkerModule instance = null;

    /**
     * Event names that JavaScript listens for through the device event emitter.
     */
    public static final String MISSING_SENSOR_EVENT = "missing_sensor";
    public static final String TIME_ELAPSED_WARNING_EVENT = "time_elapsed";
    public static final String RESCUE_TEAM_WARNING_EVENT = "rescue_team";

    /**
     * Preference key for the pause flag, which startLoneWorking writes before it starts the
     * service.
     */
    public static final String PAUSE_ENABLED_KEY = "pause_enabled";

    private static final String TAG = "LoneWorkerModule";

    /**
     * Relays missing-sensor broadcasts to JavaScript; it is non-null only between startLoneWorking
     * and stopLoneWorking, which keeps it from being registered twice.
     */
    private BroadcastReceiver missingSensorBroadcastReceiver = null;

    private LoneWorkerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static LoneWorkerModule getInstance(ReactApplicationContext reactContext) {
        if (instance == null) {
            instance = new LoneWorkerModule(reactContext);
        }
        return instance;
    }

    /**
     * Emits MISSING_SENSOR_EVENT with the payload {missingSensor: type}; type is null when the
     * broadcast had no missing_sensor_type extra.
     */
    private void emitMissingSensorEvent(String missingSensorType) {
        WritableMap map = Arguments.createMap();
        map.putString("missingSensor", missingSensorType);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(MISSING_SENSOR_EVENT, map);
    }

    private void emitRescueTeamEvent() {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(RESCUE_TEAM_WARNING_EVENT, null);
    }

    /**
     * Maps a TriggerType name to the same LoneWorkerService action its start method uses, so a
     * firing alarm restarts that detection. An unknown name makes valueOf throw, and the Intent is
     * returned with no action; MAN_DOWN restarts in man-down mode.
     */
    private Intent getRestartIntentForType(String detectionType) {
        Intent result = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        try {
            TriggerType triggerType = TriggerType.valueOf(detectionType);
            switch (triggerType) {
                case NO_MOVEMENT:
                    result.setAction("no_movement_detection_action");
                    break;
                case CABLE_PULL:
                    result.setAction("earphone_plug_out_detection_action");
                    break;
                case FALL:
                    result.setAction("fall_detection_action");
                    break;
                case MAN_DOWN:
                    result.setAction("man_down_detection");
                    result.putExtra("man_down_detection_mode", true);
            }
        } catch (IllegalArgumentException e) {
            // leave action empty
        }
        return result;
    }

    @ReactMethod
    public void cancelEveryScheduledTriggering() {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("cancel_every_trigger");
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void cancelRestartDetection(String detectionType) {
        Intent intent = getRestartIntentForType(detectionType);
        // Request code 0 and the same flags as scheduling. Each type has its own action, so each
        // type gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(this.getReactApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)this.getReactApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // Alarm matching uses Intent filter equality (action and component, extras ignored),
            // so this removes the alarm that scheduleRestartDetection set for the same type.
            alarmManager.cancel(pendingIntent);
        }
    }

    @ReactMethod
    public void cancelTriggering(String eventName) {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("cancel_trigger");
        intent.putExtra("trigger_event", eventName);
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void checkBatteryLevel(int lowBatteryThreshold, boolean generateOnLow, Callback callback) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last Intent and leaves no registration behind.
        Intent batteryStatus = this.getReactApplicationContext().registerReceiver(null, ifilter);
        if(batteryStatus != null) {
            int batteryPct = BatteryLevelReader.getBatteryLevel(batteryStatus);
            callback.invoke(batteryPct);
            // The warning comes 10 points early: with lowBatteryThreshold 15, a level of 25 or
            // below raises LOW_BATTERY_LEVEL, after the callback has received the level.
            if(generateOnLow && batteryPct <= (lowBatteryThreshold + 10)) {
                this.generateEvent(LoneWorkerEvent.LOW_BATTERY_LEVEL.name());
            }
        } else {
            // -1 tells JavaScript that no battery status was available.
            callback.invoke(-1);
        }
    }

    @ReactMethod
    public void checkEarphonePluggedIn(Callback callback) {
        AudioManager audioManager = (AudioManager)getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices
                = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        // Reports true at the first wired or USB audio device it finds; any other output,
        // Bluetooth included, counts as not plugged in.
        for(AudioDeviceInfo device : devices) {
            if(device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                callback.invoke(true);
                return;
            }
        }
        callback.invoke(false);
    }

    @ReactMethod
    public void checkManDownDetection(final Integer manDownDegrees, final Integer detectionTimeSeconds, final Integer timeoutSeconds,  Promise promise) {
        ManDownDetector detector = new ManDownDetector(this.getReactApplicationContext(), new LoneWorkerListener() {
            @Override
            public void handleEvent(LoneWorkerEvent event) {
                if(event == LoneWorkerEvent.MAN_DOWN_DETECTED) {
                    promise.resolve(null);
                }
            }
        });
        try {
            detector.start(manDownDegrees, detectionTimeSeconds);
            // new Handler() binds to the calling thread's Looper, so the timeout runs on that
            // thread, and that thread must have a Looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    detector.stop();
                    promise.reject(new EventNotDetectedException("Man dow event not detected"));
                }
            }, timeoutSeconds * 1000);
        } catch(MissingSensorException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void checkNoMovementDetection(Integer detectionSeconds, final Integer timeoutSeconds, Promise promise) {
        NoMovementDetector noMovementDetector = new NoMovementDetector(this.getReactApplicationContext(), new LoneWorkerListener() {
            @Override
            public void handleEvent(LoneWorkerEvent event) {
                if(event == LoneWorkerEvent.NO_MOVEMENT_DETECTED) {
                    promise.resolve(null);
                }
            }
        });
        try {
            noMovementDetector.start(detectionSeconds);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    noMovementDetector.stop();
                    promise.reject(new EventNotDetectedException("No movement event not detected"));
                }
            }, timeoutSeconds * 1000);
        } catch (MissingSensorException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void generateEvent(String eventName) {
        // An unknown name makes valueOf throw IllegalArgumentException before anything is sent.
        LoneWorkerEvent eventType = LoneWorkerEvent.valueOf(eventName);
        LoneWorkerSessions.sendEvent(this.getReactApplicationContext(), eventType);
        // Every event goes to LoneWorkerSessions, but only LOW_BATTERY_LEVEL and PING_FAILED also
        // start LoneWorkerWarningService, with the event name as its action.
        if(LoneWorkerEvent.LOW_BATTERY_LEVEL.equals(eventType) || LoneWorkerEvent.PING_FAILED.equals(eventType)) {
            Intent intent = new Intent(getReactApplicationContext(), LoneWorkerWarningService.class);
            intent.setAction(eventName);
            // From Android 8 on, a background start has to use startForegroundService, which
            // requires the service to call startForeground soon after it starts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(intent);
            } else {
                getReactApplicationContext().startService(intent);
            }
        }
    }

    @Override
    public String getName() {
        // Name that JavaScript uses to reach these methods.
        return "LoneWorker";
    }

    @ReactMethod
    public void playToneForRescueTeam() {
        Intent intent = new Intent(this.getReactApplicationContext(), RescueTeamService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.getReactApplicationContext().startForegroundService(intent);
        } else {
            this.getReactApplicationContext().startService(intent);
        }
        this.emitRescueTeamEvent();
    }

    @ReactMethod
    public void removeRescueTeamWarning() {
        // Counterpart of playToneForRescueTeam; it stops RescueTeamService.
        Intent intent = new Intent(this.getReactApplicationContext(), RescueTeamService.class);
        this.getReactApplicationContext().stopService(intent);
    }

    @ReactMethod
    public void removeWarningNotification() {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerWarningService.class);
        getReactApplicationContext().stopService(intent);
    }

    @ReactMethod
    public void scheduleRestartDetection(String detectionType, int delayMinutes) {
        Intent intent = getRestartIntentForType(detectionType);
        // An equal PendingIntent already exists for a type that was scheduled before, so
        // scheduling again replaces the earlier alarm. Android 12 and later require a mutability
        // flag.
        PendingIntent pendingIntent = PendingIntent.getService(this.getReactApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)this.getReactApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMinutes * 60000, pendingIntent);
        }
    }

    @ReactMethod
    public void scheduleTriggering(String eventName, int scheduleSeconds) {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("schedule_trigger");
        intent.putExtra("trigger_schedule_seconds", scheduleSeconds);
        intent.putExtra("trigger_event", eventName);
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void startEarphonePlugOutDetection() {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("earphone_plug_out_detection_action");
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void startFallDetection() {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("fall_detection_action");
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void startFlashLight() {
        // RescueTeamService turns the flash on and off through start_flash_action and
        // stop_flash_action.
        Intent intent = new Intent(this.getReactApplicationContext(), RescueTeamService.class);
        intent.setAction("start_flash_action");
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void startLoneWorking(int countDownFrom, boolean pauseEnabled, int numberOfWarnings, int intervalSeconds) {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("lone_working");
        intent.putExtra("count_down_from", countDownFrom);
        intent.putExtra("number_of_warnings", numberOfWarnings);
        intent.putExtra("interval_seconds", intervalSeconds);
        SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.getReactApplicationContext());
        editor.putBoolean(PAUSE_ENABLED_KEY, pauseEnabled);
        editor.commit();

        // This null check keeps repeated starts from registering a second receiver.
        if(missingSensorBroadcastReceiver == null) {
            missingSensorBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String missingSensorType = intent.getStringExtra("missing_sensor_type");
                    LoneWorkerModule.this.emitMissingSensorEvent(missingSensorType);
                }
            };

            // Listens on the app-local LocalBroadcastManager for missing_sensors_action and reads
            // missing_sensor_type.
            LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(
                    missingSensorBroadcastReceiver, new IntentFilter("missing_sensors_action"));
        }
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getReactApplicationContext().startForegroundService(intent);
        } else {
            getReactApplicationContext().startService(intent);
        }
    }

    @ReactMethod
    public void startManDownDetection(Integer manDownDegrees, Integer detectionTimeSeconds) {
        // man_down_detection_mode true selects man-down detection; startManUpDetection sends the
        // same action with false and no thresholds.
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("man_down_detection");
        intent.putExtra("man_down_detection_mode", true);
        intent.putExtra("man_down_degrees", manDownDegrees);
        intent.putExtra("detection_time_seconds", detectionTimeSeconds);
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void startManUpDetection() {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("man_down_detection");
        intent.putExtra("man_down_detection_mode", false);
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void startNoMovementDetection(Integer detectionSeconds) {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        intent.setAction("no_movement_detection_action");
        intent.putExtra("no_movement_detection_time_seconds", detectionSeconds);
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void stopDetection(String detectionType) {
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        try {
            TriggerType triggerType = TriggerType.valueOf(detectionType);
            switch (triggerType) {
                case NO_MOVEMENT:
                    intent.setAction("no_movement_stop_action");
                    break;
                case CABLE_PULL:
                    intent.setAction("earphone_plug_out_stop_action");
                    break;
                case FALL:
                    intent.setAction("fall_detection_stop_action");
                    break;
                case MAN_DOWN:
                    intent.setAction("man_down_stop");
                    break;
            }
            this.getReactApplicationContext().startService(intent);
        } catch (IllegalArgumentException e) {
            this.getReactApplicationContext().startService(intent);
        }
    }

    @ReactMethod
    public void stopFlashLight() {
        Intent intent = new Intent(this.getReactApplicationContext(), RescueTeamService.class);
        intent.setAction("stop_flash_action");
        this.getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void stopLoneWorking() {
        // For each type, the pending restart alarm is cancelled before detection is stopped, so no
        // alarm can restart it afterwards; then scheduled triggers are cleared and the service is
        // stopped.
        for(TriggerType type : TriggerType.values()) {
            this.cancelRestartDetection(type.name());
            this.stopDetection(type.name());
        }
        this.cancelEveryScheduledTriggering();
        Intent intent = new Intent(this.getReactApplicationContext(), LoneWorkerService.class);
        getReactApplicationContext().stopService(intent);
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(missingSensorBroadcastReceiver);
        // Reset so the next startLoneWorking registers a new receiver.
        missingSensorBroadcastReceiver = null;
    }

    @ReactMethod
    public void wasAppLaunchedBy(String event, Promise promise) {
        SharedPreferences sharedPreferences = PreferencesHelper.getPreferences(getReactApplicationContext());
        String launchedByEvent = sharedPreferences.getString("launch_event", null);
        if(launchedByEvent == null) {
            promise.resolve(false);
        } else if(launchedByEvent.equals(event)) {
            SharedPreferences.Editor editor = PreferencesHelper.getEditor(getReactApplicationContext());
            editor.remove("launch_event");
            editor.commit();
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }
}
