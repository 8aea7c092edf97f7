// Stand-in for React Native, which cannot run here: only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
