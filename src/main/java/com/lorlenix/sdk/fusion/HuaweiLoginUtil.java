/*
 * Answers the game's Huawei channel calls with no Huawei SDK behind them. init only logs the
 * failure reason. login and pay pass that reason to whichever shared listener WyMiddle holds at
 * the time, and the lifecycle and result hooks do nothing. noServiceMessage works out the reason
 * on every call through FusionManager2's class lookup. There is no state beyond the one eager
 * instance, and no order of calls is needed.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Singleton for Huawei login and pay. The Huawei SDK is looked up by class name only; no Huawei type
 * is compiled in, so login and pay answer the shared listeners with the no-service failure, and the
 * lifecycle calls have nothing to forward to.
 */
public class HuaweiLoginUtil {

    /**
     * Only handed to FusionManager2.isClassAvailable; nothing here loads or calls the class.
     */
    private final String sdkClassName = "com.huawei.hms.api.HuaweiApiAvailability";

    private static final HuaweiLoginUtil instance = new HuaweiLoginUtil();

    public static HuaweiLoginUtil getInstance() {
        return instance;
    }

    /**
     * The reason given with a failure: no SDK class, or an SDK this build holds no binding for.
     */
    private String noServiceMessage() {
        // Not cached, so the reason follows whether the class is present at the moment of each
        // call.
        if (!FusionManager2.getInstance().isClassAvailable(sdkClassName)) {
            return "There is no huawei service!";
        }
        return "huawei service is not supported in this build";
    }

    public void init(Context context) {
        LogUtils.debug("huawei init:" + noServiceMessage());
    }

    public void onCreate(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void login(Activity activity, boolean isFirstLogin) {
        // Read once into a local, so the null check and the call use the same listener; with none
        // set, the failure is dropped.
        CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
        if (sLoginCallbackListener != null) {
            sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:" + noServiceMessage());
        }
    }

    public void pay(Activity activity, String cpOrderNo, WyPayInfo payInfo) {
        CallBackListener<String> sPayCallbackListener = WyMiddle.sPayCallbackListener;
        if (sPayCallbackListener != null) {
            sPayCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_pay_fail", "string")) + ",msg:" + noServiceMessage());
        }
    }

    /**
     * Request codes 3000 and 6666 come here; without the SDK no Huawei screen was started.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
