/*
 * Single entry point for all location work: one-shot location requests, full and light GPS
 * tracking, beacon ranging and beacon monitoring. Each start method that should survive a restart
 * writes its flag or region set to shared preferences before starting the service or provider.
 * LocationEventDispatcher.resumeTrackingServices reads the same keys later. The stop methods clear
 * the key first and then call that resume method, so the other tracking modes still marked as on
 * keep running. Ranging results arrive as local broadcasts and are passed to the optional
 * BeaconRangeListener.
 */
package de.bradalor.mobile.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bradalor.mobile.preferences.PreferencesHelper;
import de.bradalor.mobile.location.beacon.BeaconMonitoringService;
import de.bradalor.mobile.location.beacon.BeaconRangingService;
import de.bradalor.mobile.location.beacon.RangedBeacon;
import de.bradalor.mobile.location.gps.GpsLocation;
import de.bradalor.mobile.location.gps.GpsTrackingService;
import de.bradalor.mobile.location.gps.LightGpsTrackingBroadcastReceiver;
import de.bradalor.mobile.location.gps.LocationCallback;
import de.bradalor.mobile.location.gps.LocationProvider;
import de.bradalor.mobile.location.gps.LocationProviderFactory;

import java.util.Arrays;
import java.util.HashSet;

public class LocationUpdaterFacade {

  private static final String LOG_TAG = LocationUpdaterFacade.class.getSimpleName();

  private Context context;
  private LocationProvider gpsTracker;
  private BeaconRangeListener listener;
  /**
   * Created on the first startRanging call and reset to null by stopRanging, so it is registered
   * at most once at a time.
   */
  private BroadcastReceiver rangingReceiver = null;

  public LocationUpdaterFacade(Context context, BeaconRangeListener listener) {
    this.listener = listener;
    this.context = context;
    this.gpsTracker = LocationProviderFactory.create(context);
  }

