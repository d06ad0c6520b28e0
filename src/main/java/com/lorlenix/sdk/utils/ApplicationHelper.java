/*
 * Initialises ResourceUtils with the Application only when it has no context yet, so a context set
 * earlier is kept.
 */
package com.lorlenix.sdk.utils;

import android.app.Application;

/**
 * Application-level setup for the channel SDKs: makes sure the SDK's context is the Application.
 */
public class ApplicationHelper {

    public void init(Application application) {
        if (ResourceUtils.getContext() == null) {
            ResourceUtils.init(application);
        }
    }
}
