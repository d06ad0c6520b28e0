/*
 * Keeps the SDK's process-wide static state, which the login, pay and bind screens read and clear,
 * and routes requests to show or close those screens. Every login-UI page opens through
 * showLoginView with a type code, "0" for login, "1" after a switch of account, "2" for a password
 * change and "3" for binding a phone, and any open login UI is closed first. analysisUrl is the
 * one path here that does not go through LoginViewDialogFrame: it shows a page in a plain dialog.
 */
package com.lorlenix.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.fusion.FusionManager;
import com.lorlenix.sdk.ui.ActivityTracker;
import com.lorlenix.sdk.user.login.LoginViewDialogFrame;
import com.lorlenix.sdk.user.order.WyPayActivity;
import com.lorlenix.sdk.utils.SpUtils;
import com.lorlenix.sdk.utils.UrlParser;

/**
 * The SDK's shared state: the game activity, the game's login, pay and bind listeners, and the
 * glue that opens and closes the login and pay screens.
 */
public class WyMiddle {

    /**
     * Set by WySDK.onCreate and WySDK.init; analysisUrl falls back to the tracked current activity
     * while it is null.
     */
    public static Activity mainActivity;
    public static CallBackListener<WyUserInfo> sLoginCallbackListener;
    public static CallBackListener<String> sPayCallbackListener;
    /** Set by WySDK.mobileBind; the bind-phone screen answers it once and clears it. */
    public static CallBackListener<String> sBindCallbackListener;
    /** The next login start shows the saved accounts instead of the token auto-login. */
    public static boolean sIsLogout = false;
    public static boolean sIsDeleteAccount = false;
    /** The order of the H5 payment in progress. */
    public static String wyOrderId = "";
    public static boolean isReturnGame = false;

    /**
     * True from a logout until the next login, across restarts, so no token auto-login is done.
     */
    public static boolean getAutoLoginState() {
        // Reads the flag that WySDK.logout stores; false when it was never set.
        return SpUtils.getInstance().getBoolean(FusionManager.KEY_LOGGED_OUT, false);
    }

    /**
     * Closes the whole login UI. Goes to LoginViewDialogFrame.onRemove, never back to its
     * removeLoginView, which calls this.
     */
    public static void removeLoginView() {
        LoginViewDialogFrame frame = LoginViewDialogFrame.getInstance();
        // Only when the frame is added, so a call with nothing open does nothing.
        if (frame.isAdded()) {
            frame.onRemove();
        }
    }

    public static void removePayActivity() {
        WyPayActivity.close();
    }

    public static void showBindMobileFragment() {
        // Uses mainActivity, so WySDK.onCreate or init must have run first.
        showLoginView(mainActivity, "3");
    }

    public static void showChangePwdFragment() {
        showLoginView(mainActivity, "2");
    }

    /** Shows the login UI on the page of that login type, closing an open one first. */
    static void showLoginView(Activity activity, String loginType) {
        removeLoginView();
        LoginViewDialogFrame.getInstance().showLogin(activity, loginType, null, "");
    }

    /**
     * A popup web view URL: the page in its "url" parameter opens in a dialog over the game.
     */
    public static void analysisUrl(String url) {
        // A missing or empty "url" parameter makes the method return without showing anything.
        String page = UrlParser.getParameter(Uri.parse(url), "url");
        // Prefers the game activity and falls back to the current one; with neither, nothing is
        // shown.
        Activity activity = mainActivity != null ? mainActivity : ActivityTracker.getInstance().getCurrentActivity();
        if (TextUtils.isEmpty(page) || activity == null) {
            return;
        }
        // A new WebView and a new Dialog are built on every call and not kept, so the dialog is
        // closed only by the user, since dialogs are cancelable by default.
        WebView webView = new WebView(activity);
        webView.loadUrl(page);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.show();
    }
}
