/*
 * Trims the app's active status-bar notifications down to a given count, keeping the newest. It
 * copies the manager's active list into a mutable list and drops the ids that must stay. It then
 * sorts the rest by post time, newest first, and cancels everything past the first numberToKeep
 * entries. Protected ids are neither counted toward the limit nor cancelled.
 */
package de.bradalor.mobile.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Remove old notifications
 */
public class NotificationCleaner {

    private Context context;

    public NotificationCleaner(Context context) {
        this.context = context;
    }

    /**
     * Remove all active notification if more than numer to keep
     * @param numberToKeep
     */
    public void removeOldNotifications(Integer numberToKeep) {
        if (numberToKeep == null) {
            return;
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Arrays.asList gives a fixed-size list, so it is copied into a LinkedList to allow the
        // removals below.
        List<StatusBarNotification> activeNotifications = new LinkedList<>(Arrays.asList(manager.getActiveNotifications()));
        removeProtectedNotifications(activeNotifications);

        // Example: 5 removable notifications with numberToKeep 3 are sorted, then indices 3 and 4,
        // the two oldest, are cancelled. A numberToKeep of 0 cancels every removable one.
        if(activeNotifications.size() <= numberToKeep) {
            return;
        }

        Collections.sort(activeNotifications, new Comparator<StatusBarNotification>() {
            @Override
            public int compare(StatusBarNotification o1, StatusBarNotification o2) {
                // Long.signum turns the long time difference into -1, 0 or 1 without a narrowing
                // cast. A later post time sorts first.
                return Long.signum(o2.getPostTime() - o1.getPostTime());
            }
        });

        for(int i = numberToKeep; i < activeNotifications.size(); i++){
            manager.cancel(activeNotifications.get(i).getId());
        }
    }

    /**
     * Remove protected notifications that should never be removed
     * @param original
     */
    private List<StatusBarNotification> removeProtectedNotifications(List<StatusBarNotification> original) {
        // The index only advances when nothing was removed, because a removal shifts the next
        // element into slot i. The list is changed in place, and the returned reference is that
        // same list.
        for(int i = 0; i < original.size(); ) {
            if(original.get(i).getId() == NotificationIds.FOREGROUND_ID) {
                original.remove(i);
            } else if(original.get(i).getId() == 4) {
                original.remove(i);
            } else if(original.get(i).getId() == NotificationIds.DEFAULT_ID) {
                original.remove(i);
            } else if(original.get(i).getId() == 9999) {
                original.remove(i);
            } else {
                i++;
            }
        }

        return original;
    }
}
