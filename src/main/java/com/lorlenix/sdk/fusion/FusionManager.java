/*
 * One shared instance coordinates the SDK's order, Google sign-in and post-login steps. pay shows
 * the loading dialog and calls createOrder, which stores the order's amount, currency and id in
 * FusionManager2's static report fields before calling back; the result either opens WyPayActivity
 * or reaches the game's pay listener. login either starts GoogleLoginActivity, setting
 * awaitingLogin so the result is routed to onActivityResult, or, given an id token, logs in
 * through WySDK.fusionSdkLogin. Game callbacks all go through WyMiddle's static listeners, which
 * are skipped when null.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.net.req.ReqLogin.Oauth.ReqLoginOauthUserExtend;
import com.lorlenix.sdk.net.result.ResultCreateOrder.ResultCreateOrderBody;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.ui.ActivityTracker;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.user.order.WyPayActivity;
import com.lorlenix.sdk.utils.AppUtils;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

/**
 * The SDK's own side of the fusion layer: its checkout, its Google login, Google purchase
 * verification and what happens after an SDK-account login.
 */
public class FusionManager {

    /**
     * Created eagerly at class load, so every caller shares the same awaiting flags.
     */
    private static final FusionManager instance = new FusionManager();
    /** Kept in SpUtils: true from a logout until the next login. */
    public static final String KEY_LOGGED_OUT = "wy_logged_out";

    /** While one is set, FusionManager2 hands activity results to onActivityResult. */
    public boolean awaitingLogin = false;
    /**
     * onActivityResult clears all four at once, whichever flow produced the result.
     */
    public boolean awaitingPay = false;
    public boolean awaitingBind = false;
    public boolean awaitingShare = false;

    public static FusionManager getInstance() {
        return instance;
    }

    /**
     * The SDK checkout: creates the order on the server and opens the pay screen with its pay
     * methods. A failure goes to the game's pay listener.
     */
    public void pay(final Activity activity, final WyPayInfo info, String payInitInfo) {
        // The dialog is shown before the request and dismissed on both outcomes; any new exit path
        // from the callback must dismiss it as well.
        LoadingDialog.getInstance().show(activity);
        // payInitInfo becomes createOrder's payType and so reaches the server as "pay_type".
        createOrder("order/create", info, payInitInfo, new CallBackListener<ResultCreateOrderBody>() {
            @Override
            public void onSuccess(ResultCreateOrderBody order) {
                LoadingDialog.getInstance().dismiss();
                // createOrder has already stored the report figures by the time this runs.
                WyPayActivity.open(activity, info, order, "");
            }

            @Override
            public void onFail(String msg) {
                LoadingDialog.getInstance().dismiss();
                // With no game pay listener registered, the failure ends here once the dialog is
                // closed.
                if (WyMiddle.sPayCallbackListener != null) {
                    WyMiddle.sPayCallbackListener.onFail(msg);
                }
            }
        });
    }

    /**
     * Creates an order on the server ("order/create" or "order/fusion") and keeps its amount,
     * currency and id for the purchase report.
     */
    public void createOrder(String path, WyPayInfo info, String payType, final CallBackListener<ResultCreateOrderBody> listener) {
        // Only these nine key-value pairs are sent; WyPayInfo's server name, role level and role
        // name are not part of the request.
        HttpManager.getInstance().post(path, RequestBuilder.getInstance().buildParams(
                "uid", info.getUid(),
                "cp_bill_no", info.getCpBillNo(),
                "amount", info.getOrderAmount(),
                "item", info.getItem(),
                "item_id", info.getItemId(),
                "server_id", info.getServerId(),
                "role_id", info.getRoleId(),
                "extra", info.getExtraInfo(),
                "pay_type", payType), new CallBackListener<String>() {
            @Override
            public void onSuccess(String json) {
                ResultCreateOrderBody order = new Gson().fromJson(json, ResultCreateOrderBody.class);
                // These are static fields, so each new order replaces the figures of the one
                // before. They are set before the listener runs, so its code can already read
                // them.
                FusionManager2.reportAmount = order.getOrder().getAmount();
                FusionManager2.reportCurrency = order.getOrder().getCurrency();
                FusionManager2.reportOrderId = order.getOrder().getOrder_id();
                listener.onSuccess(order);
            }

            @Override
            public void onFail(String msg) {
                // The message is passed on unchanged.
                listener.onFail(msg);
            }
        });
    }

    /**
     * Results of the flows that set an awaiting flag; the flow has ended, so the flags are cleared.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtils.debug("FusionManager onActivityResult " + requestCode + " " + resultCode);
        // requestCode and resultCode are only logged and data is not read, so any result ends
        // every pending flow.
        awaitingLogin = false;
        awaitingPay = false;
        awaitingBind = false;
        awaitingShare = false;
    }

    public void saveString(String key, String value) {
        // Stored through SpUtils, the same store that holds KEY_LOGGED_OUT and the registration
        // flags.
        SpUtils.getInstance().putString(key, value);
    }

    /**
     * The Facebook invite dialog could not open: the invite goes out as a Messenger message.
     */
    public void onInviteDialogFailed(Activity activity) {
        // The message text is the app name, a space, then SdkConfig.facebookPageUrl.
        FacebookHelper.getInstance().shareToApp(activity, "1", AppUtils.getAppName() + " " + SdkConfig.facebookPageUrl);
    }

