/*
 * Reads a tag's cached NDEF message off the main thread and reports the tag's hex id if the tag
 * carries the marker. doInBackground decodes every well-known text record. onPostExecute then
 * looks for a record equal to Bradalor; on a match it formats the tag id as uppercase hex and
 * passes it to the TagIdCallback. A tag without NDEF support, without a cached message or without
 * the marker triggers no callback.
 */
package de.bradalor.mobile.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NdefReadTask extends AsyncTask<Void, Void, List<String>> {

    private Tag tag;
    private TagIdCallback callback;

    public NdefReadTask(Tag tag, TagIdCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        Ndef ndef = Ndef.get(tag);

        if (ndef == null) {
            return null;
        }

        // getCachedNdefMessage returns what was captured when the tag was discovered and needs no
        // connection to the tag.
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();

        // A blank tag holds no message, and the callback is never called.
        if (ndefMessage == null) {
            return null;
        }

        NdefRecord[] records = ndefMessage.getRecords();
        List<String> textRecords = new ArrayList<>();
        for (NdefRecord record : records) {
            // A record must have both TNF_WELL_KNOWN and the RTD_TEXT type; URI, MIME and other
            // records are skipped.
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                try {
                    String text = getTextFromRecord(record);
                    textRecords.add(text);
                } catch (UnsupportedEncodingException e) {
                    Log.e(NdefReadTask.class.getSimpleName(), "Unsupported Encoding", e);
                }
            }
        }
        return textRecords;
    }

    private String getTextFromRecord(NdefRecord record) throws UnsupportedEncodingException {
        byte[] payload = record.getPayload();

        // In an NDEF Text record status byte, bit 7 selects UTF-16 over UTF-8 and the low six bits
        // give the length of the language code.
        String textEncoding = (payload[0] & 128) == 0 ? "UTF-8" : "UTF-16";

        int languageCodeLength = payload[0] & 0x3F;

        // Example: status 0x02, language "en", text "hi" gives a 5-byte payload, so the text
        // starts at offset 3 and runs for 5-2-1 = 2 bytes.
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }

    private String bytesToHex(byte[] bytes) {
        // Signum 1 makes BigInteger treat the bytes as unsigned, and a width of bytes.length*2
        // keeps leading zero bytes; {0x00, 0x1A} formats with %04X as 001A.
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }

    @Override
    protected void onPostExecute(List<String> result) {
        // Runs on the main thread. The callback fires only if a text record exactly equals
        // "Bradalor".
        if (result != null) {
            boolean match = false;
            // check whether some text record carries the expected marker
            for (String record : result) {
                if ("Bradalor".equals(record)) {
                    match = true;
                    break;
                }
            }

            if (!match) {
                return;
            }

            // Only the id of the constructor's tag is reported, not any record text.
            String hexId = bytesToHex(tag.getId());

            callback.onTagIdRead(hexId);
        }
    }
}
