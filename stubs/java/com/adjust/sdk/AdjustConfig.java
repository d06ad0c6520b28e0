// Stand-in for Adjust's AdjustConfig (adjust-android 4.x): app token, environment and the
// attribution listener.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";
    final String appToken;
    final String environment;
    OnAttributionChangedListener attributionListener;

    /**
     * Token and environment are not checked here; Adjust's onCreate refuses a config it finds
     * invalid.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    /** The secret signs the requests to Adjust; the stand-in sends none. */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionListener = listener;
    }

    /** The stand-in writes no log of its own. */
    public void setLogLevel(LogLevel logLevel) {
    }
}
