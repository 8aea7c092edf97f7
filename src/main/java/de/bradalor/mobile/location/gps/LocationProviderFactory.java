/*
 * Chooses the location backend on each call: the fused provider when Play services report SUCCESS,
 * otherwise the platform LocationManager provider. Any other status, such as missing or outdated
 * services, falls back to the platform provider.
 */
package de.bradalor.mobile.location.gps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class LocationProviderFactory {

    public static LocationProvider create(Context context) {
        if (isPlayServicesAvailable(context)) {
            return new FusedGpsProvider(context);
        } else {
            return new LocationManagerProvider(context);
        }
    }

    private static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
