/*
 * Records, through the application's activity lifecycle callbacks, which activity was last created
 * or resumed, and forgets it when that same activity is destroyed; getCurrentActivity reads the
 * result.
 */
package com.lorlenix.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front, for SDK calls that get no activity. Registered by WyApplication.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityTracker instance = new ActivityTracker();
    /**
     * Weak, so holding the front activity never keeps a finished one from being collected.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * The last resumed activity, or null once it was destroyed.
     */
    public Activity getCurrentActivity() {
        return current.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Also set on creation, so an activity counts as current before its first resume.
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared by identity: destroying some other activity leaves the current one in place.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}
