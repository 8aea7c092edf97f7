/*
 * Turns native location events into headless JavaScript tasks, and restarts background tracking
 * from saved preferences. dispatchEvent packs the event name and its data into an Intent for
 * LocationMonitoringEventTaskService. resumeTrackingServices reads the "beacons", "gps_tracking"
 * and "light_gps_tracking" preference keys and starts whichever of the beacon, GPS or light GPS
 * tracking they mark as on.
 */
package de.bradalor.mobile.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;

import de.bradalor.mobile.preferences.PreferencesHelper;
import de.bradalor.mobile.location.beacon.BeaconIdentity;
import de.bradalor.mobile.location.beacon.BeaconMonitoringService;
import de.bradalor.mobile.location.gps.GpsLocation;
import de.bradalor.mobile.location.gps.GpsTrackingService;

import java.util.Set;

public class LocationEventDispatcher {

  /**
   * Only the argument that the event needs is read. beaconIdentity is used only for RegionDidEnter
   * and gpsLocation only for GpsDidUpdate, so the other may be null. BeaconsDidRange carries just
   * the event name.
   */
  public static void dispatchEvent(Context context,
                                   LocationEvent locationEvent,
                                   BeaconIdentity beaconIdentity,
                                   GpsLocation gpsLocation) {
    Intent eventIntent = new Intent(context, LocationMonitoringEventTaskService.class);

    Bundle extras = new Bundle();
    // The JavaScript task uses this key to tell which event fired.
    extras.putString("location_monitoring_event", locationEvent.name());

    if (locationEvent.equals(LocationEvent.RegionDidEnter)) {
      extras.putString("uuid", beaconIdentity.getUuid());
      extras.putInt("major", beaconIdentity.getMajor());
      extras.putInt("minor", beaconIdentity.getMinor());
    } else if (locationEvent.equals(LocationEvent.GpsDidUpdate)) {
      extras.putDouble("latitude", gpsLocation.getLatitude());
      extras.putDouble("longitude", gpsLocation.getLongitude());
    }

    eventIntent.putExtras(extras);

    context.startService(eventIntent);
    // Keeps the device awake so the headless task can start running.
    HeadlessJsTaskService.acquireWakeLockNow(context);
  }

  /**
   * Each service is started only if its preference still marks it as on. The stop methods in
   * LocationUpdaterFacade call this after clearing their own key, so the remaining tracking keeps
   * running.
   */
  public static void resumeTrackingServices(Context context) {
    SharedPreferences preferences = PreferencesHelper.getPreferences(context);
    Set<String> beacons = preferences.getStringSet("beacons", null);
    // An absent or empty region set means no beacon monitoring is running, so no service is
    // started.
    if (beacons != null && beacons.size() > 0) {
      Intent beaconMonitoringService = new Intent(context, BeaconMonitoringService.class);
      beaconMonitoringService.setAction("beacon_monitoring");
      beaconMonitoringService.putExtra("beacon_regions", beacons.toArray(new String[0]));

      // From Android O on, a service started from the background must be started as a foreground
      // service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(beaconMonitoringService);
      } else {
        context.startService(beaconMonitoringService);
      }
    }

    if (preferences.getBoolean("gps_tracking", false)) {
      Intent gpsTrackingService = new Intent(context, GpsTrackingService.class);
      gpsTrackingService.setAction("location_tracking");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(gpsTrackingService);
      } else {
        context.startService(gpsTrackingService);
      }
    }

    if (preferences.getBoolean("light_gps_tracking", false)) {
      // No range listener is needed because light tracking only registers a PendingIntent with the
      // provider.
      LocationUpdaterFacade facade = new LocationUpdaterFacade(context, null);
      facade.startLightGpsTracking();
    }
  }
}
