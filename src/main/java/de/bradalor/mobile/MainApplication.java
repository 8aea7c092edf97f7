/*
 * Runs once per app process: creates the default notification channel, then binds the device
 * service so ServiceHolder can be filled.
 */
package de.bradalor.mobile;

import android.app.Application;

import de.bradalor.mobile.device.ServiceHolder;
import de.bradalor.mobile.notification.NotificationChannelBuilder;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannelBuilder.createDefaultChannel(this);
        ServiceHolder.bind(this);
    }
}
