// Stand-in for React Native, which cannot run here: only the members this project calls.
// What would reach JS through the event emitter is kept in emittedEvents as {name, data}.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    public final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> emittedEvents.add(new Object[]{eventName, data});

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Any other interface throws ClassCastException here; React Native proxies each registered JS
     * module.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
