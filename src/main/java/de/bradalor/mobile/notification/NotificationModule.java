/*
 * Exposes notification and ringer controls to JavaScript as a React Native module. Each bridge
 * method forwards to NotificationUtil or NotificationCleaner with the application context. Only
 * the policy-access query returns a result, through a promise. The two settings methods persist
 * flags that NotificationUtil.notifyAlert reads whenever an alert is posted.
 */
package de.bradalor.mobile.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Controls notifications of the notification manager and monitors
 */

public class NotificationModule extends ReactContextBaseJavaModule {
    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Notification";
    }

    @ReactMethod
    public void isNotificationPolicyAccessGranted(Promise promise) {
        WritableMap map = Arguments.createMap();
        NotificationManager notificationManager = (NotificationManager)getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Resolves a map with the key "granted". Below API 23 there is no notification policy
        // access to grant, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            map.putBoolean("granted", notificationManager.isNotificationPolicyAccessGranted());
        } else {
            map.putBoolean("granted", true);
        }
        promise.resolve(map);
    }

    @ReactMethod
    public void overrideDND(final Integer timeInSeconds) {
        // A null duration lifts Do Not Disturb with no later restore.
        NotificationUtil.overrideDnd(getReactApplicationContext(), timeInSeconds);
    }

    @ReactMethod
    public void setOverrideDndSetting(Boolean enabled) {
        // Null removes the stored flag, which then reads back as false.
        NotificationUtil.setDndOverridden(getReactApplicationContext(), enabled);
    }

    @ReactMethod
    public void setRingOnMuteSetting(Boolean enabled) {
        NotificationUtil.setRingOnMute(getReactApplicationContext(), enabled);
    }

    /**
     * Remove old active notifications if more then numberToKeep notifications exist
     * @param numberToKeep
     */
    @ReactMethod
    public void removeNotificationsIfMoreThan(Integer numberToKeep) {
        // A fresh cleaner is made per call; a null numberToKeep makes it do nothing.
        new NotificationCleaner(getReactApplicationContext()).removeOldNotifications(numberToKeep);
    }

    /**
     * Turn on ringer mode for time period in seconds
     * @param timeInSeconds
     */
    @ReactMethod
    public void unMuteForSeconds(Integer timeInSeconds) {
        NotificationUtil.forceRingerOn(getReactApplicationContext(), timeInSeconds);
    }
}
