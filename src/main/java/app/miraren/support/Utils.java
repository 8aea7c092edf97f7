/*
 * Holds the Android context for the support library in one static field, which callers assign.
 */
package app.miraren.support;

import android.content.Context;

public class Utils {
    /**
     * Set by the library's caller before the library is used.
     */
    public static Context applicationContext;
}
