/*
 * Drives three modules through TestHost as React Native would and checks their effects on Android
 * and on the watch link. The timer test steps simulated time to either side of the delay. The
 * wake-lock test switches the screen's interactive state. The watch test pairs a node, syncs
 * credentials, lists the watches and follows the user_info that comes back, then checks that
 * unsubscribing stops it.
 */
package de.bradalor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import de.bradalor.mobile.timer.BackgroundTimerModule;
import de.bradalor.mobile.wakelock.WakeLockModule;
import de.bradalor.mobile.wear.WearModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HostModulesTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own host and freshly reset
     * singletons.
     */
    private final TestHost host = new TestHost();

    @Test
    public void aScheduledTaskCallsBackOnceAfterTheDelay() {
        TestHost.Answer answer = new TestHost.Answer();
        host.module(BackgroundTimerModule.class).scheduleTask(1500, answer);
        host.idle(Duration.ofMillis(1499));
        assertTrue(answer.values.isEmpty());
        // Ten more seconds still give exactly one answer, so the task does not repeat.
        host.idle(Duration.ofSeconds(10));
        assertEquals(1, answer.values.size());
    }

    @Test
    public void wakeUpTurnsTheScreenOnOnlyWhenItIsOff() {
        PowerManager powerManager = host.application.getSystemService(PowerManager.class);
        WakeLockModule module = host.module(WakeLockModule.class);
        module.wakeUp();
        // Robolectric's screen starts out interactive, so the first wakeUp takes no wake lock.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        shadowOf(powerManager).setIsInteractive(false);
        module.wakeUp();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Bright screen, turned on when acquired, staying on briefly after release.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
    }

    @Test
    public void thePairedWatchIsListedSyncedAndAnswersWithItsUserInfo() throws Exception {
        Wearable.getCapabilityClient(host.application).pair(new Node("watch-1", "Field watch"));
        MessageClient watch = Wearable.getMessageClient(host.application);
        WearModule module = host.module(WearModule.class);
        module.subscribeToMessages();
        module.sync("watch-1", "https://server.test", "anna", "token-1", "refresh-1");
        // The messages may reach the watch asynchronously, so the test waits for the last path to
        // arrive.
        host.await(() -> watch.receivedByWatch.containsKey("/refresh_token"));
        assertEquals("https://server.test", watch.receivedByWatch.get("/base_url"));
        assertEquals("anna", watch.receivedByWatch.get("/username"));
        assertEquals("token-1", watch.receivedByWatch.get("/token"));
        assertEquals("refresh-1", watch.receivedByWatch.get("/refresh_token"));

        TestHost.Answer watches = new TestHost.Answer();
        // React Native calls module methods off the main thread, so the test does too, and join
        // waits for the call to return.
        Thread bridge = new Thread(() -> module.getAvailableWatches(watches));
        bridge.start();
        bridge.join();
        // The first answer is a list of watches, each a map with id and displayName.
        Map<?, ?> listed = (Map<?, ?>) ((java.util.List<?>) watches.values.get(0)).get(0);
        assertEquals("watch-1", listed.get("id"));
        assertEquals("Field watch", listed.get("displayName"));
        host.await(() -> !host.emitted("user_info").isEmpty());
        // user_info carries the synced address, the user name and the watch id as JSON.
        assertEquals("{\"e\":\"https://server.test\",\"d\":\"anna\",\"f\":\"watch-1\"}", host.emitted("user_info").get(0));

        // A second sync replaces every value, and the next listing's user_info shows the new ones.
        module.sync("watch-1", "https://other.test", "ben", "token-2", "refresh-2");
        host.await(() -> "refresh-2".equals(watch.receivedByWatch.get("/refresh_token")));
        bridge = new Thread(() -> module.getAvailableWatches(watches));
        bridge.start();
        bridge.join();
        host.await(() -> host.emitted("user_info").size() == 2);
        assertEquals("{\"e\":\"https://other.test\",\"d\":\"ben\",\"f\":\"watch-1\"}", host.emitted("user_info").get(1));

        module.unsubscribeFromMessages();
        List<MessageEvent> replies = new CopyOnWriteArrayList<>();
        MessageClient.OnMessageReceivedListener test = replies::add;
        // The test's own listener proves the watch still replies, so the unchanged count of two
        // shows the module no longer handles replies after unsubscribing.
        watch.addListener(test);
        bridge = new Thread(() -> module.getAvailableWatches(watches));
        bridge.start();
        bridge.join();
        host.await(() -> !replies.isEmpty());
        assertEquals(2, host.emitted("user_info").size());
        watch.removeListener(test);
    }
}
