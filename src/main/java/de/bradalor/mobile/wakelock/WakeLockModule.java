/*
 * Exposes a module named WakeLock to React Native JavaScript. Its wakeUp method turns the screen
 * on when the device is not interactive.
 */
package de.bradalor.mobile.wakelock;

import android.content.Context;
import android.os.PowerManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WakeLockModule extends ReactContextBaseJavaModule {

    private static final String TAG = WakeLockModule.class.getSimpleName();

    public WakeLockModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @ReactMethod
    public void wakeUp() {
        final PowerManager powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Nothing happens when the device is already interactive or PowerManager is unavailable.
        if (powerManager != null && !powerManager.isInteractive()) {
            // The timed acquire releases the lock by itself after 5 * 1000 ms, which is five
            // seconds. ON_AFTER_RELEASE keeps the screen on briefly after that.
            powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ExampleApp::PushNotificationWakeLock").acquire(5 * 1000L);
        }
    }

    @Override
    public String getName() {
        return "WakeLock";
    }
}
