/*
 * Listens for headset plug broadcasts. When a headset is pulled out, it starts
 * LoneWorkerEventTaskService with the EARPHONE_PLUG_OUT_DETECTED event name and takes a wake lock
 * for the headless task.
 */
package de.bradalor.mobile.loneworker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;

public class EarphonePlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Registering for this sticky broadcast replays the last plug state at once, so that
        // replay is skipped.
        if (isInitialStickyBroadcast()) {
            return;
        }

        // A state of 0 means unplugged.
        int state = intent.getIntExtra("state", 0);
        if (state == 0) {
            Intent action = new Intent(context, LoneWorkerEventTaskService.class);
            Bundle actionProps = new Bundle();

            actionProps.putString("lone_worker_event", LoneWorkerEvent.EARPHONE_PLUG_OUT_DETECTED.name());
            action.putExtras(actionProps);
            context.startService(action);

            HeadlessJsTaskService.acquireWakeLockNow(context);
        }
    }
}
