/*
 * Turns incoming intents into stored preferences for the JS side. Every launch and every new
 * intent goes through handleIntent, which records warning actions and starts a read of any NFC tag
 * the intent carries. NFC foreground dispatch is requested in onResume and dropped in onPause,
 * each time with the default adapter, which is null on a device without NFC.
 */
package de.bradalor.mobile;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.facebook.react.ReactActivity;

import de.bradalor.mobile.loneworker.LoneWorkerModule;
import de.bradalor.mobile.nfc.NdefReadTask;
import de.bradalor.mobile.nfc.NfcModule;
import de.bradalor.mobile.preferences.PreferencesHelper;

/**
 * Reads NFC tags while in the foreground and remembers which warning notification opened it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is handled here; later ones arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcModule.setupForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, the reverse of onResume, which sets up only after
        // super.onResume.
        NfcModule.stopForegroundDispatch(this, NfcAdapter.getDefaultAdapter(this));
        super.onPause();
    }

    /**
     * The launch event is read once by LoneWorkerModule.wasAppLaunchedBy, the tag id by
     * NfcModule.getDiscoveredTag.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side lets an intent without an action fall through, and
        // commit writes synchronously, so the value is stored before JS can ask for it.
        if (LoneWorkerModule.TIME_ELAPSED_WARNING_EVENT.equals(action)
                || LoneWorkerModule.RESCUE_TEAM_WARNING_EVENT.equals(action)) {
            PreferencesHelper.getEditor(this).putString("launch_event", action).commit();
        }

        Tag tag = NfcModule.getNfcTagFromIntent(intent);
        if (tag != null) {
            new NdefReadTask(tag, tagId -> PreferencesHelper.getEditor(this)
                    .putString("discovered_tag_key", tagId).commit()).execute();
        }
    }
}
