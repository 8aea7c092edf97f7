/*
 * Location provider built on the platform LocationManager, used when Play services are
 * unavailable. Every operation first picks the best enabled provider for fine accuracy at no cost,
 * and does nothing or reports an error when none qualifies. Listener tracking turns updates into
 * GpsDidUpdate events while the tracking flag is set; pending-intent tracking leaves decoding to
 * parseLocation, and requestLocation answers only from the last known location.
 */
package de.bradalor.mobile.location.gps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import de.bradalor.mobile.location.LocationEvent;
import de.bradalor.mobile.location.LocationEventDispatcher;

public class LocationManagerProvider implements LocationProvider {

    private static final String TAG = LocationManagerProvider.class.getSimpleName();

    private Context context;

    private LocationManager locationManager;

    private LocationListener locationListener;

    private boolean tracking;

    public LocationManagerProvider(final Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (null != location && tracking) {
                    LocationEventDispatcher.dispatchEvent(LocationManagerProvider.this.context, LocationEvent.GpsDidUpdate, null, new GpsLocation(location.getLatitude(), location.getLongitude()));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }

    private String selectProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(false);

        // May return null when no enabled provider fits, and each caller checks for that.
        return locationManager.getBestProvider(criteria, true);
    }

    @Override
    public void startTracking(boolean listen) {
        try {
            String provider = selectProvider();

            if (null != provider) {
                // Unlike the fused provider, the flag is set only when a provider was found; with
                // none it keeps its previous value.
                tracking = listen;
                // A minimum time of 30000 ms and a minimum distance of 500 m match the fused
                // request; updates arrive on the calling thread's looper.
                locationManager.requestLocationUpdates(provider, 30000, 500, locationListener, Looper.myLooper());
            }
        } catch(SecurityException e) {
            // Thrown when location permission is missing; nothing is registered.
            Log.e(TAG, "Could not start tracking location changes");
        }
    }

    @Override
    public void stopTrackingIntent(PendingIntent pi) {
        // Removes updates that startTrackingWithIntent registered with this pending intent.
        locationManager.removeUpdates(pi);
    }

    @Override
    public void stopTracking() {
        this.tracking = false;
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void startTrackingWithIntent(PendingIntent pendingIntent) {
        try {
            String provider = selectProvider();

            if (null != provider) {
                // With no provider nothing is registered and no error is reported.
                locationManager.requestLocationUpdates(provider, 30000, 500, pendingIntent);
            }
        } catch(SecurityException e) {
            Log.e(TAG, "Could not start tracking location changes");
        }
    }

    @Override
    public void requestLocation(LocationCallback callback) {
        try {
            String provider = selectProvider();

            if (null == provider) {
                // No usable provider counts as an error.
                callback.onError();

                return;
            }

            // Returns the cached fix, which may be old or null; no new fix is requested.
            Location location = locationManager.getLastKnownLocation(provider);

            if (null != location) {
                callback.onLocation(new GpsLocation(location.getLatitude(), location.getLongitude()));
            } else {
                callback.onError();
            }
        } catch(SecurityException e) {
            // Every outcome of this method, including this one, reaches the callback
            // synchronously.
            callback.onError();
        }
    }

    @Override
    public GpsLocation parseLocation(Intent intent) {
        // An intent without extras yields null rather than failing.
        Bundle extras = intent.getExtras();

        if (null == extras) {
            return null;
        }

        // KEY_LOCATION_CHANGED is the extra the platform sets on pending-intent location updates;
        // other intents give null.
        Location location = (Location)extras.get(LocationManager.KEY_LOCATION_CHANGED);

        return null != location ? new GpsLocation(location.getLatitude(), location.getLongitude()) : null;
    }
}