  /**
   * The same action and request code 0 are used on start and on stop. Android therefore matches
   * the PendingIntent in stopLightGpsTracking with the one that was registered.
   * FLAG_UPDATE_CURRENT reuses it rather than creating a new one.
   */
  private PendingIntent createLightGpsPendingIntent() {
    Intent intent = new Intent(context, LightGpsTrackingBroadcastReceiver.class);
    intent.setAction("LIGHT_GPS_TRACKING_ACTION");
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private boolean isAnyTrackingEnabled() {
    SharedPreferences preferences = PreferencesHelper.getPreferences(this.context);
    boolean lightGpsEnabled = preferences.getBoolean("light_gps_tracking", false);
    boolean gpsEnabled = preferences.getBoolean("gps_tracking", false);
    return lightGpsEnabled || gpsEnabled;
  }

  /**
   * The result is delivered through callback after a delay. With no tracking running, the provider
   * is started and then read after 3000 ms; otherwise it is read at once. In both the success and
   * the error path, stopTracking is called after the callback runs.
   */
  public void requestLocation(final LocationCallback callback) {

    boolean trackingEnabled = this.isAnyTrackingEnabled();

    // If light or default gps tracking is already enabled we can request the location instantly.
    // Otherwise we have to wait for a few seconds until the location is ready.
    if(!trackingEnabled) {
      this.gpsTracker.startTracking(false);
    }

    // Uses the Looper of the calling thread, so this must be called from a thread that has one.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        gpsTracker.requestLocation(new LocationCallback() {
          @Override
          public void onLocation(GpsLocation location) {
            callback.onLocation(location);
            gpsTracker.stopTracking();
          }

          @Override
          public void onError() {
            callback.onError();
            gpsTracker.stopTracking();
          }
        });
      }
    }, trackingEnabled ? 0 : 3000);
  }

  /**
   * The flag is saved first so that resumeTrackingServices can start the GPS service again later.
   */
  public void startGpsTracking() {
    SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.context);
    editor.putBoolean("gps_tracking", true);
    editor.apply();

    Intent intent = new Intent(context, GpsTrackingService.class);
    intent.setAction("location_tracking");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      this.context.startForegroundService(intent);
    } else {
      this.context.startService(intent);
    }
  }

  /**
   * The flag is set before the provider call. If that call throws SecurityException, the flag is
   * set back to false, so resumeTrackingServices will not try again with a flag that never took
   * effect.
   */
  public void startLightGpsTracking() {
    SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.context);
    try {
      editor.putBoolean("light_gps_tracking", true);
      editor.apply();
      this.gpsTracker.startTrackingWithIntent(createLightGpsPendingIntent());
    } catch (SecurityException exception) {
      Log.e(LOG_TAG, "Could not start light gps tracking");
      editor.putBoolean("light_gps_tracking", false);
      editor.apply();
    }
  }

  /**
   * Repeated calls start the ranging service again with the new regions but reuse the one
   * receiver. The receiver reads a RangedBeacon array from the "beacon_region" extra of each
   * "range_action" local broadcast. Broadcasts are ignored when no listener was given.
   */
  public void startRanging(String[] regions) {
    Intent rangingIntent = new Intent(context, BeaconRangingService.class);
    rangingIntent.setAction("beacon_ranging");
    rangingIntent.putExtra("beacon_regions", regions);
    this.context.startService(rangingIntent);

    if (this.rangingReceiver == null) {
      this.rangingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if(listener != null) {
            RangedBeacon[] beacons = (RangedBeacon[]) intent.getSerializableExtra("beacon_region");
            listener.didRangeBeacons(beacons);
          }
        }
      };
      LocalBroadcastManager.getInstance(context).registerReceiver(this.rangingReceiver,
              new IntentFilter("range_action"));
    }
  }

  /**
   * An empty array returns before anything is saved or started. The regions are stored as a set,
   * so duplicates collapse into one entry, e.g. ["a","a","b"] is saved as {a, b]. The full array,
   * duplicates included, is still passed to the service.
   */
  public void startMonitoring(String[] regions) {
    if (regions.length == 0) {
      return;
    }

    SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.context);
    HashSet<String> regionsSet = new HashSet<String>(Arrays.asList(regions));
    editor.putStringSet("beacons", regionsSet);
    editor.apply();

    Intent intent = new Intent(context, BeaconMonitoringService.class);
    intent.setAction("beacon_monitoring");
    intent.putExtra("beacon_regions", regions);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      this.context.startForegroundService(intent);
    } else {
      this.context.startService(intent);
    }
  }

  /**
   * The flag is cleared before resumeTrackingServices runs, so that call, which reads the same
   * key, does not start the GPS service again.
   */
  public void stopGpsTracking() {
    SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.context);
    editor.putBoolean("gps_tracking", false);
    editor.apply();

    Intent gpsTrackingServiceIntent = new Intent(context, GpsTrackingService.class);
    this.context.stopService(gpsTrackingServiceIntent);

    LocationEventDispatcher.resumeTrackingServices(context);
  }

  public void stopLightGpsTracking() {
    SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.context);
    editor.putBoolean("light_gps_tracking", false);
    editor.apply();
    this.gpsTracker.stopTrackingIntent(createLightGpsPendingIntent());
  }

  /**
   * Writing a null set removes the key. resumeTrackingServices then finds no regions and does not
   * restart beacon monitoring.
   */
  public void stopMonitoring() {
    SharedPreferences.Editor editor = PreferencesHelper.getEditor(this.context);
    editor.putStringSet("beacons", null);
    editor.apply();

    Intent intent = new Intent(this.context, BeaconMonitoringService.class);
    this.context.stopService(intent);

    LocationEventDispatcher.resumeTrackingServices(context);
  }

  public void stopRanging() {
    Intent rangingIntent = new Intent(context, BeaconRangingService.class);
    this.context.stopService(rangingIntent);
    LocalBroadcastManager.getInstance(context).unregisterReceiver(this.rangingReceiver);
    // Cleared so the next startRanging registers a fresh receiver.
    this.rangingReceiver = null;
  }
}
