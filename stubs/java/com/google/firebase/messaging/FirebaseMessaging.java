// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging): it hands out a
// registration token made on this device; no message server is asked.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Made anew in each process, unlike Firebase, whose token stays the same across launches until
     * it is rotated or deleted.
     */
    private final String token = "local-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }
}