    /**
     * Has the server verify a Google purchase. obfuscatedAccountId is the SDK order the purchase
     * was made for. A network failure answers onFail("net work on error").
     */
    public void verifyGooglePurchase(String packageName, String unused, String purchaseToken, String productId,
                                     String orderId, String purchaseTimeMillis, boolean acknowledged,
                                     String obfuscatedAccountId, String price, String currency, String linkId,
                                     CallBackListener<String> listener) {
        // Note the mapping: the orderId argument goes out as "google_order_id", the eighth
        // argument as "order_id", linkId as "cp_order_no", and acknowledged as "1" or "0". The
        // server reply reaches the listener unchanged.
        HttpManager.getInstance().post("google/verify", RequestBuilder.getInstance().buildParams(
                "package_name", packageName,
                "purchase_token", purchaseToken,
                "product_id", productId,
                "order_id", obfuscatedAccountId,
                "google_order_id", orderId,
                "cp_order_no", linkId,
                "purchase_time", purchaseTimeMillis,
                "acknowledged", acknowledged ? "1" : "0",
                "price", price,
                "currency", currency), listener);
    }

    /**
     * Google login for the SDK. Without an id token it starts GoogleLoginActivity with request code
     * 1003, which calls back here with the account; with one it logs in on the server as channel
     * "google". A null activity means the game activity, or the one in front.
     */
    public void login(Activity activity, String channel, String clientId, String accountId, String idToken) {
        // Falls back from the given activity to WyMiddle.mainActivity, then to ActivityTracker's
        // current activity.
        Activity host = activity != null ? activity : WyMiddle.mainActivity != null ? WyMiddle.mainActivity : ActivityTracker.getInstance().getCurrentActivity();
        if (host == null) {
            if (WyMiddle.sLoginCallbackListener != null) {
                // The game sees the localized wy_login_fail text followed by ",activity is null".
                WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString("wy_login_fail") + ",activity is null");
            }
            return;
        }
        // A null or empty token starts GoogleLoginActivity; channel, clientId and accountId are
        // not used on that path.
        if (TextUtils.isEmpty(idToken)) {
            Intent intent = new Intent(host, GoogleLoginActivity.class);
            // The request code also travels as an extra so GoogleLoginActivity can read it.
            intent.putExtra("requestCode", GoogleLoginActivity.REQUEST_CODE_WY_LOGIN);
            // Set before starting, so the flag is already true when the result comes back.
            awaitingLogin = true;
            host.startActivityForResult(intent, GoogleLoginActivity.REQUEST_CODE_WY_LOGIN);
            return;
        }
        // A fresh, empty ReqLoginOauthUserExtend is sent, and both outcomes go to the game's login
        // listener as they arrive.
        WySDK.fusionSdkLogin(host, channel, clientId, accountId, idToken, new ReqLoginOauthUserExtend(), new CallBackListener<WyUserInfo>() {
            @Override
            public void onSuccess(WyUserInfo info) {
                if (WyMiddle.sLoginCallbackListener != null) {
                    WyMiddle.sLoginCallbackListener.onSuccess(info);
                }
            }

            @Override
            public void onFail(String msg) {
                if (WyMiddle.sLoginCallbackListener != null) {
                    WyMiddle.sLoginCallbackListener.onFail(msg);
                }
            }
        });
    }

    /**
     * An SDK-account login succeeded (its info recorded and the account saved): the trackers hear
     * of it and the game gets the user with the follow-up flow. The login view is left open.
     */
    public void onLoginSuccess(Activity activity, ResultLoginBody body, String actionFlow) {
        // recordLogin does all the tracking before the game is told.
        WyUserInfo info = recordLogin(body, actionFlow);
        if (WyMiddle.sLoginCallbackListener != null) {
            WyMiddle.sLoginCallbackListener.onSuccess(info);
        }
    }

    /**
     * Reports a login to FusionManager2's trackers (a registration the first time the uid logs in
     * on this device), ends the logged-out state and builds what the game gets.
     */
    public WyUserInfo recordLogin(ResultLoginBody body, String actionFlow) {
        String uid = body.getUser().getId();
        FusionManager2.getInstance().setUserId(uid);
        // Example: uid "42" reads the key wy_registered_42. On the first login the key is absent,
        // so it is set true and reportRegistration runs; later logins find true and skip the
        // report.
        if (!SpUtils.getInstance().getBoolean("wy_registered_" + uid, false)) {
            SpUtils.getInstance().putBoolean("wy_registered_" + uid, true);
            FusionManager2.getInstance().reportRegistration(body.getUser().getAccount(), uid);
        }
        // These three run on every login, new or returning, after any registration report.
        AppsFlyerHelper.getInstance().reportLogin();
        AdjustTracker.getInstance().trackLoginEvent();
        FirebaseHelper.getInstance().reportLogin();
        SpUtils.getInstance().putBoolean(KEY_LOGGED_OUT, false);

        WyUserInfo info = new WyUserInfo();
        info.setUid(uid);
        info.setToken(body.getUser().getToken());
        // Token and mobile_bind are copied from the server's user object; actionFlow is passed
        // through as given.
        info.setMobile_bind(body.getUser().getMobile_bind());
        info.setAction(actionFlow);
        return info;
    }
}
