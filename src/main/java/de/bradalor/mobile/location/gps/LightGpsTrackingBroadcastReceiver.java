/*
 * Handles pending-intent location updates: it decodes the fix with a provider from the factory and
 * posts it to the server as a GPS location update. The call is enqueued asynchronously and its
 * outcome is only logged, so a failed upload is not retried here.
 */
package de.bradalor.mobile.location.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.bradalor.mobile.apiclient.ApiClientFactory;
import de.bradalor.mobile.apiclient.dto.LocationDataDTO;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LightGpsTrackingBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = LightGpsTrackingBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent && "LIGHT_GPS_TRACKING_ACTION".equals(intent.getAction())) {
            // A new provider is made per broadcast, and it must be the same kind that registered
            // the pending intent, because the two providers read different intent formats.
            GpsLocation gpsLocation = LocationProviderFactory.create(context).parseLocation(intent);

            // If location has been changed, submit changes to the server
            if (null != gpsLocation) {
                LocationDataDTO locationData = new LocationDataDTO();
                locationData.setLocationType("GPS");
                // Locale.US keeps a dot as the decimal separator, and %f gives six decimals: 52.5
                // and 13.4 become "52.500000 13.400000".
                locationData.setLocationValue(String.format(Locale.US, "%f %f", gpsLocation.getLatitude(), gpsLocation.getLongitude()));

                Call<Void> locationCall = ApiClientFactory.create(context).sendLocationUpdate(locationData);

                locationCall.enqueue(new Callback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.e(TAG, "Failed to send location update to server");
                    }

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        Log.i(TAG, "Location update sent to server");
                    }
                });
            }
        }
    }
}
