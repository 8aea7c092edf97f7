/*
 * Foreground Android service that keeps the AltBeacon manager monitoring a set of regions, each
 * keyed only by a UUID, and reports a region entry once a beacon is actually seen there. A start
 * command with the monitoring action carries the wanted UUIDs: regions no longer wanted are
 * dropped and all requested ones are started. When a UUID-only region is entered, the monitor
 * listener starts ranging it with the shared range listener, which dispatches one RegionDidEnter
 * event for the first beacon found and then stops ranging that region. A command that fails before
 * the manager is bound is kept and replayed from onBeaconServiceConnect.
 */
package de.bradalor.mobile.location.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import de.bradalor.mobile.location.LocationEvent;
import de.bradalor.mobile.location.LocationEventDispatcher;
import de.bradalor.mobile.notification.ServiceNotification;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconMonitoringService extends Service implements BeaconConsumer {
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();

    private BeaconManager beaconManager;
    private EnterRangingListener rangingListener;
    private RegionMonitorListener monitoringListener;
    private ServiceNotification notificationHelper;
    /**
     * A start command that came before the bind connected; it is run again once it has.
     */
    private Intent unboundIntent;

    @Override
    public void onCreate() {
        // The manager is one instance for the whole application, so the parser appended below goes
        // into the list every other user of the manager sees.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        List<BeaconParser> parsers = beaconManager.getBeaconParsers();
        BeaconParser parser = new BeaconParser();
        parser.setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
        parsers.add(parser);
        // Binding completes later, in onBeaconServiceConnect; until then region calls in
        // onStartCommand may throw, and the catch there keeps the intent for replay.
        beaconManager.bind(this);
    }

    @Override
    public void onDestroy() {
        // Both notifiers are removed before unbinding so the shared manager stops calling into
        // this destroyed instance.
        beaconManager.removeRangeNotifier(rangingListener);
        beaconManager.removeMonitorNotifier(monitoringListener);
        beaconManager.unbind(this);

        // Only set once a monitoring command has started the foreground notification.
        if (null != this.notificationHelper) {
            this.notificationHelper.update();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or the null intent of a sticky restart, keeps the service alive
        // without touching regions.
        if (null != intent && "beacon_monitoring".equals(intent.getAction())) {
            this.notificationHelper = new ServiceNotification(this);
            this.notificationHelper.refresh();
            // A new notification helper is made on every matching command and replaces any earlier
            // one.
            startForeground(4, this.notificationHelper.build());
            String[] regions = intent.getStringArrayExtra("beacon_regions");

            // A missing extra leaves monitoring unchanged, while an empty array stops every
            // monitored region and starts none.
            if(null != regions) {
                try {
                    List<String> requestedRegions = Arrays.asList(regions);

                    // Stop monitoring regions that are not requested anymore
                    for(Region r : beaconManager.getMonitoredRegions()) {
                        // Matching is by the first identifier's string form. Example: monitored
                        // {A, B} and requested [B, C] stop A, then start B and C.
                        if (!requestedRegions.contains(r.getId1().toString())) {
                            beaconManager.stopMonitoringBeaconsInRegion(r);
                        }
                    }

                    // Monitor all requested regions
                    for (String r : requestedRegions) {
                        // The unique id is built from the UUID, so re-requesting B gives the same
                        // id as before; major and minor are null, so any beacon with that UUID
                        // matches.
                        beaconManager.startMonitoringBeaconsInRegion(new Region(String.format("example-%s", r), Identifier.parse(r), null, null));
                    }
                } catch(RemoteException e) {
                    Log.e(TAG, "Could not start monitoring");
                    // Only the latest failed command is kept; an earlier stored one is
                    // overwritten.
                    unboundIntent = intent;
                }
            }
        }

        // After the system kills the service it recreates it with a null intent, which the action
        // check above ignores.
        return Service.START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect() {
        rangingListener = new EnterRangingListener();
        monitoringListener = new RegionMonitorListener();
        // Only the monitor notifier is registered up front. The range notifier is added on region
        // entry and removed once no entered region awaits its first non-empty result.
        beaconManager.addMonitorNotifier(monitoringListener);
        // The field is cleared before the replay, so a replay that fails again stores the intent
        // anew instead of being lost.
        if (unboundIntent != null) {
            Intent intent = unboundIntent;
            unboundIntent = null;
            onStartCommand(intent, 0, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No clients bind to it; it runs only as a started service.
        return null;
    }

    /**
     * Only entry has an effect: exit and state changes are ignored.
     */
    private class RegionMonitorListener implements MonitorNotifier {
        @Override
        public void didExitRegion(Region region) {

        }

        @Override
        public void didEnterRegion(Region region) {
            try {
                // Only regions with a UUID and no major or minor, the shape onStartCommand
                // creates, are ranged; ranging then finds the concrete beacon whose identity is
                // reported.
                if (region.getId1() != null && region.getId2() == null && region.getId3() == null) {
                    beaconManager.addRangeNotifier(rangingListener);
                    beaconManager.startRangingBeaconsInRegion(region);
                }
            } catch(RemoteException e) {
                Log.e(TAG, "Failed to start ranging");
            }
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {

        }
    }

    /**
     * Works once per region: the first non-empty ranging result yields the event and ends ranging
     * for that region, while empty results leave ranging running.
     */
    private class EnterRangingListener implements RangeNotifier {

        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
            // If one beacon is in range call the region did enter event, that's it!
            if (collection.size() > 0) {
                // Only the first beacon in iteration order is reported; any other beacons in the
                // same result are dropped.
                Beacon beacon = collection.iterator().next();

                // Major and minor come from the second and third identifiers, so the beacon must
                // have been parsed with three identifiers; the location argument is null for
                // beacon events.
                LocationEventDispatcher.dispatchEvent(BeaconMonitoringService.this, LocationEvent.RegionDidEnter, new BeaconIdentity(beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt()), null);

                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                    // The notifier is shared, so it stays while another entered region is ranged.
                    if (beaconManager.getRangedRegions().isEmpty()) {
                        beaconManager.removeRangeNotifier(rangingListener);
                    }
                } catch(RemoteException e) {
                    Log.e(TAG, "Could not stop ranging");
                }
            }
        }
    }
}
