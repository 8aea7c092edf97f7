/*
 * Foreground service that runs continuous location tracking through whichever provider the factory
 * picks; the provider itself turns updates into GpsDidUpdate events. Only the first
 * location_tracking command starts tracking, and later ones just rebuild the foreground
 * notification. Destroying the service stops tracking.
 */
package de.bradalor.mobile.location.gps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.bradalor.mobile.notification.ServiceNotification;

public class GpsTrackingService
    extends Service
{

    private LocationProvider locationProvider;

    private ServiceNotification notificationHelper;

    private boolean running = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && "location_tracking".equals(intent.getAction())) {
            this.notificationHelper = new ServiceNotification(this);
            this.notificationHelper.refresh();
            startForeground(4, this.notificationHelper.build());

            // Stops repeated start commands from registering a second set of updates.
            if (!running) {
                locationProvider.startTracking(true);

                running = true;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        locationProvider = LocationProviderFactory.create(this);
    }

    @Override
    public void onDestroy()
    {
        running = false;
        locationProvider.stopTracking();

        if (null != notificationHelper) {
            notificationHelper.update();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
