// Stand-in for React Native, which cannot run here: only the members this project calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String message, Throwable throwable);

    void reject(Throwable throwable);
}
