// Stand-in for React Native, which cannot run here: only the members this project calls.
package com.facebook.react;

import android.app.Activity;

/**
 * Empty body here, whereas React Native's ReactActivity hosts and renders the JS app.
 */
public class ReactActivity extends Activity {
}
