/*
 * Pairs a NotificationModel with a Bundle in two public, mutable fields set by the constructor.
 */
package app.miraren.support;

import android.os.Bundle;

import app.miraren.core.model.NotificationModel;

public class NotificationPayload {
    public NotificationModel model;
    public Bundle bundle;

    public NotificationPayload(NotificationModel model,Bundle bundle){
        this.model = model;
        this.bundle = bundle;
    }
}
