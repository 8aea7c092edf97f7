/*
 * Gives JavaScript two calls that turn button-press detection on and off. Starting stores a true
 * flag under button_press_detection in the shared preferences and then launches
 * SpectralinkButtonService. Stopping undoes both steps in reverse order: it stops the service
 * first and then removes the flag.
 */
package de.bradalor.mobile.multifunction.button;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.bradalor.mobile.preferences.PreferencesHelper;

public class MultifunctionButtonModule extends ReactContextBaseJavaModule {

    /**
     * The key under which the detection flag is stored.
     */
    public static String SHARED_PREF_BUTTON_PRESS_DETECTION_KEY = "button_press_detection";

    public MultifunctionButtonModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under the name MultifunctionButton.
        return "MultifunctionButton";
    }

    @ReactMethod
    public void startPressDetection() {
        SharedPreferences.Editor editor = PreferencesHelper.getEditor(getReactApplicationContext());
        editor.putBoolean(SHARED_PREF_BUTTON_PRESS_DETECTION_KEY, true);
        // commit writes synchronously, so the flag is stored before the service is started.
        editor.commit();

        Intent intent = new Intent(getReactApplicationContext(), SpectralinkButtonService.class);
        // From Android O, startForegroundService requires the service to call startForeground soon
        // after, which SpectralinkButtonService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getReactApplicationContext().startForegroundService(intent);
        } else {
            getReactApplicationContext().startService(intent);
        }
    }

    @ReactMethod
    public void stopPressDetection() {
        Intent intent = new Intent(getReactApplicationContext(), SpectralinkButtonService.class);
        getReactApplicationContext().stopService(intent);

        SharedPreferences.Editor editor = PreferencesHelper.getEditor(getReactApplicationContext());
        editor.remove(SHARED_PREF_BUTTON_PRESS_DETECTION_KEY);
        // Removing the key rather than writing false leaves no flag behind once detection stops.
        editor.commit();
    }
}
