package de.bradalor.mobile.wear;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.util.Set;
import java.util.concurrent.ExecutionException;

public class WearSync {

    /**
     * Sends a message to the specified node
     *
     * @param context   to send to
     * @param node      to send to
     * @param path      the path to use
     * @param msg       the message
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private static void sendWearData(Context context, String node, String path, String msg) throws ExecutionException, InterruptedException {
        // A null msg sends the message with no payload. The call blocks until the send finishes,
        // so it must not run on the main thread.
        Tasks.await(Wearable.getMessageClient(context).sendMessage(node, path, msg != null ? msg.getBytes() : null));
    }

    /**
     * Handles the user-info request by the watch.
     * All arguments are current info about
     * configured user an environment.
     *
     * @param context the react context
     * @param path    the path of the message
     * @param msg     the message
     */
    public static void handleUserInfo(ReactContext context, String path, String msg) {
        // Only the /user_info path is handled, and messages on any other path are dropped.
        if ("/user_info".equals(path)) {
            UserInfo userInfo = new Gson().fromJson(msg, UserInfo.class);
            WritableMap map = new WritableNativeMap();
            map.putString("user_name", userInfo.getUserName());
            map.putString("base_url", userInfo.getBaseUrl());
            map.putString("node", userInfo.getNode());
            // The raw JSON string from the watch is emitted to JS as the user_info event.
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("user_info", msg);
        }
    }

    /**
     * Requests the watch information (user data)
     *
     * @param context the react context
     */
    public static void requestWatchInfo(Context context) {
        // This runs in an AsyncTask because sendWearData blocks.
        new RequestInfoTask().execute(context);
    }

    /**
     * Sync the settings to the specified wear-node
     *
     * @param context      react context
     * @param node         the id of the wear node
     * @param baseUrl      base url of the server instance
     * @param userName     name of the user
     * @param token        access token
     * @param refreshToken refresh token
     */
    public static void syncSettings(Context context, String node, String baseUrl, String userName, String token, String refreshToken) {
        // The argument order must match the indices read in SyncSettingsTask: context, node,
        // baseUrl, userName, token, refreshToken.
        new SyncSettingsTask().execute(context, node, baseUrl, userName, token, refreshToken);
    }

    private static class SyncSettingsTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            try {
                Context context = (Context) objects[0];
                String node = (String) objects[1];
                // Each value goes to its own path, one send after another. If one send fails, the
                // remaining sends are skipped.
                sendWearData(context, node, "/base_url", (String) objects[2]);
                sendWearData(context, node, "/username", (String) objects[3]);
                sendWearData(context, node, "/token", (String) objects[4]);
                sendWearData(context, node, "/refresh_token", (String) objects[5]);
            } catch (ExecutionException | InterruptedException ignored) {
            }
            return null;
        }
    }

    private static class RequestInfoTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... contexts) {
            // Every node that has the capability counts, whether reachable or not. Only the first
            // node the set yields receives the request.
            Task<CapabilityInfo> capabilityInfoTask = Wearable.getCapabilityClient(contexts[0]).getCapability(WearModule.CAPABILITY_WEAR_APP, CapabilityClient.FILTER_ALL);
            try {
                CapabilityInfo capability = Tasks.await(capabilityInfoTask);
                Set<Node> nodes = capability.getNodes();
                if (nodes != null && nodes.size() > 0) {
                    String node = nodes.iterator().next().getId();
                    sendWearData(contexts[0], node, "/request_info", null);
                }
            } catch (ExecutionException | InterruptedException ignored) {
            }
            return null;
        }
    }
}
