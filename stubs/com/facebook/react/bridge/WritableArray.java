// Stand-in for React Native, which cannot run here: only the members this project calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(WritableMap map);
}
