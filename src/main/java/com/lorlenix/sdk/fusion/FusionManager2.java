/*
 * Gives the game one singleton entry point that forwards SDK calls to channel and tracker helpers.
 * Lifecycle callbacks go to HuaweiLoginUtil, LeidianChannel and AdShowHelper. Login and payment go
 * through WySDK, and their outcomes go to the static listeners on WyMiddle. Payment has two steps:
 * pay asks WySDK to create an order, then the success callback picks a channel by the payType
 * field, which must be set before that callback runs and is cleared after it. The static report
 * fields feed reportAmountData, and fetchInstallReferrer reads the Play install referrer once per
 * call and passes it to AppUtils.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyRoleInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.net.req.ReqLogin.Oauth.ReqLoginOauthUserExtend;
import com.lorlenix.sdk.ui.ActivityTracker;
import com.lorlenix.sdk.utils.ApplicationHelper;
import com.lorlenix.sdk.utils.AppUtils;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

import java.util.Map;

public class FusionManager2 {
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile FusionManager2 instance;
    /**
     * Channel code, where "0" marks the default channel for isDefaultChannel. It must stay
     * non-null because isDefaultChannel calls equals on it.
     */
    public String channel = "0";
    public String extraInfo = "";
    /**
     * 最终上报金额
     */
    public static String reportAmount = "";
    /**
     * 最终上报货币
     */
    public static String reportCurrency = "";
    /**
     * 最终上报订单id
     */
    public static String reportOrderId = "";
    private String lastValue = "";
    //获取referrer
    private InstallReferrerClient installReferrerClient;

    /**
     * Double-checked locking. The unlocked check skips the lock once the instance exists. The
     * second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static FusionManager2 getInstance() {
        if (instance == null) {
            synchronized (FusionManager2.class) {
                if (instance == null) {
                    instance = new FusionManager2();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 AppsFlyer、Adjust、Firebase
     */
    public void startServices() {
        //初始化AppsFlyer上报
        AppsFlyerHelper.getInstance().init();
        //初始化Adjust
        AdjustTracker.getInstance().initSdk();
        //初始化FireBase
        FirebaseHelper.getInstance().init();

    }

    /**
     * Only HuaweiLoginUtil and LeidianChannel are called here. The tracker helpers are started
     * separately by startServices.
     */
    public void onCreate(Activity sAct) {
        HuaweiLoginUtil.getInstance().onCreate(sAct);
        LeidianChannel.getInstance().init(sAct);
    }

    /**
     * 渠道
     */
    public String payType = "";
    //渠道码
    public final String[] payTypes = new String[]{
            "google",
            "huawei",
            "mipay",
            "leidian"
    };

    /**
     * A null or empty argument leaves the matching SdkConfig value as it was. A caller can change
     * only the account by passing an empty password.
     */
    public void setConfig(String account, String password) {
        if (!TextUtils.isEmpty(account)) {
            SdkConfig.configAccount = account;
        }
        if (!TextUtils.isEmpty(password)) {
            SdkConfig.configPassword = password;
        }
    }

    public void setUserId(String uid) {
        AppsFlyerHelper.getInstance().setOaid(uid);
    }

    public void onResume(Activity sAct) {
        AdShowHelper.getInstance().onAdStarted(sAct);
        LeidianChannel.getInstance().onResume(sAct);
    }

    /**
     * Pause goes to HuaweiLoginUtil and LeidianChannel, while resume goes to AdShowHelper and
     * LeidianChannel, so the two hooks do not mirror each other.
     */
    public void onPause(Activity sAct) {
        HuaweiLoginUtil.getInstance().onPause(sAct);
        LeidianChannel.getInstance().onPause(sAct);
    }


    public void onDestroy(Activity sAct) {
    }

    public void onRestart(Activity sAct) {

    }

    public void onStop(Activity sAct) {

    }

    public void onStart(Activity sAct) {

    }

    /**
     * 初始化各渠道 SDK
     */
    public void init(Context sAct, String appId, String appKey, String gameName, String developer, String orderUrl) {
        //初始化
        new ApplicationHelper().init((Application) ResourceUtils.getContext());
        //华为登录初始化
        HuaweiLoginUtil.getInstance().init(sAct);
        //FACEBOOK初始化
        FacebookLoginUtil.getInstance().init(sAct);
        //分享初始化
        ShareManager.getInstance().init();
        // Runs after the login and share helpers are set up. The ApplicationHelper step above
        // casts ResourceUtils.getContext() to Application, so that context must be an Application,
        // or the cast throws before any helper is initialised.
        AdShowHelper.getInstance().preloadAd(sAct);
    }

    /**
     * Returns AppsFlyerHelper's uid, not a value passed to setUserId.
     */
    public String getUserId() {
        return AppsFlyerHelper.getInstance().getAppsFlyerUid();
    }

    public boolean isDefaultChannel() {
        return channel.equals("0");
    }

    public void logout() {
        //AppsFlyer 退出上报
        AppsFlyerHelper.getInstance().reportLogin();
        //Adjust退出上报
        AdjustTracker.getInstance().trackRetentionEvent();
        //Firebase退出后上报
        FirebaseHelper.getInstance().reportLogin();
        //FACEBOOK注销
        FacebookLoginUtil.getInstance().logout();
    }

    /**
     * The email and uid are written to the debug log. They are then passed to AppsFlyerHelper,
     * AdjustTracker and FirebaseHelper, while FacebookLoginUtil gets the event without them.
     */
    public void reportRegistration(String email, String uid) {
        LogUtils.debug("Registration report：" + email + " uid:" + uid);
        //AppsFlyer 注册上报
        AppsFlyerHelper.getInstance().reportRegister(email, uid);
        //FACEBOOK注册记录
        FacebookLoginUtil.getInstance().logRegistration();
        //Adjust注册上报
        AdjustTracker.getInstance().trackRegisterEvent(email, uid);
        //注册上报
        FirebaseHelper.getInstance().reportRegister(email, uid);
    }

    /**
     * Same forwarding as createRole: both send the role to LeidianChannel.reportRoleInfo, and
     * nothing passed along tells the channel which of the two happened.
     */
    public void enterGame(WyRoleInfo roleInfo) {
        LogUtils.debug("fusionEnterGame ");
        LeidianChannel.getInstance().reportRoleInfo(roleInfo);
    }

    public void onBackPressed(Activity sAct) {
        LeidianChannel.getInstance().onBackPressed();
    }

    public void onActivityStart(Activity sAct, Context mContext, String usdAmount, String orderId, String language, String cpOrderNo, String promotionsUrl) {
        LeidianChannel.getInstance().onActivityStart(sAct);
    }

    /**
     * @param methodName：方法名称
     * @return 是否存在该方法
     */
    public boolean hasMethod(String methodName) {
        // Looks for a public method taking a single Map first, then for a no-argument one; any
        // other signature counts as absent. For example, hasMethod("logout") is true through the
        // no-argument lookup, while hasMethod("login") is false because login takes five strings
        // and an activity.
        try {
            getClass().getMethod(methodName, Map.class);
            return true;
        } catch (NoSuchMethodException ignored) {
            try {
                getClass().getMethod(methodName);
                return true;
            } catch (NoSuchMethodException ignored1) {
                return false;
            }
        }
    }

    public void fetchInstallReferrer() {
        // Each call builds a new client and replaces the stored one. The listener uses the client
        // it was started on.
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(ResourceUtils.getContext()).build();
        installReferrerClient = client;
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK response is reported. Every response code ends the connection.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        ReferrerDetails response = null;
                        try {
                            // A RemoteException is printed and leaves response null. Nothing is
                            // reported, but the connection is still ended below.
                            response = client.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (response != null) {
                            String referrerUrl = "";
                            if (response.getInstallReferrer() != null) {
                                referrerUrl = response.getInstallReferrer();
                            }
                            String referrerClickTime = "";
                            String googleInstallBeginTime = "";
                            String googleClickServerTime = "";
                            String googleInstallBeginServerTime = "";
                            String googleInstallVersion = "";
                            String googleInstantExperienceLaunched = "";
                            // With skipReferrerDetails set, the six detail values stay empty
                            // strings and only the URL carries data. Otherwise each timestamp
                            // becomes its decimal text (a value of 0 gives "0"), and the instant
                            // flag becomes "1" or "0".
                            if (!SdkConfig.skipReferrerDetails) {
                                referrerClickTime = String.valueOf(response.getReferrerClickTimestampSeconds());
                                googleInstallBeginTime = String.valueOf(response.getInstallBeginTimestampSeconds());
                                googleClickServerTime = String.valueOf(response.getReferrerClickTimestampServerSeconds());
                                googleInstallBeginServerTime = String.valueOf(response.getInstallBeginTimestampServerSeconds());
                                if (response.getInstallVersion() != null) {
                                    googleInstallVersion = response.getInstallVersion();
                                }
                                googleInstantExperienceLaunched = response.getGooglePlayInstantParam() ? "1" : "0";
                            }
                            // A null or empty referrer URL skips reporting entirely, even when the
                            // details were read.
                            if (!TextUtils.isEmpty(referrerUrl)) {
                                //谷歌渠道数据上报
                                AppUtils.reportInstallReferrer(referrerUrl, referrerClickTime, googleInstallBeginTime, googleClickServerTime, googleInstallBeginServerTime, googleInstallVersion, googleInstantExperienceLaunched);
                            }
                        }
                        client.endConnection();
                        break;
                    default:
                        client.endConnection();
                        break;
                }
            }

            // Disconnects are ignored and no reconnect is attempted. A later fetchInstallReferrer
            // call starts a fresh client.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * 【sdk登录】
     *
     * @param activity         上下文,为空时使用 WyMiddle.mainActivity 或当前 Activity
     * @param channelCode:     聚合中心渠道码
     * @param oAuthId:渠道方提供的OAuthId
     * @param oAuthToken:渠道方提供的OAuthToken
     */
    public void login(Activity activity, String channelCode, String oAuthId, String oAuthToken, String token) {
        // Fallback order is the given activity, then WyMiddle.mainActivity, then ActivityTracker's
        // current activity. The tracker is consulted only when mainActivity is null.
        Activity mActivity = activity;
        //获取可能的Activity
        if (mActivity == null) {
            if (WyMiddle.mainActivity == null) {
                if (ActivityTracker.getInstance().getCurrentActivity() != null) {
                    mActivity = ActivityTracker.getInstance().getCurrentActivity();
                }
            } else {
                mActivity = WyMiddle.mainActivity;
            }
        }
        if (mActivity != null) {
            // Both outcomes are passed to WyMiddle.sLoginCallbackListener. If that listener is
            // null, the result is only written to the debug log.
            WySDK.fusionSdkLogin(mActivity, channelCode, oAuthId, oAuthToken, token, new ReqLoginOauthUserExtend(), new CallBackListener<WyUserInfo>() {
                @Override
                public void onSuccess(WyUserInfo info) {
                    LogUtils.debug("登录成功");
                    if (null != WyMiddle.sLoginCallbackListener) {
                        WyMiddle.sLoginCallbackListener.onSuccess(info);
                    }
                }

                @Override
                public void onFail(String message) {
                    LogUtils.debug(message);
                    if (null != WyMiddle.sLoginCallbackListener) {
                        WyMiddle.sLoginCallbackListener.onFail(message);
                    }
                }
            });
        } else {
            // With no activity, the SDK login is not attempted. The failure message is the
            // localized wy_login_fail string followed by ",activity is null".
            if (null != WyMiddle.sLoginCallbackListener) {
                String message = ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",activity is null";
                WyMiddle.sLoginCallbackListener.onFail(message);
            }
        }
    }

    /**
     * 创建角色
     *
     * @param roleInfo 角色信息
     */
    public void createRole(WyRoleInfo roleInfo) {
        LogUtils.debug("fusionCreateRole ");
        LeidianChannel.getInstance().reportRoleInfo(roleInfo);
    }

    /**
     * isClassAvailable
     *
     * @param classPath 类路径
     */
    public boolean isClassAvailable(String classPath) {
        // Class.forName also initialises the class, so its static initialisers run. Only
        // ClassNotFoundException maps to false; other loading errors propagate to the caller.
        try {
            Class.forName(classPath);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 统一支付接口
     *
     * @param activity    界面的JAVA对象
     * @param info        下单参数
     * @param payInitInfo 支付渠道码,为"99"时由 FusionManager 处理
     */
    public void pay(Activity activity, WyPayInfo info, final String payInitInfo) {
        // info must be non-null. A null or empty bill number, amount or uid fails the payment
        // through sPayCallbackListener and returns before any order request or tracker event.
        if (TextUtils.isEmpty(info.getCpBillNo()) || TextUtils.isEmpty(info.getOrderAmount()) || TextUtils.isEmpty(info.getUid())) {
            if (null != WyMiddle.sPayCallbackListener) {
                String message = ResourceUtils.getString(ResourceUtils.getResId("wy_input_completely", "string")) + ",msg:uid:" + info.getUid();
                WyMiddle.sPayCallbackListener.onFail(message);
            }
            return;
        }
        // Presence is checked before format. An empty amount gets the message above, and a present
        // but non-numeric amount gets this one.
        if (!ResourceUtils.isNumeric(info.getOrderAmount())) {
            if (null != WyMiddle.sPayCallbackListener) {
                String message = ResourceUtils.getString(ResourceUtils.getResId("wy_input_completely", "string")) + "msg:This order amount parameter is abnormal:" + info.getOrderAmount();
                WyMiddle.sPayCallbackListener.onFail(message);
                LogUtils.debug("pay fail:This order amount parameter is abnormal:" + info.getOrderAmount());
            }
            return;
        }
        // payInitInfo must be non-null, since equals is called on it. Code "99" hands the whole
        // payment to FusionManager instead of WySDK. On both paths, the tracker events after this
        // branch fire as soon as the request is started, before any payment result is known.
        if (payInitInfo.equals("99")) {
            FusionManager.getInstance().pay(activity, info, payInitInfo);
        } else {
            WySDK.fusionSdkPayInit(activity, info, payInitInfo, new CallBackListener<String>() {
                @Override
                public void onSuccess(String cpOrderNo) {
                    // If the returned order number is empty, no channel payment starts and the
                    // payment is reported failed. payType is still cleared.
                    if (!TextUtils.isEmpty(cpOrderNo)) {
                        // payType is read when the order callback runs, not when pay was called.
                        // Any value other than these four, including the initial empty string,
                        // fails the payment. The same four codes are listed in payTypes.
                        switch (payType) {
                            case "huawei":
                                HuaweiLoginUtil.getInstance().pay(activity, cpOrderNo, info);
                                break;
                            case "mipay":
                                MiPayChannel.getInstance().pay(activity, cpOrderNo, info);
                                break;
                            case "leidian":
                                LeidianChannel.getInstance().pay(activity, cpOrderNo, info);
                                break;
                            case "google":
                                GooglePayManager.getInstance().pay(activity, info, cpOrderNo);
                                break;
                            default:
                                if (null != WyMiddle.sPayCallbackListener) {
                                    String message = ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:payType is null";
                                    WyMiddle.sPayCallbackListener.onFail(message);
                                }
                                break;
                        }
                    } else if (null != WyMiddle.sPayCallbackListener) {
                        WyMiddle.sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:cpOrderNo is empty");
                    }
                    // Cleared after every successful order response, including an empty order
                    // number, so each payment needs payType set again. The onFail path below
                    // leaves it unchanged.
                    payType = "";
                }

                @Override
                public void onFail(String message) {
                    if (null != WyMiddle.sPayCallbackListener) {
                        WyMiddle.sPayCallbackListener.onFail(message);
                    }
                }
            });
        }
        //appsFlyer充值前上报
        AppsFlyerHelper.getInstance().reportUserEvent();
        //Adjust充值级别上报
        AdjustTracker.getInstance().trackTutorialEvent();
        //Firebase充值级别上报
        FirebaseHelper.getInstance().reportUserEvent();
        //FACEBOOK记录充值
        FacebookLoginUtil.getInstance().logAddToCart();
    }

    /**
     * 订单支付成功后上报数据
     * 每次上报都判断是否存在上报数据
     *
     * @param orderNo 单号
     */
    public void reportAmountData(String orderNo) {
        // reportAmount and reportCurrency are static and are not cleared here. Each later call
        // reports the same values again until other code changes them.
        if (!TextUtils.isEmpty(reportAmount) && !TextUtils.isEmpty(reportCurrency)) {
            //AppsFlyer充值成功上报
            AppsFlyerHelper.getInstance().reportPurchase(orderNo, reportAmount, reportCurrency);
            //Adjust充值上报
            AdjustTracker.getInstance().trackRevenueEvent(orderNo, reportAmount, reportCurrency);
            //Firebase充值上报
            FirebaseHelper.getInstance().reportPurchase(orderNo, reportAmount, reportCurrency);
            //FACEBOOK充值上报
            FacebookLoginUtil.getInstance().logPurchase(orderNo, reportAmount, reportCurrency);
        } else {
            LogUtils.debug("report amount is null!");
        }
    }

    /**
     * onActivityResult()运行后回调的方法
     */
    public void onActivityResult(Activity sAct, int requestCode, int resultCode, Intent data) {
        // 3000 和 6666 为华为的请求码, 282 为分享的请求码
        if (requestCode == FacebookHelper.requestCode) {
            // Order matters. The FacebookHelper code is tested first, then the two HuaweiLoginUtil
            // codes, then FusionManager's awaiting flags. While a login, pay, bind or share is
            // pending, those flags claim any other code, 282 included, so ShareManager gets 282
            // only when no flag is set.
            FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 3000) {
            HuaweiLoginUtil.getInstance().onActivityResult(sAct, requestCode, resultCode, data);
        } else if (requestCode == 6666) {
            HuaweiLoginUtil.getInstance().onActivityResult(sAct, requestCode, resultCode, data);
        } else if (FusionManager.getInstance().awaitingLogin || FusionManager.getInstance().awaitingPay || FusionManager.getInstance().awaitingBind || FusionManager.getInstance().awaitingShare) {
            FusionManager.getInstance().onActivityResult(sAct, requestCode, resultCode, data);
        } else if (requestCode == 282) {
            ShareManager.getInstance().onActivityResult(sAct, requestCode, resultCode, data);
        }
        // Runs for every result, whichever branch above handled it.
        FacebookLoginUtil.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public void setExtraData(String key, String value) {
        AdShowHelper.getInstance().reportAdError(key, value);
    }

    public void setRoleInfo(Activity activity, String roleId, String roleName, String roleLevel, String serverName, String extraData) {
        AdShowHelper.getInstance().reportAd(activity, roleId, roleName, roleLevel, serverName, extraData);
    }

    /**
     * Each argument goes to one helper only. appsFlyerPrice travels with appsFlyerEvent to
     * AppsFlyerHelper.
     */
    public void setUserInfo(String adjustToken, String facebookEvent, String firebaseEvent, String appsFlyerEvent, String appsFlyerPrice) {
        //Adjust上报自定义事件
        AdjustTracker.getInstance().trackCustomEvent(adjustToken);
        //FACEBOOK上报
        FacebookLoginUtil.getInstance().logCustomEvent(facebookEvent);
        //FireBase上报
        FirebaseHelper.getInstance().reportCustomEvent(firebaseEvent);
        //AppsFlyer上报
        AppsFlyerHelper.getInstance().reportCustomEvent(appsFlyerEvent, appsFlyerPrice);
    }

    public String getSdkVersion() {
        return AdjustTracker.getInstance().getAdjustId();
    }

    /**
     * Only AdjustTracker's debug logging is switched; this flag is not passed to LogUtils.
     */
    public void setLogEnabled(boolean sLogEnabled) {
        //Adjust设置为DEBUG
        AdjustTracker.getInstance().setDebugLogEnabled(sLogEnabled);
    }

    /**
     * Does nothing, so events given here reach no tracker. Tracker custom events go through
     * setUserInfo.
     */
    public void onEvent(String name, String key, String value) {
    }

    public boolean onKeyDown(Activity sAct) {
        return false;
    }

    public boolean onKeyUp(Activity sAct) {
        return false;
    }

    public void onWindowFocusChanged(Activity sAct, boolean hasFocus) {
    }

    public void onConfigurationChanged(Activity sAct, Configuration mConfiguration) {
    }

    public void onNewIntent(Activity sAct, Intent intent) {
    }

    public void onRoleUpdate(WyRoleInfo info) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
