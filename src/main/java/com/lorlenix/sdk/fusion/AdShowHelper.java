/*
 * Singleton that wraps the shared loading dialog around ad display. showAd shows the dialog on the
 * given activity and hideAd dismisses it. The failure path also dismisses it before it tells the
 * show-ad listener.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

public class AdShowHelper {


    private static volatile AdShowHelper instance;

    private String adId = "";
    private boolean adLoading = false;
    private boolean adClosed = false;
    private boolean adRewarded = false;
    private int retryCount = 0;
    private String lastAdType = "";
    private String lastError = "";
    private Activity currentActivity;

    /**
     * Dismisses the loading dialog first. Then, only if a show-ad listener is registered, it
     * passes that listener the localized wy_ad_fail text. The msg argument changes only the
     * warning log, which falls back to that same text when msg is null or empty.
     */
    private void notifyShowFailure(String msg) {
        hideAd();
        if (WySDK.sCallBackListenerShowAd != null) {
            WySDK.sCallBackListenerShowAd.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_ad_fail", "string")));
            if (TextUtils.isEmpty(msg))
                LogUtils.warn("广告播放失败：" + ResourceUtils.getString(ResourceUtils.getResId("wy_ad_fail", "string")));
            else
                LogUtils.warn("广告播放失败：" + msg);
        }
    }

    /**
     * Double-checked locking: the volatile field means a thread that sees a non-null instance sees
     * it fully built, and the lock lets only one thread create it.
     */
    public static AdShowHelper getInstance() {
        if (instance == null) {
            synchronized (AdShowHelper.class) {
                if (instance == null) {
                    instance = new AdShowHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Shows the shared LoadingDialog on the given activity; hideAd is the matching call that
     * dismisses it.
     */
    public void showAd(Activity activity, String adType) {
        LoadingDialog.getInstance().show(activity);
    }

    private void prepareAd(Activity activity) {
    }

    public void hideAd() {
        LoadingDialog.getInstance().dismiss();
    }

    public void preloadAd(Context context) {

    }

    public void onAdStarted(Activity activity) {

    }

    public void reportAdError(String adType, String error) {

    }

    public void reportAd(Activity activity, String adType, String action, String status, String msg, String type) {

    }
}
