/*
 * One-shot location result: either a non-null fix or an error without details.
 */
package de.bradalor.mobile.location.gps;

public interface LocationCallback {
    void onLocation(GpsLocation location);

    void onError();
}
