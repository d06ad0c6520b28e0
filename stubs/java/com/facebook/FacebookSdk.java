// Stand-in for the Facebook SDK's FacebookSdk (facebook-core), written from this app's calls: it
// keeps the application id and the initialized flag; nothing reaches Facebook's servers.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Only the flag is set here, unlike the SDK, which also reads the app id from the manifest.
     */
    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
