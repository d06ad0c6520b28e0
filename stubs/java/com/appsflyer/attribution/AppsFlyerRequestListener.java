// Stand-in for AppsFlyer's AppsFlyerRequestListener (af-android-sdk): the answer to a launch or
// an event.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
