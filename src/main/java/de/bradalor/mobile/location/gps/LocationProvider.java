/*
 * Shared contract of both location backends: listener or pending-intent tracking, a one-shot
 * request, and decoding of pending-intent results.
 */
package de.bradalor.mobile.location.gps;

import android.app.PendingIntent;
import android.content.Intent;

public interface LocationProvider {
    void startTracking(boolean listen);

    void stopTrackingIntent(PendingIntent pi);

    void stopTracking();

    void startTrackingWithIntent(PendingIntent pendingIntent);

    void requestLocation(LocationCallback callback);

    GpsLocation parseLocation(Intent intent);
}
