/*
 * Wraps one EventBus, built at class load, in a shared instance whose static register and post
 * methods forward to it.
 */
package app.miraren.support;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {

    public static final EventBusHolder instance = new EventBusHolder();

    public EventBus bus;

    public EventBusHolder() {
        this.bus = EventBus.builder().build();
    }

    public static void register(Object object) {
        instance.bus.register(object);
    }

    public static void post(Object event) {
        instance.bus.post(event);
    }
}
