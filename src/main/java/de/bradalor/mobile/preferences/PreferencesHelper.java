/*
 * Opens one private preferences file by its fixed name; renaming the file leaves values stored
 * under the old name unread.
 */
package de.bradalor.mobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private preferences, one file shared by the native modules and the JS side.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "de.bradalor.mobile.preferences";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        // Each call returns a new editor, and its changes stay unsaved until commit or apply.
        return getPreferences(context).edit();
    }
}
