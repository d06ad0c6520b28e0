/*
 * Gives the game static calls that set the shared state in WyMiddle and SdkConfig and then hand
 * off to FusionManager2, the pay channel managers, HttpManager or the login screen. Order matters:
 * onCreate or init must set WyMiddle.mainActivity before calls that open screens from it, and init
 * must succeed before login or pay, since readConfig fills SdkConfig from the server reply and
 * only then are the trackers and channels started. Listeners are kept in static fields and called
 * later by the screens or by FusionManager2, and pay installs sCallBackListenerFusionPay so the
 * checkout's choice of channel carries the payment on. Lifecycle calls are passed unchanged to
 * FusionManager2.
 */
package com.lorlenix.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyRoleInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.api.listener.OnExitListener;
import com.lorlenix.sdk.api.listener.SwitchAccountListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager;
import com.lorlenix.sdk.fusion.FusionManager2;
import com.lorlenix.sdk.fusion.GooglePayManager;
import com.lorlenix.sdk.fusion.LeidianChannel;
import com.lorlenix.sdk.fusion.MiPayChannel;
import com.lorlenix.sdk.net.req.ReqLogin.Oauth.ReqLoginOauthUserExtend;
import com.lorlenix.sdk.net.result.ResultCreateOrder.ResultCreateOrderBody;
import com.lorlenix.sdk.net.result.ResultInit.ResultInitConfigAdaptionSkin.ResultInitSkinLogin;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.ui.CommonDialog;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.utils.AppUtils;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * The SDK's facade for the game: init, login, pay, logout, reports and the activity lifecycle.
 * Results come back on the UI thread through the listeners given.
 */
public class WySDK {

    public static CallBackListener<String> sCallBackListenerShowAd;
    public static CallBackListener<String> sCallBackListenerFbShare;
    public static CallBackListener<String> sCallBackListenerFbInvite;
    public static CallBackListener<String> sCallBackListenerCheckGoogleOrder;
    /** Set by pay: continues the chosen channel's payment for the order id the pay screen gives. */
    public static CallBackListener<String> sCallBackListenerFusionPay;
    public static SwitchAccountListener sSwitchAccountListener;

    public static void onCreate(Activity activity) {
        // init sets the same field, so either call makes screens openable.
        WyMiddle.mainActivity = activity;
        FusionManager2.getInstance().onCreate(activity);
    }

    public static void setSwitchAccountListener(SwitchAccountListener listener) {
        sSwitchAccountListener = listener;
    }

    public static void isShowSdkLoading(boolean show) {
        // A static switch on LoadingDialog, so it affects every loading dialog shown afterwards.
        LoadingDialog.enabled = show;
    }

    public static void setAdjustLog(boolean enabled) {
        FusionManager2.getInstance().setLogEnabled(enabled);
    }

