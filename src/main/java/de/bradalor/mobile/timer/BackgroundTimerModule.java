/*
 * Exposes a method to React Native JavaScript, under the name BackgroundTimer, that invokes a
 * callback once after a delay given in milliseconds.
 */
package de.bradalor.mobile.timer;

import android.os.Handler;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BackgroundTimerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "BackgroundTimerModule";

    public BackgroundTimerModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @ReactMethod
    public void scheduleTask(int delay, final Callback callback) {
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread,
        // and the thread must have a Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.invoke();
            }
        }, delay);
    }

    @Override
    public String getName() {
        return "BackgroundTimer";
    }
}
