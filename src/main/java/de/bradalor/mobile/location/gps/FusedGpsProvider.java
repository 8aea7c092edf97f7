/*
 * Location provider backed by the Google Play fused location client, chosen by
 * LocationProviderFactory when Play services are available. Listener tracking registers a callback
 * on the calling thread's looper and turns each update into a GpsDidUpdate event while the
 * tracking flag is set; pending-intent tracking sends results to an intent that parseLocation
 * decodes later. requestLocation answers from the last known fix through a LocationCallback, and
 * every failure path, including missing permission, ends in onError. Both tracking modes share one
 * request setting: balanced power, a 30-second interval and a 500-metre minimum move.
 */
package de.bradalor.mobile.location.gps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import de.bradalor.mobile.location.LocationEvent;
import de.bradalor.mobile.location.LocationEventDispatcher;

public class FusedGpsProvider
    implements LocationProvider
{

    private FusedLocationProviderClient fusedClient;

    /**
     * Fully qualified because this package has its own LocationCallback interface with the same
     * simple name.
     */
    private com.google.android.gms.location.LocationCallback locationCallback;

    private Context context;

    /**
     * Gates the callback: an update delivered after stopTracking has cleared it is not dispatched.
     */
    private boolean tracking;

    private static final String TAG = FusedGpsProvider.class.getSimpleName();

    public FusedGpsProvider(Context context) {
        this.context = context;
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);

        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the last location of a batch is used; earlier ones in the same result are
                // ignored.
                if (null != locationResult && null != locationResult.getLastLocation() && tracking) {
                    LocationEventDispatcher.dispatchEvent(FusedGpsProvider.this.context, LocationEvent.GpsDidUpdate, null, new GpsLocation(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()));
                }
            }
        };
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // The interval is in milliseconds and the displacement in metres, so an update closer than
        // 500 m to the last one is not delivered even after 30 s have passed.
        locationRequest.setInterval(30000L);
        locationRequest.setSmallestDisplacement(500.0F);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return locationRequest;
    }

    @Override
    public void startTracking(boolean listen) {
        try {
            // The flag is set before the request, so listen=false registers for updates but
            // dispatches none.
            this.tracking = listen;
            // Callbacks are delivered on the looper of the thread that calls this.
            fusedClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            // Thrown when location permission is missing; the flag keeps the value of listen even
            // so.
            Log.e(TAG, "Could not start tracking location changes");
        }
    }

    @Override
    public void stopTrackingIntent(PendingIntent pendingIntent) {
        // Uses a new client from the context rather than fusedClient; removal is matched by the
        // pending intent.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(pendingIntent);
    }

    @Override
    public void stopTracking() {
        // The flag is cleared first so no event is dispatched from this point on.
        tracking = false;
        fusedClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void startTrackingWithIntent(PendingIntent pendingIntent) {
        // The tracking flag is not involved here; results go to the pending intent and are decoded
        // later by parseLocation.
        try {
            LocationServices
                .getFusedLocationProviderClient(context)
                .requestLocationUpdates(createLocationRequest(), pendingIntent);
        } catch (SecurityException e) {
            Log.e(TAG, "Could not start tracking location changes");
        }
    }

    @Override
    public GpsLocation parseLocation(Intent intent) {
        // extractResult gives null for an intent that holds no location result, so unrelated
        // intents yield null here.
        LocationResult locationResult = LocationResult.extractResult(intent);

        if (null != locationResult && null != locationResult.getLastLocation()) {
            return new GpsLocation(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());
        } else {
            return null;
        }
    }

    @Override
    public void requestLocation(final LocationCallback callback) {
        try {
            // Reads the cached last fix without requesting a new one, and that fix can be null.
            Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(context).getLastLocation();

            locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A null fix is treated as an error, so onLocation always receives a location.
                    if (null != location) {
                        callback.onLocation(new GpsLocation(location.getLatitude(), location.getLongitude()));
                    } else {
                        Log.e(TAG, "Failed to get location");
                        callback.onError();
                    }
                }
            });
            locationTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The exception is not passed on; the caller only learns that the request
                    // failed.
                    callback.onError();
                }
            });
        } catch (SecurityException e) {
            // Missing permission ends in onError at once, while the other outcomes arrive later
            // through the task listeners.
            callback.onError();
        }
    }
}
