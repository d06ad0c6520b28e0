// Stand-in for Firebase Analytics' FirebaseAnalytics (firebase-analytics): it keeps the logged
// events in a list a test can read, instead of sending them to Google.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private static final List<String> EVENTS = new ArrayList<>();
    /**
     * The id is new in each process, unlike Firebase, where it stays the same across app launches
     * until analytics data is reset.
     */
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (EVENTS) {
            EVENTS.add(name + " " + params);
        }
    }

    public Task<String> getAppInstanceId() {
        return Task.forResult(appInstanceId);
    }

    /** The events logged so far, each as "name params". */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
