/*
 * Connects Android NFC to the JavaScript side. Static helpers let an activity turn foreground
 * dispatch on and off and pick a usable Tag out of a dispatch intent. The two React methods report
 * whether NFC is present and enabled, and hand over a tag id stored under discovered_tag_key in
 * the shared preferences. That id is removed once read, so only one call receives it.
 */
package de.bradalor.mobile.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.bradalor.mobile.preferences.PreferencesHelper;

public class NfcModule extends ReactContextBaseJavaModule {

    private static final String MIME_TEXT_PLAIN = "text/plain";

    public NfcModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Nfc";
    }

    /**
     * An NDEF_DISCOVERED intent qualifies only with the text/plain type, and a TECH_DISCOVERED
     * intent only if the tag lists the Ndef technology; anything else gives null.
     */
    public static Tag getNfcTagFromIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                return tagFromIntent;
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tagFromIntent.getTechList();
            String searchedTech = Ndef.class.getName();
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    return tagFromIntent;
                }
            }
        }
        return null;
    }

    public static void setupForegroundDispatch(Activity activity, NfcAdapter nfcAdapter) {
        if (nfcAdapter == null) {
            return;
        }
        // With SINGLE_TOP, a scanned tag reaches the running activity through onNewIntent instead
        // of creating a new instance.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters = new IntentFilter[1];
        // Tags listing MifareClassic are dispatched by technology, but getNfcTagFromIntent still
        // accepts them only if they also list Ndef.
        String[][] techList = new String[][]{new String[]{MifareClassic.class.getName()}};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The catch exists only because addDataType declares a checked exception for malformed
            // MIME strings.
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            throw new RuntimeException("Check your mime type.");
        }
        // Call this while the activity is in the foreground, and pair it with
        // stopForegroundDispatch before the activity pauses.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter nfcAdapter) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    @ReactMethod
    public void getDiscoveredTag(Promise promise) {
        String discoveredTagId = PreferencesHelper.getPreferences(getReactApplicationContext()).getString("discovered_tag_key", null);
        // Resolves with null when nothing is stored; the value is captured before removal, so
        // clearing the key afterwards does not change the result.
        promise.resolve(discoveredTagId);
        if (discoveredTagId != null) {
            SharedPreferences.Editor editor = PreferencesHelper.getEditor(getReactApplicationContext());
            editor.remove("discovered_tag_key");
            // commit is synchronous, so a later call sees the key gone and resolves null.
            editor.commit();
        }
    }

    @ReactMethod
    public void isReadingAvailable(Promise promise) {
        NfcManager nfcManager = (NfcManager) getReactApplicationContext().getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        // A device without an NFC adapter gets false, the same answer as a device whose NFC is
        // turned off.
        promise.resolve(nfcAdapter != null && nfcAdapter.isEnabled());
    }
}
