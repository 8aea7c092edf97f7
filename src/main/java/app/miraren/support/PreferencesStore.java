/*
 * Writes int values to the private shared preferences file app.miraren.core through one shared
 * instance.
 */
package app.miraren.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {
    public static PreferencesStore instance = new PreferencesStore();
    public SharedPreferences preferences;
    public void putInt(String key,int value){
        // The preferences are opened lazily on the first write, so Utils.applicationContext must
        // already be set by then.
        if(this.preferences == null){
            this.preferences = Utils.applicationContext.getSharedPreferences("app.miraren.core",Context.MODE_PRIVATE);
        }
        this.preferences.edit().putInt(key,value).apply();
    }
}
