/*
 * Bridges React Native JavaScript, under the name Wear, to the Wearable APIs for watches that
 * advertise the capability below. JavaScript lists reachable watches, pushes settings to one node
 * and subscribes to messages, while WearSync does the sending and turns user-info replies into
 * events. Listing watches also asks a watch for its user info, and that reply reaches
 * onMessageReceived only while this module is subscribed.
 */
package de.bradalor.mobile.wear;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.ExecutionException;

public class WearModule extends ReactContextBaseJavaModule implements MessageClient.OnMessageReceivedListener {

    /**
     * Capability the watch app must advertise; WearSync also uses it to pick the node it asks for
     * user info.
     */
    public static final String CAPABILITY_WEAR_APP = "verify_remote_wear_app";

    private static final String TAG = "WearModule";

    public WearModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Get all connected watches which runs the companion wear
     * app
     *
     * @param callback to invoke with all connected watches
     */
    @ReactMethod
    public void getAvailableWatches(Callback callback) {
        try {
            // Tasks.await blocks the calling thread until the query completes.
            CapabilityInfo info = Tasks.await(Wearable.getCapabilityClient(getReactApplicationContext()).getCapability(CAPABILITY_WEAR_APP, CapabilityClient.FILTER_REACHABLE));
            // Each reachable node becomes one map with id and displayName, so two reachable
            // watches yield a two-element array.
            WritableArray watches = new WritableNativeArray();
            for (Node node : info.getNodes()) {
                WritableMap watch = new WritableNativeMap();
                watch.putString("id", node.getId());
                watch.putString("displayName", node.getDisplayName());
                watches.pushMap(watch);
            }
            // Starts the user-info request as a background task and does not wait for it, so the
            // callback never depends on the watch answering.
            WearSync.requestWatchInfo(getReactApplicationContext());
            callback.invoke(watches);
        } catch (ExecutionException | InterruptedException ex) {
            Log.e(TAG, "Could not get available watches");
            // No watch could be asked, so none is listed.
            callback.invoke(new WritableNativeArray());
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Payload bytes are decoded with the platform default charset, and WearSync acts only on
        // the /user_info path.
        WearSync.handleUserInfo(getReactApplicationContext(), messageEvent.getPath(), new String(messageEvent.getData()));
    }

    @ReactMethod
    public void subscribeToMessages() {
        Wearable.getMessageClient(getReactApplicationContext()).addListener(this);
    }

    @ReactMethod
    public void sync(String node, String baseUrl, String userName, String token, String refreshToken) {
        // A background task sends the four values as separate messages to the node, in this
        // argument order; send failures never reach JavaScript.
        WearSync.syncSettings(getReactApplicationContext(), node, baseUrl, userName, token, refreshToken);
    }

    @ReactMethod
    public void unsubscribeFromMessages() {
        Wearable.getMessageClient(getReactApplicationContext()).removeListener(this);
    }

    @Override
    public String getName() {
        return "Wear";
    }
}
