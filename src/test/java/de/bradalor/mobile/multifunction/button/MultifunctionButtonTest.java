/*
 * Robolectric tests for multifunction button detection. Starting detection through the module
 * brings up SpectralinkButtonService in the foreground. Vendor broadcasts then become headless
 * MultifunctionButtonEventTask starts whose data names the button, and stopping detection takes
 * the service down and clears the stored flag. The second test calls MultifunctionButtonReceiver
 * directly through press(), which reads only the "button" extra of the service start it caused.
 * That checks the vendor-to-button mapping and the connection-token gate without running any
 * service.
 */
package de.bradalor.mobile.multifunction.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;

import de.bradalor.mobile.TestHost;
import de.bradalor.mobile.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MultifunctionButtonTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets a fresh host and
     * module.
     */
    private final TestHost host = new TestHost();
    private final MultifunctionButtonModule module = host.module(MultifunctionButtonModule.class);

    /**
     * commit() writes synchronously, so the receiver already sees the token on the next press.
     */
    private void storeToken(String token) {
        PreferencesHelper.getEditor(host.application).putString("CONNECTION_TOKEN_KEY", token).commit();
    }

    /**
     * Apollo intents carry the key state as EXTRA_TEXT; in the mapping test only "keyrelease"
     * yields a button.
     */
    private Intent apollo(String action, String state) {
        return new Intent(action).putExtra(Intent.EXTRA_TEXT, state);
    }

    private Intent ascom(int keyCode) {
        return new Intent(SpectralinkButtonService.ASCOM_BUTTON_PRESS_ACTION)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * getNextStartedService takes the start off Robolectric's queue, so each call sees only the
     * start its own press made, or null when the receiver started nothing.
     */
    private String press(Intent intent) {
        new MultifunctionButtonReceiver().onReceive(host.application, intent);
        Intent started = shadowOf(host.application).getNextStartedService();
        return started == null ? null : started.getStringExtra("button");
    }

    @Test
    public void aPressReachesTheHeadlessTaskWithTheButtonName() {
        storeToken("secret");
        module.startPressDetection();
        host.runServices();
        Notification notification = shadowOf(host.service(SpectralinkButtonService.class)).getLastForegroundNotification();
        assertEquals("Button press detection is on", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        host.application.sendBroadcast(apollo(SpectralinkButtonService.APOLLO_BUTTON_SOS_ACTION, "keyrelease"));
        host.application.sendBroadcast(new Intent(SpectralinkButtonService.ECOM_BUTTON_PTT_ACTION));
        // Each poll runs pending services again until both broadcasts have become tasks; the set
        // comparison below leaves their order open.
        host.await(() -> {
            host.runServices();
            return host.tasks("MultifunctionButtonEventTask").size() == 2;
        });
        assertEquals(Set.of("{button=sos}", "{button=ptt}"), Set.of(host.tasks("MultifunctionButtonEventTask").get(0).toString(),
                host.tasks("MultifunctionButtonEventTask").get(1).toString()));
        // The tasks started while the service still holds the foreground for its pause.
        assertNotNull(host.service(MultifunctionButtonService.class));
        // Then wait for MultifunctionButtonService to stop once its foreground pause is over.
        host.await(() -> {
            host.runServices();
            return host.service(MultifunctionButtonService.class) == null;
        });

        // Stopping must both stop SpectralinkButtonService and remove the detection key from
        // preferences.
        module.stopPressDetection();
        host.runServices();
        assertNull(host.service(SpectralinkButtonService.class));
        assertFalse(PreferencesHelper.getPreferences(host.application).contains(MultifunctionButtonModule.SHARED_PREF_BUTTON_PRESS_DETECTION_KEY));
    }

    @Test
    public void eachVendorsPressMapsToItsButtonOnlyWithAToken() {
        // Having no token at all and having an empty stored token both keep the receiver from
        // starting anything.
        assertNull(press(new Intent(SpectralinkButtonService.ECOM_BUTTON_SOS_ACTION)));
        storeToken("");
        assertNull(press(new Intent(SpectralinkButtonService.ECOM_BUTTON_SOS_ACTION)));
        storeToken("secret");
        List<String> buttons = Arrays.asList(
                press(new Intent(SpectralinkButtonService.ECOM_BUTTON_PTT_ACTION)),
                press(new Intent(SpectralinkButtonService.ECOM_BUTTON_SOS_ACTION)),
                press(new Intent(SpectralinkButtonService.ECOM_BUTTON_MULTI_ACTION)),
                press(new Intent("com.ecom.intent.action.OTHER")),
                press(ascom(KeyEvent.KEYCODE_F1)),
                press(ascom(KeyEvent.KEYCODE_F2)),
                press(ascom(KeyEvent.KEYCODE_F3)),
                press(ascom(KeyEvent.KEYCODE_F4)),
                press(apollo(SpectralinkButtonService.APOLLO_BUTTON_SOS_ACTION, "keypress")),
                press(apollo(SpectralinkButtonService.APOLLO_BUTTON_SOS_ACTION, "keyrelease")),
                press(apollo(SpectralinkButtonService.APOLLO_BUTTON_PTT_ACTION, "keyrelease")),
                press(new Intent()));
        // Traced in order: Ecom PTT, SOS and MULTI give ptt, sos and custom1, and another Ecom
        // action gives none. Ascom F1 to F4 give sos, custom1, custom2 and none. Apollo SOS press
        // gives none, SOS release gives sos and PTT release gives ptt. An empty intent gives none.
        assertEquals(Arrays.asList("ptt", "sos", "custom1", null, "sos", "custom1", "custom2", null, null, "sos", "ptt", null), buttons);
        // press() only takes the started intents off the queue and never runs them, so no task was
        // recorded.
        assertTrue(host.tasks("MultifunctionButtonEventTask").isEmpty());
    }
}
