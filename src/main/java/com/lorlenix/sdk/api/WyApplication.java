/*
 * Runs the SDK's process-wide setup when the application is created, giving ResourceUtils this
 * application context and registering the ActivityTracker singleton for activity lifecycle
 * callbacks before any activity starts.
 */
package com.lorlenix.sdk.api;

import android.app.Application;

import com.lorlenix.sdk.ui.ActivityTracker;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * The SDK's application setup: the context for ResourceUtils (and so for the SDK's storage) and
 * the tracking of the activity in front. The game's Application extends it.
 */
public class WyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ResourceUtils.init(this);
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }
}
