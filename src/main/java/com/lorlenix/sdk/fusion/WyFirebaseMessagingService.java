/*
 * Firebase Cloud Messaging service that only logs. It writes data payloads and notification bodies
 * at verbose level and new tokens at debug level. Each handler calls the superclass first and
 * catches exceptions thrown by its own logging.
 */
package com.lorlenix.sdk.fusion;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlenix.sdk.utils.LogUtils;

public class WyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Checked after the superclass call; a null message skips all logging.
        if (remoteMessage == null) return;
        try {
            if (remoteMessage.getData().size() > 0) {
                LogUtils.verbose("firebase onMessage:" + remoteMessage.getData());
            }
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null)
                LogUtils.verbose("Message Notification Body: " + notification.getBody());

        } catch (Exception e) {
            LogUtils.warn("fire base onMessageReceived error:" + e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            // Null or empty tokens are not logged.
            if (!TextUtils.isEmpty(token)) {
                LogUtils.debug("firebase onNewToken:" + token);
            }
        } catch (Exception e) {
            LogUtils.warn("fire base onNewToken error:" + e);
        }
    }
}
