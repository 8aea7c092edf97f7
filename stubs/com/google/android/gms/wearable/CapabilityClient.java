// Stand-in for the Wearable API of Play services, which reaches no watch here: it plays one paired
// watch that runs the companion app. Only the members this project calls.
// The example or a test pairs the watch with pair(); every paired node runs the companion app.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    private final Set<Node> pairedNodes = new LinkedHashSet<>();

    public void pair(Node node) {
        pairedNodes.add(node);
    }

    Node findNode(String nodeId) {
        for (Node node : pairedNodes) {
            if (node.getId().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Ignores both arguments; Play services would drop unreachable nodes under FILTER_REACHABLE.
     */
    public Task<CapabilityInfo> getCapability(String capability, int filter) {
        Set<Node> nodes = new LinkedHashSet<>(pairedNodes);
        return Tasks.forResult(() -> nodes);
    }
}
