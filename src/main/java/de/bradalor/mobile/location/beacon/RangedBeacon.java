/*
 * Beacon identity plus an estimated distance. Equality and hashing are inherited, so two ranged
 * beacons with the same ids but different distances are equal.
 */
package de.bradalor.mobile.location.beacon;

public class RangedBeacon extends BeaconIdentity {
    private Double distance;

    public RangedBeacon(String uuid, Integer major, Integer minor, Double distance) {
        super(uuid, major, minor);

        this.distance = distance;
    }

    public Double getDistance() {
        return distance;
    }
}
