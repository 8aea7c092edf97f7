// Stand-in for React Native, which cannot run here: only the members this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public void pushMap(WritableMap map) {
        add(map);
    }
}
