/*
 * React Native module "LocationUpdater", which exposes the location features to JavaScript. Each
 * method hands its work to one LocationUpdaterFacade. The module passes itself as that facade's
 * range listener, so ranging results come back here and are emitted to JavaScript as
 * BeaconsDidRange events. Start methods that show a notification first store its title in shared
 * preferences. Ranging is time-boxed: after the requested duration an empty result is emitted and
 * ranging stops.
 */
package de.bradalor.mobile.location;

import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.bradalor.mobile.preferences.PreferencesHelper;
import de.bradalor.mobile.location.beacon.BeaconMapper;
import de.bradalor.mobile.location.beacon.RangedBeacon;
import de.bradalor.mobile.location.gps.GpsLocation;
import de.bradalor.mobile.location.gps.LocationCallback;

public class LocationUpdaterModule extends ReactContextBaseJavaModule implements BeaconRangeListener {

  private static final String TAG = "LocationUpdaterModule";

  private LocationUpdaterFacade locationUpdaterFacade;
  private ReactApplicationContext reactApplicationContext;

  public LocationUpdaterModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactApplicationContext = reactContext;
    this.locationUpdaterFacade = new LocationUpdaterFacade(reactContext, this);
  }

  /**
   * Each beacon becomes a map from BeaconMapper. A distance is added as a string only when one is
   * known. The whole list is sent as a single BeaconsDidRange event.
   */
  @Override
  public void didRangeBeacons(RangedBeacon[] beacons) {

    WritableArray rangingResult = Arguments.createArray();

    for(RangedBeacon beacon : beacons) {
      WritableMap beaconIdentityMap = BeaconMapper.toWritableMap(beacon);
      if(beacon.getDistance() != null) {
        beaconIdentityMap.putString("distance", beacon.getDistance().toString());
      }
      rangingResult.pushMap(beaconIdentityMap);
    }

    this.reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(LocationEvent.BeaconsDidRange.name(), rangingResult);
  }

  private WritableMap gpsLocationToWritableMap(GpsLocation location) {
    WritableMap gpsLocationMap = Arguments.createMap();
    gpsLocationMap.putDouble("latitude", location.getLatitude());
    gpsLocationMap.putDouble("longitude", location.getLongitude());
    return gpsLocationMap;
  }

  /**
   * An empty title removes the stored key instead of saving "". commit writes synchronously, so
   * the title is stored before the caller starts the tracking service.
   */
  private void saveNotificationTitle(String title) {
    final SharedPreferences.Editor editor = PreferencesHelper.getEditor(getReactApplicationContext());
    if(!title.isEmpty()) {
      editor.putString("notification_title", title);
    } else {
      editor.remove("notification_title");
    }
    editor.commit();
  }

  @ReactMethod
  public void getCurrentLocation(final Promise promise) {
    this.locationUpdaterFacade.requestLocation(new LocationCallback() {
      @Override
      public void onLocation(GpsLocation location) {
        promise.resolve(gpsLocationToWritableMap(location));
      }

      @Override
      public void onError() {
        promise.reject("Could not get current location", new LocationUnavailableException());
      }
    });
  }

  @ReactMethod
  public void startGpsTracking(String notificationTitle) {
    saveNotificationTitle(notificationTitle);
    this.locationUpdaterFacade.startGpsTracking();
  }

  @ReactMethod
  public void startLightGpsTracking() {
    this.locationUpdaterFacade.startLightGpsTracking();
  }

  @ReactMethod
  public void startMonitoring(ReadableArray beaconRegions, String notificationTitle) {
    saveNotificationTitle(notificationTitle);

    String[] regions = new String[beaconRegions.size()];
    for (int index = 0; index < beaconRegions.size(); index++) {
      regions[index] = beaconRegions.getString(index);
    }

    this.locationUpdaterFacade.startMonitoring(regions);
  }

  @ReactMethod
  public void startRanging(ReadableArray beaconRegions, int duration) {

    String[] regions = new String[beaconRegions.size()];
    for (int index = 0; index < beaconRegions.size(); index++) {
      regions[index] = beaconRegions.getString(index);
    }

    this.locationUpdaterFacade.startRanging(regions);

    // After the given number of seconds, emit an empty result and stop ranging.
    int milliseconds = duration * 1000;
    // Needs a Looper on the calling thread for the delayed stop to run.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(LocationEvent.BeaconsDidRange.name(), Arguments.createArray());
        stopRanging();
      }
    }, milliseconds);
  }

  @ReactMethod
  public void stopGpsTracking() {
    this.locationUpdaterFacade.stopGpsTracking();
  }

  @ReactMethod
  public void stopLightGpsTracking() {
    this.locationUpdaterFacade.stopLightGpsTracking();
  }

  @ReactMethod
  public void stopMonitoring() {
    this.locationUpdaterFacade.stopMonitoring();
  }

  @ReactMethod
  public void stopRanging() {
    this.locationUpdaterFacade.stopRanging();
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "LocationUpdater";
  }
}
