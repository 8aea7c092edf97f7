/*
 * A short-lived foreground service that forwards one button press to the headless JavaScript task.
 * onStartCommand accepts only the multifunction_button_pressed_action action and enters the
 * foreground with a notification. On a new thread it then starts
 * MultifunctionButtonEventTaskService with the button name, waits three seconds, updates the
 * notification and stops itself. notificationHelper is created the first time a notification is
 * built and is reused when dismissing.
 */
package de.bradalor.mobile.multifunction.button;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;

import de.seccomalert.mobile.R;
import de.bradalor.mobile.notification.ServiceNotification;

public class MultifunctionButtonService extends Service {

    private static final String LOG_TAG = MultifunctionButtonService.class.getSimpleName();

    private ServiceNotification notificationHelper;

    private void handleIntent(Intent intent) {
        // An intent without the button extra skips both the task start and the wait, so the
        // service stops almost at once.
        if (intent.getStringExtra("button") != null) {
            this.startEventTask(intent.getStringExtra("button"));
            this.pauseBriefly();
        }
    }

    private void pauseBriefly() {
        try {
            // Only the worker thread sleeps. If interrupted, it logs and carries on to dismissal
            // and stopSelf.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            Log.i(LOG_TAG, "Timeout interrupted");
        }
    }

    private void dismissNotification() {
        notificationHelper.update();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Any other action returns before startForeground and before the worker thread is created.
        if (!"multifunction_button_pressed_action".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        // Uses notification id 4, the same id that SpectralinkButtonService uses.
        startForeground(4, buildNotification());
        // The pause runs on a worker thread, so the main thread is free to start the task service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
                dismissNotification();
                // Runs only after the wait, so the service outlives the task launch by about three
                // seconds.
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startEventTask(String button) {
        Intent eventTaskService = new Intent(this, MultifunctionButtonEventTaskService.class);
        Bundle extras = new Bundle();
        extras.putString("button", button);
        eventTaskService.putExtras(extras);
        this.startService(eventTaskService);
        // Takes the headless-task wake lock straight away so the device stays awake while the task
        // service starts.
        HeadlessJsTaskService.acquireWakeLockNow(this);
    }

    private Notification buildNotification() {
        if (notificationHelper == null) {
            notificationHelper = new ServiceNotification(this);
        }
        // Registers the triggering label with the helper before building, so the foreground
        // notification shows it.
        notificationHelper.addService(getString(R.string.triggering));
        return notificationHelper.build();
    }
}
