// Stand-in for the Wearable API of Play services, which reaches no watch here: it plays one paired
// watch that runs the companion app. Only the members this project calls.
// What is sent to the watch is kept per path in receivedByWatch. The watch answers
// "/request_info" with a "/user_info" message built from what was synced to it and its node id.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public final Map<String, String> receivedByWatch = new ConcurrentHashMap<>();

    private final CapabilityClient capabilityClient;
    private final List<OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();

    MessageClient(CapabilityClient capabilityClient) {
        this.capabilityClient = capabilityClient;
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Node node = capabilityClient.findNode(nodeId);
        if (node == null) {
            // An unknown node fails the task with an IllegalStateException in this stub, where the
            // real client fails it with an ApiException.
            return Tasks.forException(new IllegalStateException("Node " + nodeId + " is not connected"));
        }
        receivedByWatch.put(path, data == null ? "" : new String(data, StandardCharsets.UTF_8));
        if ("/request_info".equals(path)) {
            Map<String, String> userInfo = new LinkedHashMap<>();
            putIfSynced(userInfo, "e", "/base_url");
            putIfSynced(userInfo, "d", "/username");
            userInfo.put("f", node.getId());
            MessageEvent reply = new MessageEvent("/user_info", new Gson().toJson(userInfo).getBytes(StandardCharsets.UTF_8));
            new Handler(Looper.getMainLooper()).post(() -> {
                for (OnMessageReceivedListener listener : listeners) {
                    listener.onMessageReceived(reply);
                }
            });
        }
        // The task's value here is the number of paths the watch holds, where the real client
        // gives the request id of the sent message.
        return Tasks.forResult(receivedByWatch.size());
    }

    private void putIfSynced(Map<String, String> userInfo, String key, String path) {
        String value = receivedByWatch.get(path);
        if (value != null) {
            userInfo.put(key, value);
        }
    }
}
