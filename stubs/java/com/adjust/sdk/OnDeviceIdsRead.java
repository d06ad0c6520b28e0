// Stand-in for Adjust's OnDeviceIdsRead (adjust-android 4.x).
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
