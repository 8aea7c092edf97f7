/*
 * Runs the JavaScript task LoneWorkerEventTask without UI and hands it the starting Intent's
 * extras, such as lone_worker_event, as its data.
 */
package de.bradalor.mobile.loneworker;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class LoneWorkerEventTaskService extends HeadlessJsTaskService {

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {
            // The task may run for 5000 ms at most, and true also lets it run while the app is in
            // the foreground.
            return new HeadlessJsTaskConfig("LoneWorkerEventTask", Arguments.fromBundle(extras), 5000, true);
        }
        // An Intent without extras yields no config, so no task is started.
        return null;
    }
}
