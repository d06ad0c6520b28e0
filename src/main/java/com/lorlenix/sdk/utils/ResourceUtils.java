/*
 * Holds the Application given to init as the SDK's one shared context, and everything else here
 * reads it. Resources are found by name at run time in the host app's package, since the SDK has
 * no R class of its own to use. The class also keeps the one piece of shared mutable state, the
 * time of the last click used by isFastClick, and writes the login session into SdkConfig for
 * RequestBuilder to send. Calling any method but init before init has run dereferences a null
 * Application and throws.
 */
package com.lorlenix.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The SDK's way to its resources (by name, in the app's package), its context and a few shared
 * helpers. init must be called from the Application before anything else uses it.
 */
public class ResourceUtils {

    /** Two clicks closer than this count as one. */
    private static final long FAST_CLICK_INTERVAL = 500;

    private static Application sApplication;
    /**
     * Starting at minus the interval makes the first click never fast: now minus (-500) is always
     * at least 500.
     */
    private static long lastClickTime = -FAST_CLICK_INTERVAL;

    public static void init(Application application) {
        // No null check: a later init replaces the stored Application.
        sApplication = application;
    }

    /**
     * The Application given to init; callers cast it to Application.
     */
    public static Context getContext() {
        return sApplication;
    }

    /**
     * The id of the resource of that name and type ("string", "id", "layout", "drawable", "style",
     * "raw"), 0 when there is none.
     */
    public static int getResId(String name, String type) {
        // getIdentifier searches the host package's resource table, so SDK resources must be
        // present under that package; an unknown name returns 0.
        return sApplication.getResources().getIdentifier(name, type, sApplication.getPackageName());
    }

    public static String getString(int resId) {
        return sApplication.getString(resId);
    }

    public static String getString(String name) {
        // An unknown name gives id 0, and getString(0) then throws Resources.NotFoundException
        // instead of returning "".
        return getString(getResId(name, "string"));
    }

    /**
     * The application meta-data value as text (numbers too), "" when absent.
     */
    public static String getMetaData(String key) {
        try {
            ApplicationInfo info = sApplication.getPackageManager()
                    .getApplicationInfo(sApplication.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The key is checked on its own because the bundle exists as soon as any meta-data is
            // declared.
            if (metaData == null || metaData.get(key) == null) {
                return "";
            }
            // String.valueOf also covers non-string values: an android:value of 1001 is stored as
            // an Integer and comes back as "1001", and true comes back as "true".
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True for a debuggable build.
     */
    public static boolean isDebug() {
        return (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True for a plain decimal number such as "10" or "4.99"; "", "abc" and "1e3" are not.
     */
    public static boolean isNumeric(String value) {
        // matches needs the whole string to fit, so "-1", ".5", "1." and " 10" are also false.
        return value != null && value.matches("\\d+(\\.\\d+)?");
    }

    /**
     * True when the previous click was less than FAST_CLICK_INTERVAL ago; the caller drops it.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // With the last click at 1000 ms and this one at 1300 ms, 300 < 500, so this click is
        // fast; at 1500 ms, 500 is not below 500, so it is not.
        boolean fast = now - lastClickTime < FAST_CLICK_INTERVAL;
        // Updated even on a fast click, so taps every 400 ms stay fast for as long as they
        // continue.
        lastClickTime = now;
        return fast;
    }

    public static int parseColor(String color) {
        // Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a known colour name, and throws
        // IllegalArgumentException for anything else.
        return Color.parseColor(color);
    }

    public static String decodeUrl(String url) {
        try {
            // Besides %XX escapes, "+" decodes to a space, so "a+b%2Fc" gives "a b/c"; a malformed
            // escape throws IllegalArgumentException.
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only satisfies
            // the checked exception.
            return url;
        }
    }

    /**
     * Opens the URL in a browser app.
     */
    public static void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The start comes from the Application, not from an Activity, and the platform needs
        // NEW_TASK for a start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sApplication.startActivity(intent);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void callPhone(String phone) {
        // ACTION_DIAL only fills in the dialer and leaves the call to the user, so no call
        // permission is involved.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sApplication.startActivity(intent);
    }

    /**
     * Records the current login session in SdkConfig: from the saved account when info is given
     * (before a request), from the server's user when body is given (after a login).
     */
    public static void setLoginInfo(ResultLoginBody body, UserInfo info) {
        // info is applied first and body second, so when both are given the server's values win.
        // account and mobileBind keep their earlier values when the server sends them as null.
        if (info != null) {
            SdkConfig.uid = info.getUid();
            // uid and userId are always set to the same value.
            SdkConfig.userId = info.getUid();
            SdkConfig.account = info.getAccount();
            SdkConfig.token = info.getToken();
        }
        if (body != null && body.getUser() != null) {
            SdkConfig.uid = body.getUser().getId();
            SdkConfig.userId = body.getUser().getId();
            SdkConfig.token = body.getUser().getToken();
            if (body.getUser().getAccount() != null) {
                SdkConfig.account = body.getUser().getAccount();
            }
            if (body.getUser().getMobile_bind() != null) {
                SdkConfig.mobileBind = body.getUser().getMobile_bind();
            }
        }
    }
}
