/*
 * Answers one platform question from the running OS version: whether the device is on Android 10
 * or later.
 */
package com.lorlenix.sdk.utils;

import android.os.Build;

public class NetworkUtils {

    /**
     * True from Android 10 (API 29), where apps save pictures through MediaStore without the
     * storage permission.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
