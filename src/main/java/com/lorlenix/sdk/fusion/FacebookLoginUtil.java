/*
 * Facebook login and app-event reporting behind a lazily created singleton. init checks that the
 * Facebook SDK is present and reads facebook_app_id from resources. With a real id it initializes
 * FacebookSdk and creates an event logger; when the id is empty or "0" it creates a logger from
 * the context alone. Every log method first checks isEventReportingEnabled. login builds an
 * off-screen LoginButton and registers callbacks that pass success to FusionManager2.login and
 * failure or cancel to the WyMiddle login listener. The host activity must forward its results to
 * handleActivityResult for those callbacks to fire.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class FacebookLoginUtil {


    private static volatile FacebookLoginUtil instance;
    public static int facebookRequestCode = 88;
    private String appId = "";
    private boolean enabled = true;
    private boolean available = false;
    /**
     * Null until init runs with the SDK present; isEventReportingEnabled checks it so the log
     * methods never touch a null logger.
     */
    private AppEventsLogger eventsLogger;
    /**
     * Replaced with a new instance on every login call; handleActivityResult feeds results into
     * whichever one is current.
     */
    public CallbackManager callbackManager;
    private LoginButton loginButton;
    public static final String FACEBOOK_SDK_CLASS = "com.facebook.FacebookSdk";

    public static FacebookLoginUtil getInstance() {
        if (instance == null) {
            synchronized (FacebookLoginUtil.class) {
                if (instance == null) {
                    instance = new FacebookLoginUtil();
                }
            }
        }
        return instance;
    }

    /**
     * An app id of exactly "0" turns reporting off even though init still creates a logger for it.
     * An empty id does not turn it off, so events then go through the logger created from the
     * context alone.
     */
    private boolean isEventReportingEnabled() {
        return (available
                && eventsLogger != null
                && enabled
                && SdkConfig.fbEnabled
                && !appId.equals("0"));
    }

    public void init(Context context) {
        available = FusionManager2.getInstance().isClassAvailable(FACEBOOK_SDK_CLASS);
        if (!available) {
            enabled = false;
            return;
        }
        //facebook初始化
        appId = ResourceUtils.getString(ResourceUtils.getResId("facebook_app_id", "string"));
        // An empty or "0" id skips FacebookSdk.setApplicationId and sdkInitialize and only creates
        // a logger from the context.
        if (TextUtils.isEmpty(appId) || appId.equals("0")) eventsLogger = AppEventsLogger.newLogger(context);
        else {
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.sdkInitialize(ResourceUtils.getContext());
            eventsLogger = AppEventsLogger.newLogger(context, appId);
        }
        enabled = true;
    }


    public void logContentView() {
        if (isEventReportingEnabled()) {
            Bundle bundle = new Bundle();
            // Logs the content-view event with a value to sum of 1 and no extra parameters.
            eventsLogger.logEvent("fb_mobile_content_view", 1, bundle);
        }
    }

    public void logRegistration() {
        if (isEventReportingEnabled()) {
            Bundle bundle = new Bundle();
            eventsLogger.logEvent("fb_mobile_complete_registration", bundle);
        }
    }

    public void login(final Activity activity, Fragment fragment) {
        // When the SDK is absent, the login listener is told right away and no button or callback
        // is created.
        if (available) {
            loginButton = new LoginButton(activity);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // "email" is the base read permission; when a configured list has a non-empty first
            // entry, every entry is also passed to setPermissions, so ["public_profile","email"]
            // passes both.
            loginButton.setReadPermissions("email");
            loginButton.setFragment(fragment);
            if (SdkConfig.loginPermissions != null
                    && SdkConfig.loginPermissions.size() > 0
                    && !TextUtils.isEmpty(SdkConfig.loginPermissions.get(0))) {
                int size = SdkConfig.loginPermissions.size();
                String[] permission = new String[size];
                for (int i = 0; i < SdkConfig.loginPermissions.size(); i++) {
                    permission[i] = SdkConfig.loginPermissions.get(i);
                }
                if (size > 0) {
                    loginButton.setPermissions(Arrays.asList(permission));
                }
            }
            // 初始化 Facebook 回调
            FacebookHelper.getInstance().logout();
            // A new CallbackManager is registered with the shared LoginManager on each call. The
            // login result reaches it only through handleActivityResult.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    LogUtils.debug("firstlogin login success");
                    String fbUserId = loginResult.getAccessToken().getUserId();
                    String token = loginResult.getAccessToken().getToken();
                    // Shadows the appId field with the application id carried by the access token,
                    // and that value is what FusionManager2.login receives.
                    String appId = loginResult.getAccessToken().getApplicationId();
                    FusionManager2.getInstance().login(activity, "facebook", appId, fbUserId, token);
                }

                @Override
                public void onCancel() {
                    LogUtils.debug("firstlogin login cancel");
                    if (WyMiddle.sLoginCallbackListener != null) {
                        // The listener gets the localized wy_login_fail text followed by
                        // ",msg:facebook login cancel"; onError uses the same prefix with the
                        // exception text.
                        WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:facebook login cancel");
                    }
                }

                @Override
                public void onError(FacebookException error) {
                    LogUtils.debug("facebook login error:" + error);
                    if (WyMiddle.sLoginCallbackListener != null) {
                        WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:" + error);
                    }
                }
            });
            // The button is never added to a layout; performClick is what starts its login flow
            // after the callback is in place.
            loginButton.performClick();
        } else {
            LogUtils.warn("facebook login error,msg:There is no facebook service!");
            if (WyMiddle.sLoginCallbackListener != null) {
                WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:There is no facebook service!");
            }
        }
    }

    public void logout() {
        FacebookHelper.getInstance().logout();
    }

    public void logAddToCart() {
        if (isEventReportingEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString("fb_content_id", SdkConfig.userId);
            eventsLogger.logEvent("fb_mobile_add_to_cart", bundle);
        }
    }

    public void logPurchase(String orderId, String amount, String currencyCode) {
        // Purchases need a non-empty SdkConfig.purchaseReportKey in addition to the usual
        // reporting checks.
        if (isEventReportingEnabled() && !TextUtils.isEmpty(SdkConfig.purchaseReportKey)) {
            Bundle bundle = new Bundle();
            bundle.putString("fb_content_type", "orderId");
            bundle.putString("fb_content_id", orderId);
            // new BigDecimal throws NumberFormatException for non-numeric text.
            // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
            // 4217 currency; "USD" is accepted.
            BigDecimal money = new BigDecimal(amount);
            Currency fbCurrency = Currency.getInstance(currencyCode);
            eventsLogger.logPurchase(money, fbCurrency, bundle);
            LogUtils.warn("fb report");
        }

    }

    public void logCustomEvent(String event) {
        if (isEventReportingEnabled() && !TextUtils.isEmpty(event)) {
            Bundle bundle = new Bundle();
            eventsLogger.logEvent(event, bundle);
            LogUtils.info("facebook custom event " + event);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("requestCode is " + requestCode + " resultCode is " + resultCode + "data is " + data);
        // Results are forwarded only after a login call has created callbackManager and the SDK is
        // present; otherwise they are only logged.
        if (available && callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