    /**
     * Gets the app's config from the server, then starts the trackers and channels. onSuccess
     * carries the language stored in "prefs.xml" ("" when none); onFail the server's message.
     */
    public static void init(final String appId, final String appSecret, final Activity activity, final CallBackListener<String> listener) {
        WyMiddle.mainActivity = activity;
        SdkConfig.appId = appId;
        // Read before the request; a "language" key in the reply's config replaces it, because
        // readConfig runs before onSuccess reads SdkConfig.language.
        SdkConfig.language = activity.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE).getString("Language", "");
        // The secret goes to the server as the "app_secret" parameter.
        HttpManager.getInstance().post("init", RequestBuilder.getInstance().buildParams("app_secret", appSecret), new CallBackListener<String>() {
            @Override
            public void onSuccess(String json) {
                try {
                    // Any parse or type error fails the whole init, and the trackers and channels
                    // below are not started.
                    readConfig(json);
                } catch (Exception e) {
                    LogUtils.error("init config error: " + e);
                    listener.onFail("init config error: " + e.getMessage());
                    return;
                }
                // Reached only after readConfig succeeded, so a bad reply leaves every service
                // here unstarted.
                FusionManager2.getInstance().startServices();
                FusionManager2.getInstance().init(activity, appId, appSecret, AppUtils.getAppName(), "", HttpManager.getInstance().getBaseUrl());
                FusionManager2.getInstance().fetchInstallReferrer();
                GooglePayManager.getInstance().init(activity);
                MiPayChannel.getInstance().init(activity);
                listener.onSuccess(SdkConfig.language);
            }

            @Override
            public void onFail(String msg) {
                LogUtils.error("init fail: " + msg);
                listener.onFail(msg);
            }
        });
    }

    /**
     * The init reply into SdkConfig (its "config" keys are SdkConfig's field names) and SpUtils
     * (the login methods under "wyLoginMethod", the logo under "wyLogoImUrl").
     */
    private static void readConfig(String json) throws IllegalAccessException {
        Gson gson = new Gson();
        // A missing package_id, service_phone or logo_url makes get return null and getAsString
        // throw, which init reports as a config error.
        JsonObject reply = JsonParser.parseString(json).getAsJsonObject();
        SdkConfig.packageId = reply.get("package_id").getAsString();
        SdkConfig.servicePhone = reply.get("service_phone").getAsString();
        SdkConfig.logoImageUrl = reply.get("logo_url").getAsString();
        // Null when the reply has no "config", which the loop checks for.
        JsonObject config = reply.getAsJsonObject("config");
        for (Field field : SdkConfig.class.getFields()) {
            if (config != null && config.has(field.getName())) {
                // Every public SdkConfig field whose name is a config key is set, converted by
                // Gson to the field's declared type; for example, config {"language":"en"} sets
                // SdkConfig.language to "en". Because this runs after the three lines above,
                // config keys can also replace those values.
                field.set(null, gson.fromJson(config.get(field.getName()), field.getGenericType()));
            }
        }
        // Gson returns null for a missing login_method.
        SpUtils.getInstance().putObject("wyLoginMethod", gson.fromJson(reply.get("login_method"), ResultInitSkinLogin.class));
        // Stored after the loop, so a logoImageUrl from config is the value saved.
        SpUtils.getInstance().putString("wyLogoImUrl", SdkConfig.logoImageUrl);
    }

    public static void login(Activity activity, CallBackListener<WyUserInfo> listener) {
        // Replaces the earlier listener, so only the latest caller hears the result.
        WyMiddle.sLoginCallbackListener = listener;
        WyMiddle.showLoginView(activity, "0");
    }

    /**
     * Ends the session; the next login shows the saved accounts instead of logging in by token.
     */
    public static void logout(Activity activity) {
        // The static flag covers this run; the stored flag, read by WyMiddle.getAutoLoginState,
        // survives restarts.
        WyMiddle.sIsLogout = true;
        SpUtils.getInstance().putBoolean(FusionManager.KEY_LOGGED_OUT, true);
        FusionManager2.getInstance().logout();
        LeidianChannel.getInstance().logout();
        // The session fields are cleared after the channels were logged out.
        SdkConfig.uid = "";
        SdkConfig.userId = "";
        SdkConfig.account = "";
        SdkConfig.token = "";
        SdkConfig.mobileBind = "";
    }

    /**
     * After the user centre logged the account out: the login view opens on the saved accounts.
     */
    public static void switchAccount() {
        // Does nothing before onCreate or init has set the activity.
        if (WyMiddle.mainActivity != null) {
            WyMiddle.showLoginView(WyMiddle.mainActivity, "1");
        }
    }

    /**
     * Opens the bind-phone page; the listener hears whether a phone was bound.
     */
    public static void mobileBind(Activity activity, String action, CallBackListener<String> listener) {
        WyMiddle.sBindCallbackListener = listener;
        // Opens the same page "3" as WyMiddle.showBindMobileFragment, but with a listener stored.
        WyMiddle.showLoginView(activity, "3");
    }

    /**
     * Asks whether to leave the game; onExit is called only on confirm.
     */
    public static void exit(Activity activity, final OnExitListener listener) {
        new CommonDialog(activity, true, ResourceUtils.getResId("wy_my_dialog", "style"),
                ResourceUtils.getString("wy_exit_game"), new CommonDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // The dialog closes on both buttons before the game is told.
                dialog.dismiss();
                if (confirm) {
                    listener.onExit();
                }
            }
        }).setPositiveText(ResourceUtils.getString("wy_game_confirm"))
                .setNegativeText(ResourceUtils.getString("wy_game_cancel"))
                .show();
    }

    public static String getWyPackageId() {
        return SdkConfig.packageId;
    }

    /**
     * Pays through the SDK checkout. When the user picks a channel there, the order goes on to
     * that channel through FusionManager2.pay.
     */
    public static void pay(final Activity activity, final WyPayInfo info, CallBackListener<String> listener) {
        WyMiddle.sPayCallbackListener = listener;
        sCallBackListenerFusionPay = new CallBackListener<String>() {
            @Override
            public void onSuccess(String orderId) {
                // Pays again with FusionManager2's payType as it stands when the checkout calls
                // back, in place of "99".
                FusionManager2.getInstance().pay(activity, info, FusionManager2.getInstance().payType);
            }

            @Override
            public void onFail(String msg) {
                if (WyMiddle.sPayCallbackListener != null) {
                    WyMiddle.sPayCallbackListener.onFail(msg);
                }
            }
        };
        // sCallBackListenerFusionPay is set before this call so the checkout can reach it.
        FusionManager2.getInstance().pay(activity, info, "99");
    }

    /**
     * Creates the channel's order on the server; onSuccess carries its order number.
     */
    public static void fusionSdkPayInit(Activity activity, WyPayInfo info, String payInitInfo, final CallBackListener<String> listener) {
        FusionManager.getInstance().createOrder("order/fusion", info, payInitInfo, new CallBackListener<ResultCreateOrderBody>() {
            @Override
            public void onSuccess(ResultCreateOrderBody order) {
                // The order number is taken from the order nested in the reply.
                listener.onSuccess(order.getOrder().getOrder_id());
            }

            @Override
            public void onFail(String msg) {
                listener.onFail(msg);
            }
        });
    }

    /**
     * Logs a channel user (Google, Facebook, Leidian...) in on the server. On success the session
     * is recorded and the login view closed.
     */
    public static void fusionSdkLogin(Activity activity, String channelCode, String oAuthId, String userId, String token,
                                      ReqLoginOauthUserExtend extend, final CallBackListener<WyUserInfo> listener) {
        // An "oauth" login: the account fields are left empty, and the channel code, user id,
        // token and extend identify the user.
        HttpManager.getInstance().login(RequestBuilder.getInstance().buildLoginParams("", "", "", "oauth", "", "",
                channelCode, userId, token, extend), "oauth", new WyObserver<ResponseBody>("fusionSdkLogin") {
            @Override
            public void onNext(ResponseBody responseBody) {
                // super reads the body first; a ResponseBody can be read only once.
                super.onNext(responseBody);
                ResultLoginBody body = getBody(ResultLoginBody.class);
                // An unreadable reply fails with HttpManager.NET_ERROR; a status other than "ok",
                // or no user, fails with the server's errmsg.
                if (body == null || !"ok".equals(body.getStatus()) || body.getUser() == null) {
                    listener.onFail(body == null ? HttpManager.NET_ERROR : body.getErrmsg());
                    return;
                }
                // The session is stored and recorded, and the login view closed, before the game
                // gets the user.
                ResourceUtils.setLoginInfo(body, null);
                WyUserInfo info = FusionManager.getInstance().recordLogin(body, "");
                WyMiddle.removeLoginView();
                listener.onSuccess(info);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Transport errors reach the game as HttpManager.NET_ERROR.
                listener.onFail(HttpManager.NET_ERROR);
            }
        });
    }

    public static void selectServer(String serverId, String serverName, String userId) {
        // Only the uid and the server fields are set; role id, name and level keep WyRoleInfo's
        // defaults.
        WyRoleInfo role = new WyRoleInfo();
        role.setUid(userId);
        role.setGameServerId(serverId);
        role.setGameServerName(serverName);
        reportRole("select_server", role);
    }

    public static void enterGame(WyRoleInfo role) {
        reportRole("enter_game", role);
        FusionManager2.getInstance().enterGame(role);
    }

    public static void createRoleInfo(WyRoleInfo role) {
        reportRole("create_role", role);
        FusionManager2.getInstance().createRole(role);
    }

    public static void commitRoleInfo(WyRoleInfo role) {
        reportRole("level_up", role);
        FusionManager2.getInstance().onRoleUpdate(role);
    }

    private static void reportRole(String event, WyRoleInfo role) {
        // The server result is only logged; the game is never told whether the report arrived.
        report("role", RequestBuilder.getInstance().buildParams(
                "event", event,
                "server_id", role.getGameServerId(),
                "server_name", role.getGameServerName(),
                "role_id", role.getRoleId(),
                "role_name", role.getRoleName(),
                "role_level", role.getRoleLev()));
    }

    /**
     * A custom event, named for the tracker that takes it: Adjust token, Facebook, Firebase and
     * AppsFlyer event names, and an AppsFlyer price. The server gets the first name given.
     */
    public static void logEvent(String adjustToken, String facebookEvent, String firebaseEvent, String appsFlyerEvent, String appsFlyerPrice) {
        // The priority differs from the parameter order: with an adjust token "t1", facebook
        // "purchase", firebase "" and appsFlyer "buy", the name reported is "buy".
        String name = firstNonEmpty(firebaseEvent, appsFlyerEvent, facebookEvent, adjustToken);
        if (!TextUtils.isEmpty(name)) {
            report("event", RequestBuilder.getInstance().buildParams("name", name));
        }
        // All five values go to FusionManager2 whether or not a report was sent.
        FusionManager2.getInstance().setUserInfo(adjustToken, facebookEvent, firebaseEvent, appsFlyerEvent, appsFlyerPrice);
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        // When every value is null or empty the result is "", and logEvent reports nothing.
        return "";
    }

    private static void report(final String path, Map<String, String> params) {
        // Fire-and-forget: success and failure are only logged.
        HttpManager.getInstance().post(path, params, new CallBackListener<String>() {
            @Override
            public void onSuccess(String json) {
                LogUtils.debug(path + " reported");
            }

            @Override
            public void onFail(String msg) {
                LogUtils.warn(path + " report failed: " + msg);
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FusionManager2.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onStart(Activity activity) {
        FusionManager2.getInstance().onStart(activity);
    }

    /** Back in the game: also picks up Google purchases left unconsumed (restore). */
    public static void onRestart(Activity activity) {
        FusionManager2.getInstance().onRestart(activity);
        // Runs after FusionManager2 has handled the restart.
        GooglePayManager.getInstance().restorePurchases();
    }

    public static void onResume(Activity activity) {
        FusionManager2.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        FusionManager2.getInstance().onPause(activity);
    }

    public static void onStop(Activity activity) {
        FusionManager2.getInstance().onStop(activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        FusionManager2.getInstance().onNewIntent(activity, intent);
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        FusionManager2.getInstance().onWindowFocusChanged(activity, hasFocus);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        FusionManager2.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onConfigurationChanged(Activity activity, Configuration configuration) {
        FusionManager2.getInstance().onConfigurationChanged(activity, configuration);
    }

    public static void onDestroy(Activity activity) {
        FusionManager2.getInstance().onDestroy(activity);
    }
}
