// Stand-in for the vendor device service, which is part of the device and cannot be had here.
package vendor.device.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceServiceCallback extends IInterface {
    void onStateChanged(int state) throws RemoteException;

    void onDislocationChanged(int dislocationIndex, int dislocationAngle, int dislocationOrientation) throws RemoteException;

    /**
     * Unlike generated AIDL stubs, this one attaches no interface descriptor in a constructor.
     */
    abstract class Stub extends Binder implements IDeviceServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
