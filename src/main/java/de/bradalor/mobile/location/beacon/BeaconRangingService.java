/*
 * Android service that keeps the AltBeacon manager ranging a requested set of UUID-only regions
 * and broadcasts every non-empty ranging result within the app. A start command with the ranging
 * action names the UUIDs: ranged regions not named are stopped and all named ones are started.
 * Each non-empty result is turned into RangedBeacon objects that carry a distance and is sent as a
 * local broadcast. As in the monitoring service, a command that fails before the manager connects
 * is stored and replayed on connect.
 */
package de.bradalor.mobile.location.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconRangingService extends Service implements BeaconConsumer {
    private static final String TAG = BeaconRangingService.class.getSimpleName();
    private BeaconManager beaconManager;
    private RangingBroadcastListener rangingListener;
    /**
     * A start command that came before the bind connected; it is run again once it has.
     */
    private Intent unboundIntent;

    @Override
    public void onBeaconServiceConnect() {
        rangingListener = new RangingBroadcastListener();
        // Unlike the monitoring service, the range notifier stays registered for the whole
        // connection, so every ranged region reports through it.
        beaconManager.addRangeNotifier(rangingListener);
        if (unboundIntent != null) {
            Intent intent = unboundIntent;
            unboundIntent = null;
            onStartCommand(intent, 0, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        beaconManager = BeaconManager.getInstanceForApplication(this);
        List<BeaconParser> parsers = beaconManager.getBeaconParsers();
        BeaconParser parser = new BeaconParser();
        // Appends the same layout as the monitoring service to the manager's application-wide
        // parser list.
        parser.setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
        parsers.add(parser);
        beaconManager.bind(this);
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding so callbacks stop reaching this instance.
        beaconManager.removeRangeNotifier(rangingListener);
        beaconManager.unbind(this);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No foreground notification is started here, unlike the monitoring and GPS services.
        if (null != intent && "beacon_ranging".equals(intent.getAction())) {
            String[] regions = intent.getStringArrayExtra("beacon_regions");

            // A missing extra leaves ranging unchanged, while an empty array stops every ranged
            // region.
            if(null != regions) {
                try {
                    List<String> requestedRegions = Arrays.asList(regions);

                    // Example: ranging {A, B} and requested [B, C] stop A and start B and C;
                    // matching uses the first identifier's string.
                    for(Region r : beaconManager.getRangedRegions()) {
                        if(!requestedRegions.contains(r.getId1().toString())) {
                            beaconManager.stopRangingBeaconsInRegion(r);
                        }
                    }

                    for (String r : requestedRegions) {
                        // Uses the same id pattern as the monitoring service, so one UUID gets the
                        // same region id in both; null major and minor match any beacon with that
                        // UUID.
                        beaconManager.startRangingBeaconsInRegion(new Region(String.format("example-%s", r), Identifier.parse(r), null, null));
                    }
                } catch(RemoteException e) {
                    Log.e(TAG, "Could not start ranging");
                    // Only the latest failed command is kept for replay on connect.
                    unboundIntent = intent;
                }
            }
        }

        return Service.START_STICKY;
    }

    private class RangingBroadcastListener implements RangeNotifier {

        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
            // Collect all beacons from collection

            if (collection.size() == 0) {
                // Empty results are dropped, so no broadcast ever carries an empty array.
                return;
            }

            // Receivers registered with LocalBroadcastManager for this action get the array under
            // the beacon_region extra, and delivery stays inside this app's process.
            Intent rangingIntent = new Intent("range_action");
            // The array goes in as a Serializable extra, which RangedBeacon gets from
            // BeaconIdentity.
            rangingIntent.putExtra("beacon_region", toRangedBeacons(collection));
            LocalBroadcastManager.getInstance(BeaconRangingService.this).sendBroadcast(rangingIntent);
        }

        /**
         * Sizes the array from the collection and fills it by walking one iterator, so the
         * collection must not change size during the call.
         */
        private RangedBeacon[] toRangedBeacons(Collection<Beacon> collection) {
            RangedBeacon[] beacons = new RangedBeacon[collection.size()];
            Iterator<Beacon> i = collection.iterator();

            for (int x = 0; x < collection.size(); x++) {
                Beacon beacon = i.next();

                // The distance is the library's estimate for that beacon.
                beacons[x] = new RangedBeacon(beacon.getId1().toString(), beacon.getId2().toInt(), beacon.getId3().toInt(), beacon.getDistance());
            }

            return beacons;
        }
    }
}
