// Stand-in for the vendor device service, which is part of the device and cannot be had here.
// It has the AIDL shape; only a local binder is answered, as no remote device process exists.
package vendor.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDeviceService extends IInterface {
    void setMonitoring(boolean enabled);

    void registerCallback(IDeviceServiceCallback callback);

    void unregisterCallback(IDeviceServiceCallback callback);

    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "vendor.device.aidl.IDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceService asInterface(IBinder binder) {
            // A binder from another process gives null in this stub, where generated AIDL code
            // wraps it in a Proxy.
            return binder == null ? null : (IDeviceService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
