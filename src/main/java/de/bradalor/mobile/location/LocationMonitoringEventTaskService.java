/*
 * Runs the JavaScript task "LocationMonitoringEventTask" for each Intent that
 * LocationEventDispatcher sends. The Intent extras become the task's arguments, with a 5000 ms
 * timeout, and the task may also run while the app is in the foreground.
 */
package de.bradalor.mobile.location;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class LocationMonitoringEventTaskService extends HeadlessJsTaskService {

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent.getExtras();
    if(extras != null) {
      return new HeadlessJsTaskConfig(
              "LocationMonitoringEventTask",
              Arguments.fromBundle(extras),
              5000,
              true
      );
    }
    // Without extras there is no event to pass on, so no task is configured.
    return null;
  }
}
