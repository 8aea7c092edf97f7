/*
 * Reads a string from the same file that PreferencesHelper opens, so native code and JS share the
 * values.
 */
package de.bradalor.mobile.util;

import android.content.Context;

import de.bradalor.mobile.preferences.PreferencesHelper;

/**
 * Reads the values that the JS side of the app stores, such as the connection token.
 */
public class SharedPrefsReader {
    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getString(Context context, String key) {
        return PreferencesHelper.getPreferences(context).getString(key, null);
    }
}
