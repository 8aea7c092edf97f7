/*
 * When this broadcast arrives, a PAUSE lone-worker event goes to the JavaScript side through
 * LoneWorkerEventTaskService. Then LoneWorkerWarningService is stopped so its warning notification
 * goes away.
 */
package de.bradalor.mobile.loneworker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;

public class CancelAlert extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Trigger PAUSE
        Intent eventIntent = new Intent(context, LoneWorkerEventTaskService.class);
        Bundle extras = new Bundle();
        extras.putString("lone_worker_event", LoneWorkerEvent.PAUSE.name());
        eventIntent.putExtras(extras);
        context.startService(eventIntent);
        // Takes the headless-task wake lock right away so the device stays awake until the PAUSE
        // task can start.
        HeadlessJsTaskService.acquireWakeLockNow(context);

        // Remove warning notification
        Intent cancelWarningIntent = new Intent(context, LoneWorkerWarningService.class);
        context.stopService(cancelWarningIntent);
    }

}
