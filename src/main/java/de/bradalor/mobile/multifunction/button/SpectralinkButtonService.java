/*
 * A foreground service that keeps a MultifunctionButtonReceiver registered while press detection
 * is on. onCreate creates the receiver and enters the foreground with a ServiceNotification. Each
 * onStartCommand registers that receiver for the two APOLLO actions, and onDestroy unregisters it
 * and updates the notification. The action constants are public so that
 * MultifunctionButtonReceiver can match incoming intents against them.
 */
package de.bradalor.mobile.multifunction.button;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.bradalor.mobile.notification.ServiceNotification;

public class SpectralinkButtonService extends Service {

    public static final String ECOM_BUTTON_PTT_ACTION = "com.ecom.intent.action.PTT_BUTTON_DOWN";
    public static final String ECOM_BUTTON_SOS_ACTION = "com.ecom.intent.action.SOS_BUTTON_DOWN";
    public static final String ECOM_BUTTON_MULTI_ACTION = "com.ecom.intent.action.MULTI_BUTTON_DOWN";
    public static final String ASCOM_BUTTON_PRESS_ACTION = "de.bradalor.mobile.ASCOM_BUTTON_PRESS";
    public static final String APOLLO_BUTTON_PTT_ACTION = "com.apollo.intent.action.PTT_BUTTON";
    public static final String APOLLO_BUTTON_SOS_ACTION = "com.apollo.intent.action.PANIC_BUTTON";

    private BroadcastReceiver receiver;
    private ServiceNotification notificationHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance; onStartCommand and onDestroy both work on this same
        // object.
        receiver = new MultifunctionButtonReceiver();

        notificationHelper = new ServiceNotification(this);
        notificationHelper.refresh();
        // Entering the foreground here meets the startForegroundService call that
        // MultifunctionButtonModule makes on Android O and later.
        startForeground(4, notificationHelper.build());
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // Calls the same update that MultifunctionButtonService uses when it dismisses its
        // notification.
        notificationHelper.update();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the two APOLLO actions are added here; onDestroy removes this dynamic registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(APOLLO_BUTTON_PTT_ACTION);
        filter.addAction(APOLLO_BUTTON_SOS_ACTION);
        registerReceiver(receiver, filter);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
