/*
 * Supplies React Native with the app's native modules, each built on the same React context.
 */
package de.bradalor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import de.bradalor.mobile.location.LocationUpdaterModule;
import de.bradalor.mobile.loneworker.LoneWorkerModule;
import de.bradalor.mobile.multifunction.button.MultifunctionButtonModule;
import de.bradalor.mobile.nfc.NfcModule;
import de.bradalor.mobile.notification.NotificationModule;
import de.bradalor.mobile.timer.BackgroundTimerModule;
import de.bradalor.mobile.wakelock.WakeLockModule;
import de.bradalor.mobile.wear.WearModule;

import java.util.Arrays;
import java.util.List;

/**
 * Registers every native module of the app with React Native.
 */
public class MobilePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // LoneWorkerModule comes from getInstance rather than a constructor, so a second call to
        // this method shares that instance. TestHost.module returns the first instance of a class,
        // so each class should appear only once. Arrays.asList gives a fixed-size list.
        return Arrays.asList(
                new LocationUpdaterModule(reactContext),
                LoneWorkerModule.getInstance(reactContext),
                new NotificationModule(reactContext),
                new MultifunctionButtonModule(reactContext),
                new NfcModule(reactContext),
                new BackgroundTimerModule(reactContext),
                new WakeLockModule(reactContext),
                new WearModule(reactContext));
    }
}
