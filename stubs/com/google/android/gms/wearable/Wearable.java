// Stand-in for the Wearable API of Play services, which reaches no watch here: it plays one paired
// watch that runs the companion app. Only the members this project calls.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final CapabilityClient capabilityClient = new CapabilityClient();
    private static final MessageClient messageClient = new MessageClient(capabilityClient);

    /**
     * The context is ignored in this stub, where the real Wearable builds its client from it.
     */
    public static CapabilityClient getCapabilityClient(Context context) {
        return capabilityClient;
    }

    public static MessageClient getMessageClient(Context context) {
        return messageClient;
    }
}
