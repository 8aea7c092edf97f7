/*
 * Static helpers that pass a lone-worker event to the headless React Native task service and read
 * the current session's uuid from shared preferences.
 */
package de.bradalor.mobile.loneworker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.HeadlessJsTaskService;

import de.bradalor.mobile.util.SharedPrefsReader;

import org.json.JSONException;
import org.json.JSONObject;

public class LoneWorkerSessions {

  /**
   * Sends the event by its enum name under lone_worker_event, then takes a wake lock so the device
   * stays awake while the headless task starts.
   */
  public static void sendEvent(Context context, LoneWorkerEvent loneWorkerEvent) {
    Intent intent = new Intent(context, LoneWorkerEventTaskService.class);
    Bundle bundle = new Bundle();
    bundle.putString("lone_worker_event", loneWorkerEvent.name());
    intent.putExtras(bundle);
    context.startService(intent);
    HeadlessJsTaskService.acquireWakeLockNow(context);
  }


  /**
   * Returns null when the stored session is missing, empty, not valid JSON, or has no uuid.
   */
  public static String getCurrentSessionUuid(Context context) {
    try {
      String currentSessionJSON = SharedPrefsReader.getString(context, "CURRENT_LONE_WORKING_SESSION");
      if (currentSessionJSON != null && !currentSessionJSON.isEmpty()) {
        return new JSONObject(currentSessionJSON).getString("uuid");
      }
    } catch (JSONException ignore) {
    }
    return null;
  }

}
