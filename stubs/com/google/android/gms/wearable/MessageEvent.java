// Stand-in for the Wearable API of Play services, which reaches no watch here: it plays one paired
// watch that runs the companion app. Only the members this project calls.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
