// Stand-in for the Wearable API of Play services, which reaches no watch here: it plays one paired
// watch that runs the companion app. Only the members this project calls.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    Set<Node> getNodes();
}
