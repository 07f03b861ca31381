/*
 * Receives Firebase Cloud Messaging messages and only logs them: the sender, any data payload, and
 * the notification title and body when present. Nothing is stored or shown.
 */
package com.zalneren.callsautoresponder.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.logging.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    /**
     * The data and notification payloads can both be present, and each one is checked and logged
     * separately.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug(TAG, "Firebase Message From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.debug(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.debug(TAG, "Message Notification title=" + remoteMessage.getNotification().getTitle()
                    + " body=" + remoteMessage.getNotification().getBody()
            );
        }
    }
}
