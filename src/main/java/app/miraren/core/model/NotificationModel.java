package app.miraren.core.model;

/**
 * The notification model that NotificationPayload carries.
 */
public class NotificationModel {
}
