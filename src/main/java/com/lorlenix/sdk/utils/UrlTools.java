/*
 * Routes URLs clicked inside the SDK's web pages. handleUrl compares each URL, mostly by prefix,
 * with scheme strings from string resources and runs the matching native action: account switch,
 * re-login, bind phone, change password, phone call, browser, closing the user centre, payment or
 * QQ apps, copying text, or launching another package. It returns true when the WebView should not
 * load the URL itself. The checks run in a fixed order and the first match wins, so a URL that
 * fits two rules is handled by the earlier one. openUrlExternal covers only the popup, open-centre
 * and http cases.
 */
package com.lorlenix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.ui.CommonDialog;
import com.lorlenix.sdk.ui.CustomMyDialog;
import com.lorlenix.sdk.ui.SplUtil;
import com.lorlenix.sdk.ui.usercenter.CenterMagnetView;
import com.lorlenix.sdk.ui.usercenter.UserCenterSidebarFrameLayout;

public class UrlTools {
    /**
     * 处理是否拦截webview的加载
     * @param urlStr
     * @param context
     * @return true不加载webview页面，直接处理其他app，反之加载原生页面
     */
    public static boolean handleUrl(String urlStr, final Activity context) {
        String prefix = UrlParser.getPrefix(urlStr);
        // Switch account asks for confirmation first. The URL is consumed (true) even when context
        // is null and no dialog appears.
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_switch_account_url", "string")))) {
            // 切换账号,先关闭并释放用户中心
            if (context != null) {
                new CommonDialog(context,
                        true,
                        ResourceUtils.getResId("wy_my_dialog", "style"),
                        ResourceUtils.getString(ResourceUtils.getResId("wy_switch_account_hint", "string")),
                        new CommonDialog.OnCloseListener() {
                            @Override
                            public void onClick(
                                    final Dialog dialog,
                                    boolean confirm) {
                                // On confirm the user centre is closed and the game's listener
                                // hears the logout. SplUtil is logged out only when that listener
                                // exists and an spl app id is set and enabled. Accounts are then
                                // switched only if SdkConfig.switchAccountOnLogout is set.
                                if (confirm) {
                                    closeUserCenter();
                                    if (WySDK.sSwitchAccountListener != null) {
                                        WySDK.sSwitchAccountListener.onLogout();
                                        if(!TextUtils.isEmpty(SdkConfig.splAppId) && SdkConfig.splEnabled) {
                                            SplUtil.logout();
                                        }
                                    }
                                    if (SdkConfig.switchAccountOnLogout) {
                                        WySDK.switchAccount();
                                    }
                                }
                                // The dialog is dismissed whether the user confirmed or cancelled.
                                dialog.dismiss();
                            }
                        })
                        .setPositiveText(ResourceUtils.getString(ResourceUtils.getResId("wy_game_confirm", "string")))
                        .setNegativeText(ResourceUtils.getString(ResourceUtils.getResId("wy_game_cancel", "string")))
                        .setTitleText(ResourceUtils.getString(ResourceUtils.getResId("wy_is_switch_account", "string")))
                        .show();
            }

            return true;
        }

