/*
 * Builds the three alarm-category notifications of lone-worker mode: an ongoing
 * personal-protection notice, a one-off time-elapsed alert, and a persistent warning that lists
 * recent events. Each method first sets up its notification channel through
 * NotificationChannelBuilder, then builds a NotificationCompat notification on that same channel
 * id, so on Android 8 and later sound and vibration come from the channel. Below Android 8 the
 * same effects are set on the notification itself. Every notification opens MainActivity when
 * tapped; the methods share no state and return the Notification without posting it.
 */
package de.bradalor.mobile.loneworker;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.seccomalert.mobile.R;
import de.bradalor.mobile.MainActivity;
import de.bradalor.mobile.notification.NotificationChannelBuilder;
import de.bradalor.mobile.notification.NotificationUtil;

import java.util.List;

public final class LoneWorkerNotifications {

  /**
   * The channel is muted, so this notice stays silent, and it is marked ongoing, so the user
   * cannot swipe it away while it shows.
   */
  public static Notification buildPersonalProtectionNotification(Context context) {
    NotificationChannelBuilder channelBuilder = new NotificationChannelBuilder();
    channelBuilder.initChannel(
            context,
            context.getString(R.string.personal_protection_channel_id),
            context.getString(R.string.personal_protection_channel));
    channelBuilder.muteSound();
    channelBuilder.createChannel();

    // Uses the same channel id string as the channel set up above, which ties the notification to
    // the muted channel on Android 8 and later.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.personal_protection_channel_id));

    builder.setAutoCancel(true);
    builder.setOngoing(true);

    builder.setContentTitle(context.getString(R.string.rescue_team_warning_title));
    builder.setContentText(context.getString(R.string.rescue_team_warning_content));

    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setSmallIcon(R.drawable.notification_logo);
    builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    // Tags the launch intent with both an action and a "type" extra of rescue_team, so the opened
    // MainActivity receives which notification was tapped.
    Bundle extra = new Bundle();
    extra.putString("type", "rescue_team");
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction("rescue_team");
    intent.putExtras(extra);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for an equal intent
    // and replaces its extras; intents with different actions are not equal, so the three
    // notifications here keep separate targets.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(pendingIntent);
    // On Android Oreo devices and up lights and vibration are initiated by its channel
    // Only older device support this feature
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Red LED, 1000 ms on and 1000 ms off.
      builder.setLights(Color.RED, 1000, 1000);
    }
    return builder.build();
  }

  /**
   * Unlike the other two, this alert is not ongoing, plays a sound and vibrates, and is dismissed
   * when tapped.
   */
  public static Notification buildTimeElapsedNotification(Context context) {
    // One sound name feeds both the channel and, below Android 8, the notification itself, so both
    // paths play the same sound.
    String soundName = context.getString(R.string.time_elapsed_warning_sound);

    NotificationChannelBuilder channelBuilder = new NotificationChannelBuilder();
    channelBuilder.initChannel(
            context,
            context.getString(R.string.time_elapsed_channel_id),
            context.getString(R.string.time_elapsed_channel));
    channelBuilder.setSoundResource(soundName);
    channelBuilder.enableVibration();
    channelBuilder.createChannel();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.time_elapsed_channel_id));

    builder.setAutoCancel(true);
    builder.setContentTitle(context.getString(R.string.lone_worker_warning));

    builder.setContentText(context.getString(R.string.time_elapsed_warning));
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setSmallIcon(R.drawable.notification_logo);
    builder.setCategory(NotificationCompat.CATEGORY_ALARM);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Values are delay, on, off in milliseconds: wait 1 s, vibrate 1 s, pause 1 s.
      long[] pattern = {1000, 1000, 1000};
      builder.setVibrate(pattern);
      builder.setSound(NotificationUtil.getRawSoundUri(context, soundName));
    }
    Intent intent = new Intent(context, MainActivity.class);
    // The time_elapsed action keeps this launch intent distinct from the rescue_team one.
    intent.setAction("time_elapsed");
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(pendingIntent);
    // On Android Oreo devices and up lights and vibration are initiated by its channel
    // Only older device support this feature
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setLights(Color.RED, 1000, 1000);
    }
    return builder.build();
  }

  /**
   * Shows one line per entry of events, in list order, under a summary with their count; events
   * must not be null, since the loop would throw a NullPointerException. An empty list gives no
   * lines and a count of 0. Being ongoing and not auto-cancelled, the notification stays until the
   * app replaces or removes it.
   */
  public static Notification buildPersonalProtectionWarningNotification(
          Context context, List<String> events, boolean showResetButton) {

    NotificationChannelBuilder channelBuilder = new NotificationChannelBuilder();
    channelBuilder.initChannel(
            context,
            context.getString(R.string.personal_protection_warning_channel_id),
            context.getString(R.string.personal_protection_warning_channel));
    channelBuilder.muteSound();
    channelBuilder.createChannel();

    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
    inboxStyle.setBigContentTitle(context.getString(R.string.lone_worker_warning));

    for (String eventString : events) {
      inboxStyle.addLine(eventString);
    }
    // The count is passed as a string, e.g. three events give the argument "3" for the summary
    // format.
    inboxStyle.setSummaryText(context.getString(R.string.personal_protection_warnings, Integer.toString(events.size())));

    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, context.getString(R.string.personal_protection_warning_channel_id));

    builder.setAutoCancel(false);
    builder.setOngoing(true);

    builder.setContentTitle(context.getString(R.string.lone_worker_warning));
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setSmallIcon(R.drawable.notification_logo);
    builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    builder.setStyle(inboxStyle);

    // This intent has no action and no extras; tapping only opens MainActivity.
    Intent intent = new Intent(context, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(pendingIntent);

    // On Android Oreo devices and up lights and vibration are initiated by its channel
    // Only older device support this feature
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setLights(Color.RED, 1000, 1000);
    }

    // The pause action sends a broadcast to CancelAlert instead of opening an activity.
    Intent cancelIntent = new Intent(context, CancelAlert.class);
    PendingIntent cancelPending = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);
    @SuppressWarnings("deprecation") NotificationCompat.Action pauseAction =
            new NotificationCompat.Action(
                    R.drawable.outline_pause_circle, context.getString(R.string.pause), cancelPending);
    // The action is built either way but attached only when showResetButton is true.
    if (showResetButton) {
      builder.addAction(pauseAction);
    }

    return builder.build();
  }
}
