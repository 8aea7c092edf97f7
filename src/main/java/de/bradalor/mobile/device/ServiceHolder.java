/*
 * Binds to IDeviceService in the package vendor.device and keeps the proxy in a static field that
 * getService exposes. The two connection callbacks are the only code that writes the field.
 */
package de.bradalor.mobile.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import vendor.device.aidl.IDeviceService;

/**
 * Holds the device's service once it is bound; null before, and after it disconnects.
 */
public class ServiceHolder {
    private static final String DEVICE_PACKAGE = "vendor.device";

    private static IDeviceService service;

    public static IDeviceService getService() {
        return service;
    }

    public static Intent createBindIntent() {
        // The action is the interface's full class name. setPackage makes the intent explicit,
        // which bindService requires from Android 5 on, since it rejects implicit intents.
        Intent intent = new Intent(IDeviceService.class.getName());
        intent.setPackage(DEVICE_PACKAGE);
        return intent;
    }

    /**
     * A device without the service answers no bind, and the holder stays empty.
     */
    public static void bind(Context context) {
        context.bindService(createBindIntent(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IDeviceService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With BIND_AUTO_CREATE the system may reconnect later and call onServiceConnected
                // again, which fills the holder again.
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
