/*
 * Callback contract for receiving each batch of ranged beacons.
 */
package de.bradalor.mobile.location;

import de.bradalor.mobile.location.beacon.RangedBeacon;

public interface BeaconRangeListener {
    void didRangeBeacons(RangedBeacon[] beacons);
}
