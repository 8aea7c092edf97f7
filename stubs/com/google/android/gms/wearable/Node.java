// Stand-in for the Wearable API of Play services, which reaches no watch here: it plays one paired
// watch that runs the companion app. Only the members this project calls.
package com.google.android.gms.wearable;

public class Node {
    private final String id;
    private final String displayName;

    public Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
