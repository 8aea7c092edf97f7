/*
 * Turns a beacon identity into a React Native bridge map and writes uuid, major and minor only
 * when each is non-null. An absent field becomes a missing key rather than a null value, and the
 * identity itself is dereferenced at once, so it must not be null.
 */
package de.bradalor.mobile.location.beacon;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class BeaconMapper {
    public static WritableMap toWritableMap(BeaconIdentity beaconIdentity) {
        WritableMap map = Arguments.createMap();

        if (null != beaconIdentity.getUuid()) {
            map.putString("uuid", beaconIdentity.getUuid());
        }

        if (null != beaconIdentity.getMajor()) {
            map.putInt("major", beaconIdentity.getMajor());
        }

        if (null != beaconIdentity.getMinor()) {
            map.putInt("minor", beaconIdentity.getMinor());
        }

        return map;
    }
}
