/*
 * Walks through three scenarios in order on one TestHost. First, a current-location request is
 * answered from a preset GPS fix. Second, a lone-working session's countdown and low-battery event
 * are read after simulated time. Third, beacon ranging is fed one sighting by hand. After each
 * call the example runs the main thread and the services Android would start, then prints what
 * reached JS; nothing is asserted.
 */
package de.bradalor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.facebook.react.bridge.WritableNativeArray;

import de.bradalor.mobile.location.LocationUpdaterModule;
import de.bradalor.mobile.location.beacon.BeaconRangingService;
import de.bradalor.mobile.loneworker.LoneWorkerModule;
import de.bradalor.mobile.loneworker.LoneWorkerService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/**
 * The host example, not a test: it plays React Native and Android around the app's modules and
 * prints what reaches the JS side. Run it with mvn -q test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        TestHost host = new TestHost();

        LocationManager locationManager = (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric's location manager reports GPS as on, with this fix as its last known
        // location.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        TestHost.Answer currentLocation = new TestHost.Answer();
        host.module(LocationUpdaterModule.class).getCurrentLocation(currentLocation);
        // Three seconds of main-thread time let the module answer before the promise is printed.
        host.idle(Duration.ofSeconds(3));
        System.out.println("getCurrentLocation resolved " + currentLocation.values + ", rejected " + currentLocation.error);

        LoneWorkerModule loneWorker = host.module(LoneWorkerModule.class);
        loneWorker.startLoneWorking(95, true, 2, 30);
        // Starts the service the call asked for; idle then advances 35 simulated seconds.
        host.runServices();
        host.idle(Duration.ofSeconds(35));
        // The countdown is read from the first of the foreground notification's text lines.
        System.out.println("startLoneWorking(95 s, 2 warnings every 30 s), 35 s later the countdown shows: "
                + shadowOf(host.service(LoneWorkerService.class)).getLastForegroundNotification().extras.getCharSequenceArray("android.textLines")[0]);
        loneWorker.generateEvent("LOW_BATTERY_LEVEL");
        // Lets the service handle the event before the started headless tasks are listed.
        host.runServices();
        System.out.println("generateEvent(LOW_BATTERY_LEVEL) started the JS task LoneWorkerEventTask with " + host.tasks("LoneWorkerEventTask"));

        WritableNativeArray regions = new WritableNativeArray();
        regions.add("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        host.module(LocationUpdaterModule.class).startRanging(regions, 10);
        host.runServices();
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("7")
                .setTxPower(-59).setRssi(-70).build();
        // Every ranging notifier gets the beacon as if the library had sighted it; a region with
        // no identifiers matches any beacon.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(host.application).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("example", null, null, null));
        }
        // Idling past the 10 s and running the services again shows whether the ranging service is
        // still running once its time is up.
        host.idle(Duration.ofSeconds(10));
        host.runServices();
        System.out.println("startRanging(10 s), one beacon sighted: BeaconsDidRange " + host.emitted("BeaconsDidRange")
                + "; ranging service running after 10 s: " + (host.service(BeaconRangingService.class) != null));
    }
}
