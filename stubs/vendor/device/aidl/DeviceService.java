// Stand-in for the vendor device service, which is part of the device and cannot be had here.
// It keeps the registered callbacks and the monitoring flag; reportStateChange is the call an
// example or a test makes in the device's place.
package vendor.device.aidl;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceService extends IDeviceService.Stub {
    private final List<IDeviceServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean monitoring;

    @Override
    public void setMonitoring(boolean enabled) {
        monitoring = enabled;
    }

    @Override
    public void registerCallback(IDeviceServiceCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IDeviceServiceCallback callback) {
        callbacks.remove(callback);
    }

    public void reportStateChange(int state) throws RemoteException {
        if (monitoring) {
            for (IDeviceServiceCallback callback : callbacks) {
                callback.onStateChanged(state);
            }
        }
    }
}