        // 重新登录游戏
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_re_login_url", "string")))) {
            // 先关闭并释放用户中心
            closeUserCenter();
            // Re-login asks for no confirmation and always calls switchAccount, unlike the dialog
            // path, which depends on switchAccountOnLogout.
            if (WySDK.sSwitchAccountListener != null) {
                WySDK.sSwitchAccountListener.onLogout();
            }
            WySDK.switchAccount();
            return true;
        }

        // 打开绑定手机页面URL
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_bind_phone_url", "string")))) {
            // The bind-phone flag is set before the magnet view is hidden and the fragment is
            // shown.
            UserCenterSidebarFrameLayout.openBindPhone = true;
            CenterMagnetView.hide();
            WyMiddle.showBindMobileFragment();
            return true;
        }

        // 打开修改密码页面URL
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_change_password_url", "string")))) {
            CenterMagnetView.hide();
            WyMiddle.showChangePwdFragment();
            return true;
        }

        // 拨打电话URL
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_call_phone_url", "string")))) {
            // The number is everything after the call scheme string, so a URL made of that string
            // followed by 12345 gives "12345".
            String phoneNum = urlStr.substring(ResourceUtils.getString(ResourceUtils.getResId("wy_call_phone_url", "string")).length());
            ResourceUtils.callPhone(phoneNum);
            return true;
        }

        // 打开外部链接URL
        String openOtherUrl = ResourceUtils.getString(ResourceUtils.getResId("wy_open_other_url", "string"));
        if (prefix.equals(openOtherUrl)) {
            // The scheme's length is cut from the decoded URL, not from the raw one, and the rest
            // is opened in a browser.
            String realUrl = ResourceUtils.decodeUrl(urlStr).substring(openOtherUrl.length());
            ResourceUtils.openBrowser(realUrl);
            return true;
        }

        // 关闭用户中心URL
        if (urlStr.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_app_back", "string"))) || urlStr.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_app_close", "string")))) {
            // Back and close match the whole URL, not just its prefix.
            closeUserCenter();
            return true;
        }
        // 调用微信H5支付
        if (prefix.equals("weixin:") || urlStr.startsWith("alipays:") || urlStr.startsWith("alipay")) {
            // weixin is matched by prefix and alipay by plain start, so any URL beginning with
            // "alipay", "alipays:" included, is handed to the system. A missing app only shows a
            // toast, and the URL is consumed either way.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ResourceUtils.getContext().startActivity(intent);
            }catch (ActivityNotFoundException ignored) {
                ToastUtils.showLong(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
            }
            return true;
        }

        // 复制文案
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_copy_text", "string")))) {
            try {
                // The text after the copy scheme is decoded and placed on the clipboard. Any
                // failure is only logged, and true is still returned.
                String copyText = urlStr.substring(ResourceUtils.getString(ResourceUtils.getResId("wy_copy_text", "string")).length());
                ClipboardManager clipboardManager = (ClipboardManager) ResourceUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", ResourceUtils.decodeUrl(copyText));
                clipboardManager.setPrimaryClip(clipData);
                ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_copy_success", "string")));
            }catch (Exception e) {
                LogUtils.log("copy text error");
            }
            return true;
        }

        // Share links go to openUrlExternal, which acts only on popup, open-centre or http
        // prefixes and ignores anything else.
        if(urlStr.startsWith(ResourceUtils.getString(ResourceUtils.getResId("app_wx_share", "string")))) {
            // 微信分享按钮
            openUrlExternal(urlStr);
            return true;
        }

        // QQ links follow the payment pattern: they are started as ACTION_VIEW in a new task, a
        // toast is shown if no app handles them, and they are always consumed.
        if (prefix.equals("mqqwpa:") || urlStr.startsWith("mqqapi:")) { // 调用QQ客服
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(urlStr));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ResourceUtils.getContext().startActivity(intent);
            }catch (ActivityNotFoundException e) {
                ToastUtils.showLong(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
            }
            return true;
        }

        // Only the popup prefix runs an action and still returns false: WyMiddle.analysisUrl is
        // called and the WebView also loads the URL.
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_click_popup_web_view", "string")))) {
            WyMiddle.analysisUrl(urlStr);
            return false;
        }

        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_click_open_center", "string")))) {
            // The url query parameter is decoded and opened in the user centre; an empty or
            // missing parameter does nothing, and the URL is still consumed.
            String page = UrlParser.getParameter(Uri.parse(urlStr), "url");
            if (!TextUtils.isEmpty(page)) {
                CenterMagnetView.openUrl(ResourceUtils.decodeUrl(page));
            }
            return true;
        }

        if (urlStr.startsWith(ResourceUtils.getString(ResourceUtils.getResId("wy_click_open_real_name", "string")))) {
            // Real-name links are consumed here with no further action.
            return true;
        }

        // Launches the package only when it is installed and has a launcher activity, through the
        // given activity, so context must be non-null here. The caller's own package name goes
        // into the sdkData bundle as package_name.
        if (urlStr.startsWith(ResourceUtils.getString(ResourceUtils.getResId("wy_click_open_xxbox", "string")))) {
            Uri uri = Uri.parse(urlStr);
            String activity = UrlParser.getParameter(uri, "activity");
            String packageName = UrlParser.getParameter(uri, "package_name");
            // An uninstalled package, or one with no launch intent, does nothing, but the URL is
            // still consumed.
            if (PackageUtils.isAppInstalled(ResourceUtils.getContext(), packageName)) {
                Intent intent = ResourceUtils.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) return true;
                Bundle bundle = new Bundle();
                bundle.putString("activity", activity);
                bundle.putBoolean("isSdkOpen", true);
                intent.setAction("android.intent.action.MAIN");
                // The launch intent's action is replaced with MAIN and the custom "start" category
                // is added, while the sdkData bundle carries the requested activity and the
                // isSdkOpen flag.
                intent.addCategory("start");
                bundle.putString("package_name", ResourceUtils.getContext().getPackageName());
                intent.putExtra("sdkData", bundle);
                context.startActivity(intent);
            }
            return true;
        }

        // An unmatched URL returns false, so the WebView loads it normally.
        return false;
    }



    /**
     * Every close path in handleUrl goes through here to CenterMagnetView.close.
     */
    private static void closeUserCenter() {
        CenterMagnetView.close();
    }

    /**
     * The popup, open-centre and http prefixes are handled as in handleUrl or by starting a
     * browser; any other prefix has no effect.
     */
    public static void openUrlExternal(String urlStr) {
        String prefix = UrlParser.getPrefix(urlStr);
        if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_click_popup_web_view", "string")))) {
            WyMiddle.analysisUrl(urlStr);
        } else if (prefix.equals(ResourceUtils.getString(ResourceUtils.getResId("wy_click_open_center", "string")))) {
            String page = UrlParser.getParameter(Uri.parse(urlStr), "url");
            if (!TextUtils.isEmpty(page)) {
                CenterMagnetView.openUrl(ResourceUtils.decodeUrl(page));
            }
        } else if (prefix.startsWith("http")) {
            // FLAG_ACTIVITY_NEW_TASK lets the start work whatever kind of context ResourceUtils
            // returns.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlStr));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResourceUtils.getContext().startActivity(intent);
        }
    }

    /**
     * Ignores its argument and has no effect.
     */
    public static void doNothing(String urlStr) {

    }

    private static CustomMyDialog dialog;

}
