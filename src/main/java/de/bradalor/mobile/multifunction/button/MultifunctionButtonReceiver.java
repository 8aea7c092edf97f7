/*
 * Turns button broadcasts into a ButtonType and hands the press to MultifunctionButtonService.
 * onReceive first requires a non-empty CONNECTION_TOKEN_KEY string in the shared preferences. It
 * then dispatches on the action: ASCOM_BUTTON_PRESS_ACTION is decoded from its KeyEvent extra,
 * actions starting with com.ecom.intent.action by exact action match, and actions starting with
 * com.apollo.intent.action by action plus a release state. Input that is not recognised yields
 * null and the broadcast is dropped. Otherwise the same intent is redirected to the service with
 * the button name as an extra.
 */
package de.bradalor.mobile.multifunction.button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import de.bradalor.mobile.util.SharedPrefsReader;

public class MultifunctionButtonReceiver extends BroadcastReceiver {

    /**
     * F1, F2 and F3 map to sos, custom1 and custom2; any other key code gives null.
     */
    private ButtonType getButtonFromKeyEvent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_F1) {
            return ButtonType.sos;
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_F2) {
            return ButtonType.custom1;
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_F3) {
            return ButtonType.custom2;
        }
        return null;
    }

    private ButtonType getButtonFromAction(Intent intent) {
        if (SpectralinkButtonService.ASCOM_BUTTON_PRESS_ACTION.equals(intent.getAction())) {
            // Ascom: the pressed button is carried as a key event
            return getButtonFromKeyEvent(intent);
        } else if (intent.getAction() != null && intent.getAction().startsWith("com.ecom.intent.action")) {
            // eCom: PTT, SOS and multi button
            return getButtonFromEcomAction(intent);
        } else if (intent.getAction() != null && intent.getAction().startsWith("com.apollo.intent.action")) {
            // Apollo: PTT and SOS button
            return getButtonFromApolloAction(intent);
        }
        return null;
    }

    /**
     * Matches the full action strings; another action with the same prefix falls through to null.
     */
    private ButtonType getButtonFromEcomAction(Intent intent) {
        if (SpectralinkButtonService.ECOM_BUTTON_PTT_ACTION.equals(intent.getAction())) {
            return ButtonType.ptt;
        } else if (SpectralinkButtonService.ECOM_BUTTON_SOS_ACTION.equals(intent.getAction())) {
            return ButtonType.sos;
        } else if (SpectralinkButtonService.ECOM_BUTTON_MULTI_ACTION.equals(intent.getAction())) {
            // The multi action maps to custom1, the same type that F2 yields on the key-event
            // path.
            return ButtonType.custom1;
        }
        return null;
    }

    private ButtonType getButtonFromApolloAction(Intent intent) {
        // A missing extra also fails the check below, because equals is called on the literal and
        // never on the null value.
        String state = intent.getStringExtra(Intent.EXTRA_TEXT);

        // Only trigger when released
        if (!"keyrelease".equals(state)) {
            return null;
        }

        if (SpectralinkButtonService.APOLLO_BUTTON_SOS_ACTION.equals(intent.getAction())) {
            return ButtonType.sos;
        } else if (SpectralinkButtonService.APOLLO_BUTTON_PTT_ACTION.equals(intent.getAction())) {
            return ButtonType.ptt;
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Presses are ignored until a connection token is stored; null and empty both count as
        // absent.
        String authToken = SharedPrefsReader.getString(context, "CONNECTION_TOKEN_KEY");
        if (authToken == null || authToken.isEmpty()) {
            return;
        }

        ButtonType type = this.getButtonFromAction(intent);
        if (type == null) {
            return;
        }
        // Reusing the incoming intent keeps its original extras, such as the KeyEvent or
        // EXTRA_TEXT, next to the new button extra, and setClass makes the intent explicit.
        intent.setClass(context, MultifunctionButtonService.class);
        // This must match the action string that MultifunctionButtonService.onStartCommand checks,
        // because the service ignores any other action.
        intent.setAction("multifunction_button_pressed_action");
        // name() gives the constant's own spelling, so ButtonType.sos travels as "sos" and later
        // reaches the JavaScript task.
        intent.putExtra("button", type.name());

        // On Android O and later, MultifunctionButtonService meets the foreground obligation by
        // calling startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
