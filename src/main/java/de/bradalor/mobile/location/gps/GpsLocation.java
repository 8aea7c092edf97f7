/*
 * Serializable latitude and longitude pair. Equality goes through boxed Double comparison, so 0.0
 * and -0.0 are unequal while NaN equals NaN, and hashing uses the same two values.
 */
package de.bradalor.mobile.location.gps;

import java.io.Serializable;
import java.util.Objects;

public class GpsLocation implements Serializable {
    private double latitude;
    private double longitude;

    public GpsLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof GpsLocation)) {
            return false;
        }

        GpsLocation rhs = (GpsLocation) other;

        return (Objects.equals(this.getLatitude(), rhs.getLatitude())
                && Objects.equals(this.getLongitude(), rhs.getLongitude()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getLatitude(), this.getLongitude());
    }
}
