/*
 * Receives the uppercase hex id of a tag that NdefReadTask accepted.
 */
package de.bradalor.mobile.nfc;

public interface TagIdCallback {
    void onTagIdRead(String tagId);
}
