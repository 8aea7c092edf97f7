/*
 * Fixed integer ids under which the app posts its notifications.
 */
package de.bradalor.mobile.notification;

public final class NotificationIds {
    public static int DEFAULT_ID = 0;
    public static int FOREGROUND_ID = 1;
    public static int ALERT_ID = 3; /* displayed when alerting */
}
