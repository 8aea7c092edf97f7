/*
 * Serializes a Bundle into raw bytes through a pooled Parcel, and declares a generic one-argument
 * consumer callback interface.
 */
package app.miraren.support;

import android.os.Bundle;
import android.os.Parcel;

public class BundleParcels {
    public static byte[] toBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }
    public interface ValueConsumer<T>{
        void accept(T obj);
    }
}
