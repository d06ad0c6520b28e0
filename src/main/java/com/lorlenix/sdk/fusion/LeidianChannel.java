/*
 * Bridges the LD SDK to the Wy middle layer. init reads the app and channel ids from manifest
 * meta-data and starts the SDK. login shows the SDK login view and passes the returned user id and
 * token through WySDK.fusionSdkLogin, and pay turns a WyPayInfo into an LdGamePayInfo for the
 * charge view. Results reach the game only through the static listeners on WyMiddle and WySDK.
 * Three flags are shared across the async callbacks: sdkInitialized gates login, loggedIn gates
 * logout, and logoutInProgress tells the SDK's logout callback whether the logout started here; a
 * payment refused for lack of login waits in pendingPay until the next fusion login.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.text.TextUtils;

import com.ld.sdk.LDSdkManager;
import com.ld.sdk.core.LDUser;
import com.ld.sdk.core.bean.GameRoleInfo;
import com.ld.sdk.core.bean.LdGamePayInfo;
import com.ld.sdk.internal.LDCallback;
import com.ld.sdk.internal.LDException;
import com.ld.sdk.internal.LDLoginCallback;
import com.ld.sdk.internal.LDNotLoginException;
import com.ld.sdk.internal.LDPayCallback;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyRoleInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.api.listener.SwitchAccountListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

import java.math.BigDecimal;

public class LeidianChannel {

    /**
     * Stays empty until init fills it from meta-data, which keeps isConfigured false before init
     * has run.
     */
    private String appId = "";
    private String appKey = "";
    private String channelId = "";
    private String sunChannelId = "";

    private final String sdkClassName = "com.ld.sdk.LDSdk";
    private String channelTag = "leidian";
    private boolean sdkAvailable = false;

    /**
     * logout() sets this just before LDUser.logout, and the SDK's onLogout callback resets it, so
     * a logout started here is not forwarded back to WySDK a second time.
     */
    private boolean logoutInProgress = false; // 防止登出循环
    private boolean loggedIn = false; // 跟踪登录状态
    private boolean sdkInitialized = false; // 跟踪 SDK 初始化状态

    public void onResume(Activity activity) {
        if (isConfigured()) {
            LDSdkManager.getInstance().onResume(activity);
        }
    }

    public void init(Activity activity) {
        // The lifecycle, login, pay, logout and role-report methods all check isConfigured, which
        // needs this flag, so a false answer turns them into no-ops or immediate failures.
        sdkAvailable = FusionManager2.getInstance().isClassAvailable(sdkClassName);
        if (!sdkAvailable) return;

        appId = String.valueOf(ResourceUtils.getMetaData("com.ld.APP_ID"));
        appKey = ResourceUtils.getMetaData("com.ld.APP_KEY");
        channelId = String.valueOf(ResourceUtils.getMetaData("com.ld.CHANNEL_ID"));
        sunChannelId = String.valueOf(ResourceUtils.getMetaData("com.ld.SUN_CHANNEL_ID"));

        // A value of "0" is rejected like an empty one, and all four keys must pass; failing any
        // of them leaves sdkInitialized false, so a later login reports that the SDK is not
        // initialized.
        if (TextUtils.isEmpty(appId) || appId.equals("0")
                || TextUtils.isEmpty(appKey) || appKey.equals("0")
                || TextUtils.isEmpty(channelId) || channelId.equals("0")
                || TextUtils.isEmpty(sunChannelId) || sunChannelId.equals("0")) {
            sdkInitialized = false;
            LogUtils.log("leidian sdk init fail:appId or appKey is empty");
            return;
        }

        // sdkInitialized is set only from this callback, so a login attempted before it runs is
        // refused with the not-initialized message.
        LDSdkManager.getInstance().init(activity, new LDCallback<Boolean>() {
            @Override
            public void done(Boolean success, LDException exception) {
                if (exception == null) {
                    sdkInitialized = true; // 标记初始化成功
                    LogUtils.log("leidian sdk init success");
                } else {
                    sdkInitialized = false; // 标记初始化失败
                    LogUtils.log("leidian sdk init fail:" + exception.toString());
                }
            }
        });
    }

    /**
     * Only availability, appId and appKey are checked here, while init also requires both channel
     * ids. Whether init actually succeeded is tracked separately by sdkInitialized.
     */
    private boolean isConfigured() {
        return sdkAvailable
                && !TextUtils.isEmpty(appId) && !appId.equals("0")
                && !TextUtils.isEmpty(appKey) && !appKey.equals("0");
    }

    // 单例模式
    private static volatile LeidianChannel instance = null;

    private LeidianChannel() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that read it without taking the lock.
     */
    public static LeidianChannel getInstance() {
        if (instance == null) {
            synchronized (LeidianChannel.class) {
                if (instance == null) {
                    instance = new LeidianChannel();
                }
            }
        }
        return instance;
    }

    public void onPause(Activity activity) {
        if (isConfigured()) {
            LDSdkManager.getInstance().onPause(activity);
        }
    }

    /**
     * There are three outcomes. When not configured, the login listener fails and pendingPay is
     * left as it is. When not initialized, both the login and any waiting payment fail. Otherwise
     * the SDK login view is shown and its callbacks continue the flow.
     */
    public void login(final Activity activity) {
        if (!isConfigured()) {
            CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
            if (sLoginCallbackListener != null) {
                sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:There is no leidian service or appid");
            }
            loggedIn = false;
        } else if (!sdkInitialized) {
            CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
            if (sLoginCallbackListener != null) {
                sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:leidian sdk is not initialized!");
            }
            loggedIn = false;
            failPendingPay("leidian sdk is not initialized!");
        } else {
            if (SdkConfig.removeLoginView) WyMiddle.removeLoginView(); // 删除登录界面
            LDSdkManager.getInstance().showLoginView(activity, new LDLoginCallback() {

                @Override
                public void onSuccess(String userId, String token) {
                    // The SDK token is exchanged through fusionLogin, and the game's login
                    // listener is told only when that exchange answers.
                    fusionLogin(activity, userId, token);
                    loggedIn = true;
                }

                @Override
                public void onError(String message) {
                    CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
                    if (sLoginCallbackListener != null) {
                        sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:" + message);
                    }
                    loggedIn = false;
                    failPendingPay(message);
                }

                @Override
                public void onLogout() {
                    // loggedIn is cleared first, so a logout() call made while this event is
                    // handled returns without calling LDUser.logout again.
                    loggedIn = false;
                    // When logoutInProgress is false, the logout started inside the SDK and is
                    // passed on to WySDK and the switch-account listener. When it is true, it came
                    // from logout() and only the flag is reset. A null activity also lands in the
                    // reset branch.
                    if (activity != null && !logoutInProgress) {
                        WySDK.logout(activity);
                        SwitchAccountListener sSwitchAccountListener = WySDK.sSwitchAccountListener;
                        if (sSwitchAccountListener != null) {
                            sSwitchAccountListener.onLogout();
                        }
                    } else {
                        logoutInProgress = false; // 重置标记
                    }
                }
            });
        }
    }


    /**
     * The LD SDK has no back-key or start hook, so these two are no-ops kept for FusionManager2.
     */
    public void onBackPressed() {
    }

    public void onActivityStart(Activity activity) {
    }

    public void destroy(Activity activity) {
        if (isConfigured()) {
            LDSdkManager.getInstance().unInit(activity);
        }
    }

    /**
     * Holds the arguments of one pay call so the same order can be sent again after login; being
     * non-static, each instance is tied to the LeidianChannel singleton.
     */
    private class PendingPay {
        private String cpOrderId;
        private WyPayInfo payInfo;

        public PendingPay(String cpOrderId, WyPayInfo payInfo) {
            this.cpOrderId = cpOrderId;
            this.payInfo = payInfo;
        }

        public String getCpOrderId() {
            return cpOrderId;
        }

        public WyPayInfo getPayInfo() {
            return payInfo;
        }
    }

    /**
     * At most one order waits here. It is set only in pay's not-logged-in branch and cleared by a
     * successful fusion login or by failPendingPay.
     */
    private LeidianChannel.PendingPay pendingPay; // 待支付的订单信息

    /**
     * A login that fails while an order waits in pendingPay ends that order: it is reported as
     * failed and is not replayed at a later login.
     */
    private void failPendingPay(String message) {
        if (pendingPay == null) return;
        pendingPay = null;
        CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
        if (sPayCallbackListener != null)
            sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:" + message);
    }

    /**
     * The answer from fusionSdkLogin decides the outcome. Success notifies the login listener and
     * replays any waiting order; failure notifies the listener and fails the waiting order.
     */
    public void fusionLogin(Activity activity, String userId, String token) {
        WySDK.fusionSdkLogin(activity, channelTag, appId, userId, token, null, new CallBackListener<WyUserInfo>() {
            @Override
            public void onSuccess(WyUserInfo userInfo) {
                CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
                if (sLoginCallbackListener != null) {
                    sLoginCallbackListener.onSuccess(userInfo);
                }
                loggedIn = true;
                // 如果有待处理的支付，继续支付
                if (pendingPay != null) {
                    // pay reads the waiting order before the field is cleared, so the replay uses
                    // the cpOrderId and payInfo the game first passed.
                    pay(activity, pendingPay.getCpOrderId(), pendingPay.getPayInfo());
                    pendingPay = null;
                }
            }

            @Override
            public void onFail(String s) {
                CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
                if (sLoginCallbackListener != null) {
                    sLoginCallbackListener.onFail(s);
                }
                loggedIn = false;
                failPendingPay(s);
            }
        });
    }

    public void pay(Activity activity, String cpOrderId, WyPayInfo payInfo) {
        if (!isConfigured()) {
            CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
            if (sPayCallbackListener != null) {
                sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:There is no leidian service or appid!");
            }
            return;
        }

        // The amount is scaled to hundredths and longValue drops any fraction left, so 12.5 gives
        // 1250 and 0.125 gives 12.
        BigDecimal amountBigDecimal = new BigDecimal(payInfo.getOrderAmount());
        long leidianAmounts = amountBigDecimal.multiply(new BigDecimal(100)).longValue();

        LdGamePayInfo ldGamePayInfo = new LdGamePayInfo();
        ldGamePayInfo.tradeName = payInfo.getItem();
        ldGamePayInfo.cpOrderId = cpOrderId;
        ldGamePayInfo.productId = payInfo.getItemId();
        ldGamePayInfo.cpUserId = payInfo.getUid();
        ldGamePayInfo.currencyType = FusionManager2.reportCurrency;
        ldGamePayInfo.commodityPrice = leidianAmounts;
        ldGamePayInfo.transparentParams = "";

        LDSdkManager.getInstance().showChargeView(activity, ldGamePayInfo, new LDPayCallback() {
            @Override
            public void onSuccess(String orderInfo, String signature) {
                // orderInfo and signature are neither checked nor forwarded; the game only
                // receives the localized wy_pay_success text.
                CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                if (sPayCallbackListener != null)
                    sPayCallbackListener.onSuccess(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_success", "string")));
            }

            @Override
            public void onError(LDException exception) {
                // A not-logged-in error keeps this order in pendingPay and starts login;
                // fusionLogin replays it once the login succeeds, and a failed login reports it
                // failed. Only one order is held, so a newer one replaces an older one.
                if (exception instanceof LDNotLoginException) {
                    //未登录,先登录,登录成功后继续支付流程
                    pendingPay = new PendingPay(cpOrderId, payInfo);
                    login(activity);
                } else {
                    CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                    if (sPayCallbackListener != null)
                        sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:" + exception.toString());
                }
            }

            @Override
            public void onCancel() {
                // A cancel is delivered through onFail with the wy_already_cancel_pay text, so the
                // game sees it as a failed payment.
                CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
                if (sPayCallbackListener != null)
                    sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_already_cancel_pay", "string")));
            }
        });
    }

    public void logout() {
        // When not configured or not logged in, this returns without touching the SDK and leaves
        // logoutInProgress as it was.
        if (isConfigured() && loggedIn) { // 只在已登录时登出
            logoutInProgress = true;
            LDUser.logout(true);
        }
    }

    /**
     * Copies the server and role identity plus the level from WyRoleInfo, and gives the remaining
     * GameRoleInfo fields fixed zero values. It uses ResourceUtils.getContext() instead of an
     * activity, and the enterGame result is ignored.
     */
    public void reportRoleInfo(WyRoleInfo roleInfo) {
        if (!isConfigured()) return;
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.serverId = roleInfo.getGameServerId();
        gameRoleInfo.serverName = roleInfo.getGameServerName();
        gameRoleInfo.roleId = roleInfo.getRoleId();
        gameRoleInfo.roleName = roleInfo.getRoleName();
        gameRoleInfo.roleType = "0";
        gameRoleInfo.level = roleInfo.getRoleLev();
        gameRoleInfo.money = "0";
        gameRoleInfo.partyName = "0";
        gameRoleInfo.powerNum = 0;
        gameRoleInfo.vipLevel = 0;

        LDSdkManager.getInstance().enterGame(ResourceUtils.getContext(), gameRoleInfo, new LDCallback<Boolean>() {

            @Override
            public void done(Boolean aBoolean, LDException e) {

            }
        });
    }
}
