/*
 * Value object holding a beacon's UUID string and its major and minor numbers, any of which may be
 * null. Equality and hashing both use the three fields through their getters, so identities can
 * act as set members or map keys and travel as serializable extras.
 */
package de.bradalor.mobile.location.beacon;

import java.io.Serializable;
import java.util.Objects;

public class BeaconIdentity implements Serializable {
    protected String uuid;
    protected Integer major;
    protected Integer minor;

    public BeaconIdentity(String uuid, Integer major, Integer minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof BeaconIdentity)) {
            return false;
        }

        BeaconIdentity rhs = (BeaconIdentity) other;

        // Objects.equals treats two nulls as equal, so identities with the same missing fields
        // match.
        return (Objects.equals(this.getUuid(), rhs.getUuid())
                && Objects.equals(this.getMajor(), rhs.getMajor())
                && Objects.equals(this.getMinor(), rhs.getMinor()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.getUuid(), this.getMajor(), this.getMinor());
    }
}
