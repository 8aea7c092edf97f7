/*
 * Builds and registers an Android notification channel through chained calls, and holds the shared
 * setup for the app's default channel. initChannel must come first. It stores the context and, on
 * API 26 and up, creates the channel. Every later setter and createChannel check for that channel
 * and skip the work when it is absent. Setters only change the in-memory channel, and nothing
 * reaches the system until createChannel hands it to the NotificationManager. Below API 26 every
 * call does nothing but still returns the builder, so call chains need no version checks of their
 * own.
 */
package de.bradalor.mobile.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import de.seccomalert.mobile.R;

public class NotificationChannelBuilder {
    private NotificationChannel channel;
    private Context context;

    public NotificationChannelBuilder initChannel(Context context, String channelId, String channelName) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets notifications on this channel make sound and appear as
            // heads-up. Public lockscreen visibility shows their full content on a locked screen.
            channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return this;
    }

    public NotificationChannelBuilder muteSound() {
        if(channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // A null sound URI together with audio attributes makes the channel silent while
            // keeping its usage as a notification.
            channel.setSound(null, audioAttributes);
        }

        return this;
    }

    public NotificationChannelBuilder enableVibration() {
        if(channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel.enableVibration(true);
        }

        return this;
    }

    public NotificationChannelBuilder setSoundResource(String soundFileNameInRawFolder) {
        if(channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The URI is built from the package name plus the raw folder, so the argument must
            // match a resource name in res/raw.
            Uri soundUri = NotificationUtil.getRawSoundUri(context, soundFileNameInRawFolder);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.setSound(soundUri, audioAttributes);
        }
        return this;
    }

    public NotificationChannelBuilder setShowBadge(boolean showBadge) {
        if(channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel.setShowBadge(showBadge);
        }
        return this;
    }

    public void createChannel() {
        if(channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system keeps the sound and importance of an existing channel id. Calling this
            // again with different settings only updates name and description, not sound or
            // importance.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Uses its own context argument rather than the one stored by initChannel, so it works on a
     * builder that was never initialised.
     */
    public void deleteChannel(Context context, String channelId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    public static void createDefaultChannel(Context context) {
        // The default channel is silent but vibrates.
        NotificationChannelBuilder channelBuilder = new NotificationChannelBuilder();
        channelBuilder.initChannel(context, context.getString(R.string.default_channel_id), context.getString(R.string.default_channel));
        channelBuilder.muteSound();
        channelBuilder.enableVibration();
        channelBuilder.createChannel();
    }


}
