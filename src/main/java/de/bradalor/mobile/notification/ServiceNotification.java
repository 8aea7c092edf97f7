/*
 * Builds and maintains the ongoing notification of the foreground service, listing which
 * monitoring features are running. The constructor registers a silent, badge-free channel and
 * prepares a persistent low-priority builder titled from preferences. refresh and addService
 * rebuild the inbox lines from the current preference flags. build and update turn the builder
 * into a notification. update posts it under id 4, which NotificationCleaner skips, or cancels it
 * when no feature is active.
 */
package de.bradalor.mobile.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.seccomalert.mobile.R;
import de.bradalor.mobile.preferences.PreferencesHelper;
import de.bradalor.mobile.multifunction.button.MultifunctionButtonModule;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Class that constructs the notification for the foreground service
 * that runs all the time
 */
public class ServiceNotification {
    private NotificationCompat.InboxStyle inboxStyle;
    /**
     * Kept as state and changed in place by updateInbox, so build reflects the inbox from the last
     * refresh or addService.
     */
    private NotificationCompat.Builder builder;
    private String title;

    private Context context;

    public ServiceNotification(Context context) {
        this.context = context;

        NotificationChannelBuilder channelBuilder = new NotificationChannelBuilder();
        channelBuilder.initChannel(context, context.getString(R.string.monitoring_channel_id), context.getString(R.string.location_monitoring_channel));
        channelBuilder.muteSound();
        channelBuilder.setShowBadge(false);
        channelBuilder.createChannel();

        // When no title is saved, it falls back to the formatted monitoring string.
        this.title = PreferencesHelper.getPreferences(context).getString("notification_title",
                context.getString(R.string.foreground_service_running, "Example Monitor"));

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, context.getString(R.string.monitoring_channel_id));
        // Ongoing with auto-cancel off keeps the user from swiping or tapping it away.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setSmallIcon(R.drawable.notification_logo);
        // Repeated updates under the same id do not alert again.
        builder.setOnlyAlertOnce(true);
        builder.setColorized(true);
        // An empty style until the first refresh or addService replaces it.
        builder.setStyle(new NotificationCompat.InboxStyle());
        builder.setColor(context.getColor(R.color.FOREGROUND_NOTIFICATION_COLOR));
        builder.setContentTitle(this.title);

        this.builder = builder;
    }

    /**
     * Get list of active service
     * divided into GPS on / off, Button Active ...
     */
    private List<String> getActiveServices() {
        List<String> services = new LinkedList<>();
        SharedPreferences prefs = PreferencesHelper.getPreferences(context);

        // The location line appears when any beacon set is stored, even an empty one, or when GPS
        // tracking is on.
        Set<String> foundBeacons = prefs.getStringSet("beacons", null);
        boolean gpsActive = prefs.getBoolean("gps_tracking", false);
        if(foundBeacons != null || gpsActive) {
            // Reads the same "notification_title" key as the constructor, but with a different
            // fallback.
            services.add(prefs.getString("notification_title", context.getString(R.string.location_service_running)));
        }

        if(prefs.getBoolean("button_monitoring", false)) {
            services.add(context.getString(R.string.bluetooth_button));
        }

        if(prefs.getBoolean(MultifunctionButtonModule.SHARED_PREF_BUTTON_PRESS_DETECTION_KEY, false)) {
            services.add(context.getString(R.string.button_triggering_detection));
        }

        return services;
    }

    /**
     * build the notification
     */
    public Notification build() {
        // Without a prior refresh or addService, the built notification has an empty inbox.
        return this.builder.build();
    }

    /**
     * display the notification, or cancel it if no service is active
     */
    public void update() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Example: only "button_monitoring" true yields one line, so the notification is refreshed
        // and posted. With all flags off it is cancelled.
        if(this.getActiveServices().size() == 0) {
            notificationManager.cancel(4);
        } else {
            refresh();
            notificationManager.notify(4, this.build());
        }
    }

    /**
     * Refresh notification based on active services
     */
    public ServiceNotification refresh() {
        this.updateInbox(this.getActiveServices());
        return this;
    }

    /**
     * Add new service into notification
     * @param service
     */
    public ServiceNotification addService(String service) {
        // A null service behaves exactly like refresh.
        if(service == null) {
            this.refresh();
            return this;
        }

        List<String> servicesNew = this.getActiveServices();
        // The extra service goes to the top but is not stored; the next refresh drops it.
        servicesNew.add(0, service);

        updateInbox(servicesNew);

        return this;
    }

    /**
     * Put the given services into the notification
     */
    private void updateInbox(List<String> services) {
        this.inboxStyle = new NotificationCompat.InboxStyle();
        this.inboxStyle.setBigContentTitle(this.title);

        for(String s: services) {
            this.inboxStyle.addLine(s);
        }

        // The summary count includes any service added by addService.
        this.inboxStyle.setSummaryText(context.getString(R.string.number_of_services_running, services.size()));
        this.builder.setStyle(inboxStyle);
    }
}
