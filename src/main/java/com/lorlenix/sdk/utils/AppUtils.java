/*
 * Two static helpers: one reads the app's display label through ResourceUtils' context, and one
 * sends install-referrer fields to the referrer path without waiting for them. The report's
 * outcome is only logged, so a caller never learns whether it arrived.
 */
package com.lorlenix.sdk.utils;

import android.content.Context;

import com.lorlenix.sdk.api.listener.CallBackListener;

/**
 * App facts and the install-referrer report.
 */
public class AppUtils {

    /**
     * The application label.
     */
    public static String getAppName() {
        // This needs ResourceUtils to have been initialised with a context, or getContext gives
        // nothing to read the label from.
        Context context = ResourceUtils.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Sends the Play install referrer to the SDK server ("referrer"); times are in seconds,
     * instantLaunched "1" or "0".
     */
    public static void reportInstallReferrer(String referrerUrl, String clickTs, String installBeginTs,
                                             String clickServerTs, String installBeginServerTs,
                                             String installVersion, String instantLaunched) {
        // All values are sent as form fields, and HttpManager turns a null value into an empty
        // field. A failure is logged and not retried.
        HttpManager.getInstance().post("referrer", RequestBuilder.getInstance().buildParams(
                "referrer_url", referrerUrl,
                "click_ts", clickTs,
                "install_begin_ts", installBeginTs,
                "click_server_ts", clickServerTs,
                "install_begin_server_ts", installBeginServerTs,
                "install_version", installVersion,
                "instant_launched", instantLaunched), new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                LogUtils.debug("referrer reported");
            }

            @Override
            public void onFail(String msg) {
                LogUtils.warn("referrer report failed: " + msg);
            }
        });
    }
}
