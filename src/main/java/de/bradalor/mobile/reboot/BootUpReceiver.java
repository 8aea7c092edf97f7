/*
 * Handles any broadcast delivered to it the same way, without checking the action: it resumes
 * location tracking and then runs the button setup with the receiver's context.
 */
package de.bradalor.mobile.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.bradalor.mobile.button.BootSetup;
import de.bradalor.mobile.location.LocationEventDispatcher;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Resuming location services
        LocationEventDispatcher.resumeTrackingServices(context);
        // Create button setup
        BootSetup.setup(context);
    }
}
