/*
 * Connects the host SDK to the Facebook SDK for link and photo sharing, the friend-finder invite
 * dialog, page links, logout and activity-result forwarding. It also does plain intent-based
 * sharing to chosen apps and SMS. A double-checked singleton owns one CallbackManager, created by
 * initSdk and also by shareLink and inviteFriends while it is still null. The host's
 * onActivityResult must reach this class so dialog results get to the registered callbacks. Each
 * Facebook SDK call first rechecks that the SDK class is present, and outcomes go to the static
 * WySDK share and invite listeners. shareToApp, openPage and sendSms use ordinary intents and also
 * work without the SDK; getPageUrl then returns its url unchanged.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.BitmapUtils;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.PackageUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

public class FacebookHelper {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile FacebookHelper instance;
    /**
     * Written by every isAvailable call; no method reads the field directly.
     */
    private boolean sdkAvailable = false;
    /**
     * Static, so the invite fallback runs at most once per process. Only the first dialog.show
     * failure reaches FusionManager.onInviteDialogFailed; later failures go to the invite
     * listener.
     */
    private static boolean fallbackPending = true;
    /**
     * Class name given to FusionManager2.isClassAvailable before any Facebook SDK call.
     */
    private final String sdkClassName = "com.facebook.FacebookSdk";
    /**
     * Shared by the share and invite dialogs. Each initSdk call replaces it, and onActivityResult
     * forwards only to the current manager, so callbacks registered on a replaced manager get no
     * further results.
     */
    public CallbackManager callbackManager;
    /**
     * Request code passed to registerCallback for both the share and the invite dialog.
     */
    public static int requestCode = 99;

    public FacebookHelper() {
    }

    public static FacebookHelper getInstance() {
        if (instance == null) {
            synchronized (FacebookHelper.class) {
                if (instance == null) {
                    instance = new FacebookHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Reruns the class check on every call instead of trusting the earlier value.
     */
    private boolean isAvailable() {
        sdkAvailable = FusionManager2.getInstance().isClassAvailable(sdkClassName);
        return sdkAvailable;
    }

    /**
     * SDK initialization happens at most once, guarded by isInitialized, but a new CallbackManager
     * is created on every call. When the SDK class is missing, callbackManager is left as it was.
     */
    public void initSdk(Activity mContext) {
        if (isAvailable()) {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(mContext);
            }
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * A non-empty url gives a link share, quoting title when there is one. With no url, a
     * non-empty imageUrl gives a photo share. With neither, the callback is registered but nothing
     * is shown and no listener is called.
     */
    public void shareLink(Activity activity, final String title, final String url, final String imageUrl) {
        if (isAvailable()) {
            if (activity != null) {
                if (callbackManager == null) {
                    initSdk(activity);
                }
                // final so that the worker thread on the image path can show this same dialog
                // later.
                final ShareDialog shareDialog = new ShareDialog(activity);
                // Each outcome goes to the share listener when one is set, and also to a long
                // toast. Errors append the exception text.
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        if (WySDK.sCallBackListenerFbShare != null) {
                            WySDK.sCallBackListenerFbShare.onSuccess(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_success", "string")));
                        }
                        ToastUtils.showLong(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_success", "string")));
                    }

                    @Override
                    public void onCancel() {
                        if (WySDK.sCallBackListenerFbShare != null) {
                            WySDK.sCallBackListenerFbShare.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_cancel", "string")));
                        }
                        ToastUtils.showLong(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_cancel", "string")));
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (WySDK.sCallBackListenerFbShare != null) {
                            WySDK.sCallBackListenerFbShare.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",error:" + error);
                        }
                        ToastUtils.showLong(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",error:" + error);
                    }
                }, requestCode);
                ShareLinkContent content = null;
                if (!TextUtils.isEmpty(url)) {
                    if (!TextUtils.isEmpty(title)) {
                        content = new ShareLinkContent.Builder()
                                .setQuote(title)
                                .setContentUrl(Uri.parse(url))
                                .build();
                    } else if (TextUtils.isEmpty(title)) {
                        content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .build();
                    }
                } else if (!TextUtils.isEmpty(imageUrl)) {
                    // The image is downloaded off the main thread; the dialog is shown back on it
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The photo is built from whatever loadFromUrl returns, with no check
                            // of that result.
                            Bitmap image = BitmapUtils.loadFromUrl(imageUrl);
                            SharePhoto sharePhoto = new SharePhoto.Builder()
                                    .setBitmap(image).build();
                            final SharePhotoContent content = new SharePhotoContent.Builder()
                                    .addPhoto(sharePhoto)
                                    .build();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                                }
                            });
                        }
                    }).start();
                }

                // content stays null on the image path; that dialog is shown once the image is
                // downloaded.
                if (content != null) {
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                }
            } else {
                // activity is null: only the share listener is told, and no toast is shown.
                if (WySDK.sCallBackListenerFbShare != null) {
                    WySDK.sCallBackListenerFbShare.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",msg:activity is null!");
                }
            }
        } else {
            // Facebook SDK class missing: reported to the share listener only.
            if (WySDK.sCallBackListenerFbShare != null) {
                WySDK.sCallBackListenerFbShare.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",msg:There is no facebook service!");
            }
        }

    }


    /**
     * Results come back through callbackManager, so onSuccess, onCancel and onError run only after
     * the host forwards onActivityResult.
     */
    public void inviteFriends(Activity activity) {
        if (isAvailable()) {
            if (activity != null) {
                if (callbackManager == null) {
                    initSdk(activity);
                }

                FriendFinderDialog dialog = new FriendFinderDialog(activity);
                // Success and cancel reuse the share success and cancel strings. No toasts are
                // shown for invites.
                dialog.registerCallback(callbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
                    @Override
                    public void onSuccess(FriendFinderDialog.Result result) {
                        LogUtils.debug("Player Finder Dialog closed");
                        if (WySDK.sCallBackListenerFbInvite != null) {
                            WySDK.sCallBackListenerFbInvite.onSuccess(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_success", "string")));
                        }
                    }

                    @Override
                    public void onCancel() {
                        LogUtils.debug("Player Finder Dialog onCancel");
                        if (WySDK.sCallBackListenerFbInvite != null) {
                            WySDK.sCallBackListenerFbInvite.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_cancel", "string")));
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        LogUtils.debug(error.toString());
                        if (WySDK.sCallBackListenerFbInvite != null) {
                            WySDK.sCallBackListenerFbInvite.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",msg:" + error);
                        }
                    }
                }, requestCode);
                // dialog.show can throw. The first failure falls back to sharing through the app;
                // later ones are passed to the invite listener.
                try {
                    dialog.show();
                } catch (Exception e) {
                    // On this first-failure path the invite listener is not called, so
                    // onInviteDialogFailed is the only response to that failure.
                    if (fallbackPending) {
                        FusionManager.getInstance().onInviteDialogFailed(activity);
                        fallbackPending = false;
                    } else if (WySDK.sCallBackListenerFbInvite != null) {
                        WySDK.sCallBackListenerFbInvite.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",msg:" + e);
                    }
                }
            } else {
                // activity is null: only the invite listener is told.
                if (WySDK.sCallBackListenerFbInvite != null) {
                    WySDK.sCallBackListenerFbInvite.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",msg:activity is null!");
                }
            }
        } else {
            if (WySDK.sCallBackListenerFbInvite != null) {
                WySDK.sCallBackListenerFbInvite.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_fb_share_error", "string")) + ",msg:There is no facebook service!");
            }
        }

    }


    /**
     * Sends msg as plain text to one app chosen by appType. "0" and "1" map to com.facebook
     * packages and "2" to a third package. Any other code leaves pkg empty and shows the
     * install-check toast. A null appType makes the String switch throw NullPointerException.
     */
    public void shareToApp(Activity activity, String appType, String msg) {
        if (activity != null) {
            String pkg = "";
            switch (appType) {
                case "0":
                    pkg = "com.facebook.katana";
                    break;
                case "1":
                    pkg = "com.facebook.orca";
                    break;
                case "2":
                    pkg = "com.instagram.android";
                    break;

            }

            // The install check lets a missing app get the toast up front. The catch still covers
            // a failure while starting the activity.
            if (!TextUtils.isEmpty(pkg) && PackageUtils.isAppInstalled(activity, pkg)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.TEXT", msg);
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(pkg);
                    activity.startActivity(intent);
                } catch (Exception e) {

                    ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
                    LogUtils.error("system share error");
                }

            } else {
                LogUtils.error("system share error no app");
                ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
            }

        } else {
            LogUtils.error("system share error,msg:activity is null!");
            ToastUtils.show("system share error,msg:activity is null!");
        }
    }

    /**
     * An empty url falls back to SdkConfig.facebookPageUrl, and the method returns silently when
     * both are empty. A null activity also does nothing. Only ActivityNotFoundException is caught,
     * and it shows the install-check toast.
     */
    public void openPage(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(SdkConfig.facebookPageUrl)) {
                url = SdkConfig.facebookPageUrl;
            } else {
                return;
            }
        }
        try {
            if (activity != null && !TextUtils.isEmpty(url)) {
                Intent facebookIntent = new Intent();
                facebookIntent.setAction(Intent.ACTION_VIEW);
                // When the SDK class is present and the Facebook app is installed, getPageUrl
                // turns the address into an fb: link.
                String facebookUrl = getPageUrl(activity, url);
                facebookIntent.setData(Uri.parse(facebookUrl));
                activity.startActivity(facebookIntent);
            }
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
            LogUtils.debug("facebookPage error");
        }
    }

    /**
     * A non-empty number that passes isGlobalPhoneNumber goes into the URI. For example,
     * +15551234567 gives smsto:+15551234567. Otherwise the composer opens with no recipient but
     * still carries the message body. Any failure to start the activity shows the install-check
     * toast.
     */
    public void sendSms(Activity activity, String number, String msg) {
        if (activity != null) {
            if (!TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                try {

                    Intent msgIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                    msgIntent.putExtra("sms_body", msg);
                    activity.startActivity(msgIntent);

                } catch (Exception e) {
                    ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
                    LogUtils.debug("send msg error");
                }
            } else {
                try {

                    Intent msgIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                    msgIntent.putExtra("sms_body", msg);
                    activity.startActivity(msgIntent);

                } catch (Exception e) {
                    ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_check_client_install", "string")));
                    LogUtils.debug("send sms error");

                }
            }
        } else {
            ToastUtils.show("sendSms error,msg:activity is null!");
        }
    }

    public String getPageUrl(Context context, String url) {
        if (isAvailable()) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
                if (packageInfo.versionCode >= 3002850) {
                    return "fb://facewebmodal/f?href=" + url;
                } else {
                    return "fb://page/facebookPageId ";
                }
            } catch (PackageManager.NameNotFoundException e) {
                return url;
            }
        }
        return url;
    }

    /**
     * Logs out only when the SDK class is present and a current access token exists; otherwise it
     * does nothing.
     */
    public void logout() {
        if (isAvailable()) {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }

        }
    }

    /**
     * Forwards results only once a CallbackManager exists, so results that arrive before initSdk,
     * shareLink or inviteFriends has created one are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isAvailable()) {
            if (callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
