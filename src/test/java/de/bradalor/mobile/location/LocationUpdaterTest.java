/*
 * Drives LocationUpdaterModule under Robolectric against the shadow LocationManager and the
 * AltBeacon BeaconManager singleton, and checks what each call leaves behind: resolved or rejected
 * answers, foreground services and their notifications, headless LocationMonitoringEventTask
 * payloads, events emitted to JS, HTTP posts to a MockWebServer and saved preferences. Beacon
 * callbacks are fired by hand through the notifiers the module registers on the manager. After
 * each step the test calls host.runServices and host.idle so that queued service starts and
 * delayed work have run before it asserts. Each test gets a fresh TestHost and module from the
 * field initialisers.
 */
package de.bradalor.mobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.facebook.react.bridge.WritableNativeArray;

import de.bradalor.mobile.TestHost;
import de.bradalor.mobile.location.beacon.BeaconMonitoringService;
import de.bradalor.mobile.location.beacon.BeaconRangingService;
import de.bradalor.mobile.location.gps.GpsTrackingService;
import de.bradalor.mobile.multifunction.button.SpectralinkButtonService;
import de.bradalor.mobile.preferences.PreferencesHelper;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdaterTest {
    /**
     * Proximity UUID shared by every region the tests ask for and every beacon they build, so
     * ranged beacons belong to the monitored regions.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private final TestHost host = new TestHost();
    private final LocationUpdaterModule module = host.module(LocationUpdaterModule.class);
    private final LocationManager locationManager = (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The module registers its regions and notifiers on this application-wide singleton, which is
     * how the tests read the monitored regions and reach the notifiers.
     */
    private final BeaconManager beaconManager = BeaconManager.getInstanceForApplication(host.application);

    /**
     * Builds a GPS-provider fix with only coordinates set, used both as the last known location
     * and as a simulated update.
     */
    private Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Wraps region UUIDs in the bridge array type the module's methods take; called with no
     * arguments it gives the empty list used to show that an empty request is ignored.
     */
    private WritableNativeArray regions(String... regions) {
        WritableNativeArray array = new WritableNativeArray();
        array.addAll(Arrays.asList(regions));
        return array;
    }

    /**
     * The fixed txPower of -59 and rssi of -70 give the ranging test a known distance, and major
     * and minor go in as id2 and id3 so the reported numbers can be checked.
     */
    private Beacon beacon(int major, int minor) {
        return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setTxPower(-59).setRssi(-70).build();
    }

    /**
     * Collects id1 of each region the manager currently monitors, in the order its collection
     * yields them, for comparison with singleton lists.
     */
    private List<String> monitoredIds() {
        List<String> ids = new ArrayList<>();
        for (Region region : beaconManager.getMonitoredRegions()) {
            ids.add(region.getId1().toString());
        }
        return ids;
    }

    @Test
    public void getCurrentLocationResolvesTheLocationAndRejectsWithoutOne() {
        // With GPS enabled and a last known fix, the answer comes from that fix within the three
        // idle seconds.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.52, 13.405));
        TestHost.Answer answer = new TestHost.Answer();
        module.getCurrentLocation(answer);
        host.idle(Duration.ofSeconds(3));
        Map<?, ?> resolved = (Map<?, ?>) answer.values.get(0);
        assertEquals(52.52, resolved.get("latitude"));
        assertEquals(13.405, resolved.get("longitude"));

        // With the provider disabled there is no fix to return, so the same call must reject with
        // LocationUnavailableException instead of resolving.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestHost.Answer missing = new TestHost.Answer();
        module.getCurrentLocation(missing);
        host.idle(Duration.ofSeconds(3));
        assertTrue(missing.error instanceof LocationUnavailableException);
    }

    @Test
    public void gpsTrackingSendsEachUpdateToTheHeadlessTask() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The text passed to startGpsTracking becomes the first of the foreground notification's
        // text lines.
        module.startGpsTracking("Night shift");
        host.runServices();
        Notification notification = shadowOf(host.service(GpsTrackingService.class)).getLastForegroundNotification();
        assertEquals("Night shift", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        // Idling delivers the simulated fix to the service's listener, and the second runServices
        // runs the headless task that the update queued.
        shadowOf(locationManager).simulateLocation(location(48.1, 11.6));
        host.idle(Duration.ZERO);
        host.runServices();
        Map<String, Object> task = host.tasks("LocationMonitoringEventTask").get(0);
        assertEquals("GpsDidUpdate", task.get("location_monitoring_event"));
        assertEquals(48.1, task.get("latitude"));
        assertEquals(11.6, task.get("longitude"));

        module.stopGpsTracking();
        host.runServices();
        assertNull(host.service(GpsTrackingService.class));
        // The read uses a default of true, so the assertion holds only if stopGpsTracking wrote
        // false and did not just leave the flag unset.
        assertFalse(PreferencesHelper.getPreferences(host.application).getBoolean("gps_tracking", true));
    }

    @Test
    public void lightGpsTrackingPostsLatitudeAndLongitudeToTheServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // The module reads the server base URL and the token from these preference keys, which
        // here point at the mock server under "/api".
        PreferencesHelper.getEditor(host.application).putString("CONNECTION_URL_KEY", server.url("/api").toString())
                .putString("CONNECTION_TOKEN_KEY", "secret").commit();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // No runServices is needed before the fix: the post follows from the simulated update and
        // one idle.
        module.startLightGpsTracking();
        shadowOf(locationManager).simulateLocation(location(52.52, 13.405));
        host.idle(Duration.ZERO);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/location", request.getPath());
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        // The coordinates are posted as one "latitude longitude" string with six decimals, so
        // 52.52 and 13.405 become "52.520000 13.405000".
        assertEquals("{\"locationType\":\"GPS\",\"locationValue\":\"52.520000 13.405000\"}", request.getBody().readUtf8());

        // After stopping, a further fix must produce no request within 200 ms, which shows the
        // location request was removed.
        module.stopLightGpsTracking();
        shadowOf(locationManager).simulateLocation(location(50, 8));
        host.idle(Duration.ZERO);
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        server.shutdown();
    }

    @Test
    public void enteringAMonitoredRegionReportsTheFirstRangedBeacon() {
        // Monitoring starts a foreground BeaconMonitoringService and registers the UUID as a
        // monitored region.
        module.startMonitoring(regions(UUID), "Site A");
        host.runServices();
        assertNotNull(shadowOf(host.service(BeaconMonitoringService.class)).getLastForegroundNotification());
        assertEquals(Collections.singletonList(UUID), monitoredIds());

        Region region = beaconManager.getMonitoredRegions().iterator().next();
        // The notifiers are copied before iterating because the module's callbacks change the
        // manager's notifier sets while they run, and iterating the live collection could throw
        // ConcurrentModificationException.
        for (MonitorNotifier notifier : new ArrayList<>(beaconManager.getMonitoringNotifiers())) {
            notifier.didEnterRegion(region);
        }
        // The empty ranging result must be skipped. The next result reports only its first beacon,
        // major 3 and minor 14, and ranging for the region then ends.
        for (RangeNotifier notifier : new ArrayList<>(beaconManager.getRangingNotifiers())) {
            notifier.didRangeBeaconsInRegion(Collections.emptyList(), region);
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacon(3, 14), beacon(9, 9)), region);
        }
        host.runServices();
        List<Map<String, Object>> tasks = host.tasks("LocationMonitoringEventTask");
        // Exactly one task: neither the empty result nor the second beacon (9, 9) produces a
        // report.
        assertEquals(1, tasks.size());
        assertEquals("RegionDidEnter", tasks.get(0).get("location_monitoring_event"));
        assertEquals(UUID, tasks.get(0).get("uuid"));
        assertEquals(3, tasks.get(0).get("major"));
        assertEquals(14, tasks.get(0).get("minor"));
        // No ranging notifiers are left once the region has reported, so later ranging results are
        // not processed.
        assertTrue(beaconManager.getRangingNotifiers().isEmpty());

        module.stopMonitoring();
        host.runServices();
        assertNull(host.service(BeaconMonitoringService.class));
        // Stopping removes the saved "beacons" set, so a later boot does not restart monitoring.
        assertNull(PreferencesHelper.getPreferences(host.application).getStringSet("beacons", null));
    }

    @Test
    public void regionsEnteredTogetherEachReportTheirFirstBeacon() {
        // Both regions are entered before either is ranged, and each must still produce its own
        // report, giving two tasks.
        module.startMonitoring(regions(UUID, "11111111-2222-3333-4444-555555555555"), "");
        host.runServices();
        List<Region> entered = new ArrayList<>(beaconManager.getMonitoredRegions());
        // Only the first monitoring notifier is called, once for each region.
        for (Region region : entered) {
            beaconManager.getMonitoringNotifiers().iterator().next().didEnterRegion(region);
        }
        for (Region region : entered) {
            for (RangeNotifier notifier : new ArrayList<>(beaconManager.getRangingNotifiers())) {
                notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(3, 14)), region);
            }
        }
        host.runServices();
        assertEquals(2, host.tasks("LocationMonitoringEventTask").size());
        assertTrue(beaconManager.getRangingNotifiers().isEmpty());
    }

    @Test
    public void regionsAskedForBeforeTheBeaconServiceConnectsAreStartedOnceItHas() {
        // Scanning in the library's own service, as before Android 8. As on a device, the start
        // command comes before that service's bind has connected.
        beaconManager.setEnableScheduledScanJobs(false);
        List<Integer> received = new ArrayList<>();
        // Any bind to BeaconService is answered with this Messenger's binder, so the library's
        // monitor and range requests arrive as messages on the main looper.
        shadowOf(host.application).setComponentNameAndServiceForBindService(new ComponentName(host.application, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper(), message -> received.add(message.what))).getBinder());
        BeaconMonitoringService monitoring = Robolectric.buildService(BeaconMonitoringService.class).get();
        monitoring.onCreate();
        // The services are created and started directly, so their start commands run before the
        // binding has delivered its connection.
        monitoring.onStartCommand(new Intent("beacon_monitoring").putExtra("beacon_regions", new String[]{UUID}), 0, 1);
        BeaconRangingService ranging = Robolectric.buildService(BeaconRangingService.class).get();
        ranging.onCreate();
        ranging.onStartCommand(new Intent("beacon_ranging").putExtra("beacon_regions", new String[]{UUID}), 0, 1);
        host.idle(Duration.ZERO);
        // Both requests still reach the service once it connects, so regions asked for early are
        // kept and started then and are not dropped.
        assertTrue(received.contains(BeaconService.MSG_START_MONITORING));
        assertTrue(received.contains(BeaconService.MSG_START_RANGING));
    }

    @Test
    public void monitoringKeepsOnlyTheRegionsLastAskedForAndIgnoresAnEmptyList() {
        String other = "11111111-2222-3333-4444-555555555555";
        module.startMonitoring(regions(UUID, other), "");
        host.runServices();
        // A second request replaces the first set: UUID stops being monitored and only other
        // remains.
        module.startMonitoring(regions(other), "");
        host.runServices();
        assertEquals(Collections.singletonList(other), monitoredIds());

        // An empty list changes neither the monitored regions nor the saved set.
        module.startMonitoring(regions(), "");
        host.runServices();
        assertEquals(Collections.singletonList(other), monitoredIds());
        assertEquals(Collections.singleton(other), PreferencesHelper.getPreferences(host.application).getStringSet("beacons", null));
    }

    @Test
    public void rangingEmitsEachResultThenAnEmptyArrayAndStops() {
        // The library's default model, as its scan sets it.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // Ranging runs for 5 seconds and emits each result as BeaconsDidRange.
        module.startRanging(regions(UUID), 5);
        host.runServices();
        Region region = new Region("example-" + UUID, Identifier.parse(UUID), null, null);
        // The result is delivered through every ranging notifier the module registered.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(1, 7)), region);
        }
        host.idle(Duration.ZERO);
        List<?> first = (List<?>) host.emitted("BeaconsDidRange").get(0);
        Map<?, ?> beacon = (Map<?, ?>) first.get(0);
        assertEquals(UUID, beacon.get("uuid"));
        assertEquals(1, beacon.get("major"));
        assertEquals(7, beacon.get("minor"));
        // Distance is emitted as a string. With rssi -70 and txPower -59 the ratio is about 1.186,
        // and 0.42093 × 1.186^6.9476 + 0.54992 ≈ 1.930 metres.
        assertEquals(1.930, Double.parseDouble((String) beacon.get("distance")), 0.001);

        // When the 5 seconds are up the module emits an empty array as a final result and the
        // ranging service stops.
        host.idle(Duration.ofSeconds(5));
        host.runServices();
        assertEquals(Collections.emptyList(), host.emitted("BeaconsDidRange").get(1));
        assertNull(host.service(BeaconRangingService.class));
    }

    @Test
    public void bootResumesEveryFlaggedServiceAndTheButtonSetup() {
        // These are the flags the module saves when its features start, and on boot they decide
        // what is resumed.
        PreferencesHelper.getEditor(host.application).putStringSet("beacons", new HashSet<>(Collections.singleton(UUID)))
                .putBoolean("gps_tracking", true).putBoolean("light_gps_tracking", true)
                .putBoolean("button_press_detection", true).commit();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Idling delivers the boot broadcast to the module's receiver, and runServices then starts
        // the services it queued.
        host.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle(Duration.ZERO);
        host.runServices();
        assertNotNull(host.service(GpsTrackingService.class));
        assertNotNull(host.service(SpectralinkButtonService.class));
        assertEquals(Collections.singletonList(UUID), monitoredIds());
        // Exactly one GPS request is registered through a PendingIntent once both tracking flags
        // have been resumed.
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
    }
}
