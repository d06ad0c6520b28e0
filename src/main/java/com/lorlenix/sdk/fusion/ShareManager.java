/*
 * Answers the VK login and share calls with no VK SDK behind them. init logs the failure reason,
 * login passes it to the shared login listener in WyMiddle, and activity results are ignored. The
 * reason comes from noServiceMessage, which checks through FusionManager2 on every call whether
 * the VK class is present.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.Intent;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Singleton for the VK login and share. The VK SDK is looked up by class name only; no VK type is
 * compiled in, so login answers the shared login listener with the no-service failure, and share
 * results (request code 282) have nothing to go to.
 */
public class ShareManager {

    private final String sdkClassName = "com.vk.api.sdk.VK";

    private static final ShareManager instance = new ShareManager();

    public static ShareManager getInstance() {
        return instance;
    }

    /**
     * The reason given with a failure: no SDK class, or an SDK this build holds no binding for.
     */
    private String noServiceMessage() {
        if (!FusionManager2.getInstance().isClassAvailable(sdkClassName)) {
            return "There is no vk service!";
        }
        return "vk service is not supported in this build";
    }

    public void init() {
        LogUtils.debug("vk init:" + noServiceMessage());
    }

    public void login(Activity activity) {
        CallBackListener<WyUserInfo> sLoginCallbackListener = WyMiddle.sLoginCallbackListener;
        if (sLoginCallbackListener != null) {
            // Gives, for example, the wy_login_fail text followed by ",msg:There is no vk
            // service!" when the class is absent; with no listener set, nothing is reported.
            sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:" + noServiceMessage());
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
