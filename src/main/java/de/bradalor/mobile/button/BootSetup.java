/*
 * Reads the stored detection flag and, only when it is true, starts SpectralinkButtonService.
 */
package de.bradalor.mobile.button;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.bradalor.mobile.multifunction.button.MultifunctionButtonModule;
import de.bradalor.mobile.multifunction.button.SpectralinkButtonService;
import de.bradalor.mobile.preferences.PreferencesHelper;

/**
 * Restores the button setup after a reboot.
 */
public class BootSetup {
    /**
     * Restarts button press detection when it was on, as MultifunctionButtonModule started it.
     */
    public static void setup(Context context) {
        // An unset flag reads as false, so nothing starts until MultifunctionButtonModule has
        // stored true.
        if (PreferencesHelper.getPreferences(context).getBoolean(MultifunctionButtonModule.SHARED_PREF_BUTTON_PRESS_DETECTION_KEY, false)) {
            Intent intent = new Intent(context, SpectralinkButtonService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a service started while the app is not in the foreground must be
                // started with startForegroundService and must then call startForeground within a
                // few seconds, or the system stops the app.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
