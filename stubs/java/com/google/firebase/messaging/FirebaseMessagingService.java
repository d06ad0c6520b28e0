// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging): the
// service a push message and a new token are handed to; nothing to do in the base class here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null in this stub; Firebase's service returns its own binder.
        return null;
    }
}
