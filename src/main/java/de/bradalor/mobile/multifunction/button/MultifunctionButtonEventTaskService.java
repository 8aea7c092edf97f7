/*
 * Turns the extras of an incoming intent into a headless JavaScript task named
 * MultifunctionButtonEventTask, passing those extras as the task's data map.
 */
package de.bradalor.mobile.multifunction.button;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class MultifunctionButtonEventTaskService extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The task times out after ten seconds, and the final true lets it run even while the
            // app is in the foreground.
            return new HeadlessJsTaskConfig(
                    "MultifunctionButtonEventTask",
                    Arguments.fromBundle(extras),
                    10000L,
                    true);
        }
        // An intent without extras starts no task.
        return null;
    }
}
