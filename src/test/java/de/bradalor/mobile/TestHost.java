/*
 * Gives tests one Android application and React context, creates the modules through
 * MobilePackage, and plays the system's part around them. runServices loops over the intents the
 * modules started or stopped, creating one controller per service class and destroying services
 * that stop. idle and await advance the main looper, idle by simulated time and await until a
 * condition holds. emitted and tasks read back what reached JS. The constructor must run before
 * any module exists, since it clears the singletons that the modules and the beacon library keep.
 */
package de.bradalor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import de.bradalor.mobile.loneworker.LoneWorkerModule;
import de.seccomalert.mobile.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the example: React Native creates the modules through the
 * app's package and calls them, Android starts and stops the services they ask for.
 */
public class TestHost {
    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(application);
    public final List<NativeModule> modules;
    /**
     * Running services, keyed by class name, with one instance per class as on Android.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Start ids count up across every start, so each command gets a new one.
     */
    private int startId;

    public TestHost() {
        // These keep their first instance for the life of the process, which here spans many
        // tests; each test is a fresh start of the app.
        ReflectionHelpers.setStaticField(LoneWorkerModule.class, "instance", null);
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        // Also clears the beacon library's static distance calculator.
        Beacon.setDistanceCalculator(null);
        // Without this, tasks started by earlier tests would show up in tasks().
        HeadlessJsTaskService.startedTasks.clear();
        // Declares Bluetooth LE, so the beacon code sees a capable device.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The device plays the app's alarm sound, a minute long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Uri.parse("android.resource://"
                + application.getPackageName() + "/" + R.raw.man_down_warning_alarm)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Modules are built last, after the resets, as React Native would build them through the
        // app's package.
        modules = new MobilePackage().createNativeModules(reactContext);
    }

    public <T> T module(Class<T> type) {
        for (NativeModule module : modules) {
            // isInstance also matches subclasses, and the first match wins.
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError(type + " is not registered");
    }

    /**
     * Runs what is due on the main thread and starts or stops the services asked for, as Android
     * would, until nothing more is asked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void runServices() {
        // Main-thread work runs first, since it may start or stop services.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that has stopped itself, during a start command or later, is destroyed.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf((Service) services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        Intent intent = shadowOf(application).getNextStartedService();
        // A start with no component, an implicit one, is consumed and dropped: neither branch
        // below takes it, and the recursion moves on to the next intent.
        if (intent != null && intent.getComponent() != null) {
            String name = intent.getComponent().getClassName();
            ServiceController controller = services.get(name);
            // A service is created once and later starts reuse it, as Android calls onStartCommand
            // again on a running service.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } else if (intent == null && (intent = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        } else if (intent == null) {
            // Nothing was started or stopped, so the loop ends; every other round handles one
            // intent and recurses.
            return;
        }
        runServices();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type.getName());
        // Null when the service is not running.
        return controller == null ? null : type.cast(controller.get());
    }

    public void idle(Duration duration) {
        // Advances the looper's simulated clock, running everything that falls due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Lets the main thread run until the condition holds, for work that other threads hand back.
     */
    public void await(BooleanSupplier condition) {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds of real time, and each
        // round idles the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public List<Object> emitted(String eventName) {
        List<Object> data = new ArrayList<>();
        // Each emitted event is a pair of name and data, kept in the order it was emitted.
        for (Object[] event : reactContext.emittedEvents) {
            if (eventName.equals(event[0])) {
                data.add(event[1]);
            }
        }
        return data;
    }

    public List<Map<String, Object>> tasks(String taskKey) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (HeadlessJsTaskConfig task : HeadlessJsTaskService.startedTasks) {
            if (taskKey.equals(task.getTaskKey())) {
                // getData is cast unchecked to a map.
                data.add((Map<String, Object>) task.getData());
            }
        }
        return data;
    }

    /**
     * What JS would pass as a promise or callback; it keeps the answer.
     */
    public static class Answer implements Promise, Callback {
        /**
         * Values accumulate across calls, so a reused Answer keeps its first result at index 0.
         */
        public final List<Object> values = new ArrayList<>();
        public Throwable error;

        @Override
        public void resolve(Object value) {
            values.add(value);
        }

        @Override
        public void reject(String message, Throwable throwable) {
            // A later rejection replaces an earlier error.
            error = throwable;
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
        }

        @Override
        public void invoke(Object... args) {
            // A callback keeps only its first argument, or null when it is called with none.
            values.add(args.length == 0 ? null : args[0]);
        }
    }
}
