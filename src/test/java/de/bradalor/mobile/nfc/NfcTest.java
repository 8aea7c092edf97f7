/*
 * Robolectric tests for NFC reading: whether reading is available, which discovered-tag intents
 * NfcModule.getNfcTagFromIntent accepts, and when NdefReadTask reports a tag's id. Tags come from
 * Tag.createMockTag with a fixed three-byte id, and the NDEF tech's extras carry the message. The
 * expected id is those bytes as upper-case hex, so 04 A1 0F gives "04A10F". A tag read through
 * MainActivity is stored in preferences and handed out once by getDiscoveredTag.
 */
package de.bradalor.mobile.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import de.bradalor.mobile.MainActivity;
import de.bradalor.mobile.TestHost;
import de.bradalor.mobile.preferences.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * Technology codes for Tag.createMockTag, whose tech list lines up by index with its list of
     * extras bundles.
     */
    private static final int NFC_A = 1;
    private static final int NDEF = 6;

    private final TestHost host = new TestHost();

    private Tag tag(NdefRecord... records) {
        Bundle ndef = new Bundle();
        // The NDEF tech reads its message from this key of its extras bundle.
        ndef.putParcelable("ndefmsg", new NdefMessage(records));
        return Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x0F}, new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), ndef}, 0);
    }

    private Intent discovered(String action, Tag tag) {
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Runs the task by hand on the test thread, first the background step and then the
     * post-execute step, so the callback's ids are in the list when this returns. A tag that
     * reports nothing gives an empty list.
     */
    private List<String> read(Tag tag) {
        List<String> ids = new ArrayList<>();
        NdefReadTask task = new NdefReadTask(tag, ids::add);
        task.onPostExecute(task.doInBackground());
        return ids;
    }

    /**
     * createTextRecord always encodes UTF-8, so a UTF-16 Text record is built by hand. The status
     * byte sets bit 7 for UTF-16 and keeps the language code's length in its low bits, so "de-DE"
     * gives 0x80 | 5 = 0x85. The language bytes follow, then the text, which Java's UTF_16 encodes
     * big-endian after a byte-order mark.
     */
    private NdefRecord utf16Text(String language, String text) {
        byte[] languageBytes = language.getBytes(StandardCharsets.US_ASCII);
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[1 + languageBytes.length + textBytes.length];
        payload[0] = (byte) (0x80 | languageBytes.length);
        System.arraycopy(languageBytes, 0, payload, 1, languageBytes.length);
        System.arraycopy(textBytes, 0, payload, 1 + languageBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    @Test
    public void aTagReadByTheActivityIsReturnedOnce() {
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcModule module = host.module(NfcModule.class);
        TestHost.Answer available = new TestHost.Answer();
        // The adapter exists but is off, so the first answer is false; enabling it makes the
        // second answer true.
        module.isReadingAvailable(available);
        shadowOf(NfcAdapter.getDefaultAdapter(host.application)).setEnabled(true);
        module.isReadingAvailable(available);
        assertEquals(List.of(false, true), available.values);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the activity must turn on foreground dispatch for it.
        assertSame(activity.get(), shadowOf(NfcAdapter.getDefaultAdapter(host.application)).getEnabledActivity());
        activity.newIntent(discovered(NfcAdapter.ACTION_NDEF_DISCOVERED, tag(NdefRecord.createTextRecord("en", "Bradalor")))
                .setType("text/plain"));
        // The read finishes asynchronously, so wait until the tag lands in preferences.
        host.await(() -> PreferencesHelper.getPreferences(host.application).contains("discovered_tag_key"));
        TestHost.Answer tag = new TestHost.Answer();
        module.getDiscoveredTag(tag);
        module.getDiscoveredTag(tag);
        // The first call hands out the stored id and the second gets null, so a tag is returned
        // only once.
        assertEquals(java.util.Arrays.asList("04A10F", null), tag.values);
    }

    @Test
    public void readingIsUnavailableWithoutAnAdapter() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        TestHost.Answer available = new TestHost.Answer();
        host.module(NfcModule.class).isReadingAvailable(available);
        assertEquals(List.of(false), available.values);
    }

    @Test
    public void onlyTextNdefIntentsAndNdefTechTagsAreRead() {
        Tag tag = tag(NdefRecord.createTextRecord("en", "Bradalor"));
        // NDEF_DISCOVERED counts only with type text/plain, TECH_DISCOVERED only for a tag that
        // has the NDEF tech, and TAG_DISCOVERED never.
        assertSame(tag, NfcModule.getNfcTagFromIntent(discovered(NfcAdapter.ACTION_NDEF_DISCOVERED, tag).setType("text/plain")));
        assertNull(NfcModule.getNfcTagFromIntent(discovered(NfcAdapter.ACTION_NDEF_DISCOVERED, tag).setType("text/html")));
        assertSame(tag, NfcModule.getNfcTagFromIntent(discovered(NfcAdapter.ACTION_TECH_DISCOVERED, tag)));
        Tag plain = Tag.createMockTag(new byte[]{1}, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 0);
        assertNull(NfcModule.getNfcTagFromIntent(discovered(NfcAdapter.ACTION_TECH_DISCOVERED, plain)));
        assertNull(NfcModule.getNfcTagFromIntent(discovered(NfcAdapter.ACTION_TAG_DISCOVERED, tag)));
        assertEquals(List.of(), read(plain));
        // An NDEF tag whose extras hold no message also reports nothing.
        assertEquals(List.of(), read(Tag.createMockTag(new byte[]{1}, new int[]{NDEF}, new Bundle[]{new Bundle()}, 0)));
    }

    @Test
    public void theIdIsReadOnlyWithTheMarkerInUtf8OrUtf16WithAnyLanguageCode() {
        // Neither a Text record with other text nor a MIME text/plain record carrying the marker
        // bytes counts.
        assertEquals(List.of(), read(tag(NdefRecord.createTextRecord("en", "Other"), NdefRecord.createMime("text/plain", "Bradalor".getBytes()))));
        assertEquals(List.of("04A10F"), read(tag(NdefRecord.createTextRecord("en-US", "Bradalor"))));
        // The marker may sit in any record, and in UTF-16 under a five-character language code.
        assertEquals(List.of("04A10F"), read(tag(NdefRecord.createTextRecord("en", "x"), utf16Text("de-DE", "Bradalor"))));
    }
}
