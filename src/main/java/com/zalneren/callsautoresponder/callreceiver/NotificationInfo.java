/*
 * Pairs an Android Notification with the integer id it is posted under; both are set once in the
 * constructor and read only through the getters.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Notification;

public class NotificationInfo {

    private int notificationId;
    private Notification notification;

    public NotificationInfo(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }
}
