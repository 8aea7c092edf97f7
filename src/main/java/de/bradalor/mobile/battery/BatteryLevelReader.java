/*
 * Converts the level and scale of a battery broadcast into a whole percentage.
 */
package de.bradalor.mobile.battery;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryLevelReader {
    /**
     * The charge in percent from an ACTION_BATTERY_CHANGED broadcast, e.g. level 30 of scale 200
     * gives 15.
     */
    public static int getBatteryLevel(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // level * 100 is an int product that is then divided as a float, so level 2 of scale 3
        // gives 66.67, which rounds to 67.
        return Math.round(level * 100 / (float) scale);
    }
}
