/*
 * Checks the account form, shows the loading dialog and sends the register or login request, with
 * its reply read by the shared loginObserver. finishLogin records the login, saves the account,
 * works out the flow string from the reply's actions, tells FusionManager, and then opens the
 * bind-phone screen, the real-name screen or closes the login view. The static helpers take the
 * Fragment to navigate from, so other screens can finish a login the same way. The loading dialog
 * is always closed in the observer, on success, on a failed status and on a network error.
 */
package com.lorlenix.sdk.user.login.wyaccount;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WyObserver;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager;
import com.lorlenix.sdk.net.result.ResultLogin.ResulLoginActions;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.user.login.phone.bind.AskBindPhoneFragment;
import com.lorlenix.sdk.user.login.realname.RealNameFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchAccountModel;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;
import com.lorlenix.sdk.utils.ToastUtils;

import okhttp3.ResponseBody;

/**
 * Registers a new account or logs in to one. The static members finish any SDK-account login
 * made from a screen (also used by the phone and saved-account screens).
 */
public class WyAccountLoginPresenter implements BasePresenter {

    private WyAccountRegisterOrLoginFragment view;
    private WyAccountLoginModel model;

    public WyAccountLoginPresenter(WyAccountRegisterOrLoginFragment view, WyAccountLoginModel model) {
        this.view = view;
        this.model = model;
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * Empty account or password only shows a message; no request is sent.
     */
    public void login(Activity activity, String account, String pwd, boolean register) {
        // No dialog is shown on this path, so there is nothing to close.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            ToastUtils.show(ResourceUtils.getString("wy_account_pwd_empty"));
            return;
        }
        // Resolved through the resource id and then the string; this same value is the loginType
        // saved with the account in both cases.
        String accountType = ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_wk_account", "string"));
        LoadingDialog.getInstance().show(activity);
        // A registered account is saved with the account login type, which its later logins use.
        model.login(account, pwd, register ? "register" : accountType,
                loginObserver(activity, view, accountType, pwd, ""));
    }

    /**
     * Reads the login reply. Success finishes the login; any other status shows the server's
     * message and keeps the screen.
     */
    public static WyObserver<ResponseBody> loginObserver(final Activity activity, final Fragment from,
            final String loginType, final String pwd, final String phone) {
        // A new observer per call, so each request keeps its own activity, fragment, type,
        // password and phone.
        return new WyObserver<ResponseBody>("") {
            @Override
            public void onNext(ResponseBody responseBody) {
                super.onNext(responseBody);
                // Closed first, so every branch below, including the early return and the catch,
                // leaves the dialog hidden.
                LoadingDialog.getInstance().dismiss();
                String fail = ResourceUtils.getString("wy_login_fail");
                try {
                    ResultLoginBody body = getBody(ResultLoginBody.class);
                    if (body == null || body.getUser() == null || !"ok".equals(body.getStatus())) {
                        // Unlike a null check alone, TextUtils.isEmpty also replaces an empty
                        // errmsg with the generic failure text.
                        ToastUtils.show(body != null && !TextUtils.isEmpty(body.getErrmsg()) ? body.getErrmsg() : fail);
                        return;
                    }
                    // The server's password wins; the typed one is kept when the reply has none.
                    String password = TextUtils.isEmpty(body.getUser().getPwd()) ? pwd : body.getUser().getPwd();
                    UserInfo info = new UserInfo(body.getUser().getId(), body.getUser().getAccount(), password,
                            body.getUser().getToken(), loginType, phone, System.currentTimeMillis());
                    finishLogin(activity, from, info, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also catches exceptions from finishLogin, so a failure after the account was
                    // saved only shows a toast here.
                    ToastUtils.show(fail + ",msg:" + e);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                LoadingDialog.getInstance().dismiss();
                ToastUtils.show(ResourceUtils.getString("wy_login_fail"));
            }
        };
    }

    /**
     * Same order and rules as SwitchLoginAccountPresenter: login info recorded, account saved,
     * FusionManager told with the action flow, then the follow-up screen or the view closes.
     */
    public static void finishLogin(Activity activity, Fragment from, UserInfo info, ResultLoginBody body) {
        ResourceUtils.setLoginInfo(body, null);
        // Saved through SwitchAccountModel, so the account shows up in the saved-account list.
        new SwitchAccountModel().saveAccount(info);
        String mobile = "";
        String realName = "";
        boolean isSubscribe = false;
        if (body.getActions() != null) {
            // Unknown types are ignored, and a later action of the same type overwrites an earlier
            // one.
            for (ResulLoginActions action : body.getActions()) {
                if ("subscribe".equals(action.getType())) {
                    isSubscribe = true;
                } else if ("mobile".equals(action.getType())) {
                    // Only the exact string "1" makes the step required; any other force value, or
                    // null, gives the optional name.
                    mobile = "1".equals(action.getForce()) ? "mobile_must" : "mobile";
                } else if ("real_name".equals(action.getType())) {
                    realName = "1".equals(action.getForce()) ? "real_name_must" : "real_name";
                }
            }
        }
        // e.g. "mobile", "real_name_must", "mobile&real_name"; "" when there is no action.
        String flow = mobile.isEmpty() || realName.isEmpty() ? mobile + realName : mobile + "&" + realName;
        // Set before FusionManager is told, so that call already sees the subscribe state.
        SdkConfig.isSubscribe = isSubscribe;
        FusionManager.getInstance().onLoginSuccess(activity, body, flow);
        // The optional phone prompt is skipped for 24 h after "no remind again".
        boolean quiet = SpUtils.getInstance().getBoolean(ResourceUtils.getString("wy_key_no_remind_again"), false)
                && System.currentTimeMillis() - SpUtils.getInstance().getLong("key_no_remind_again_time") < 24 * 60 * 60 * 1000L;
        // A required phone step ignores quiet. When the phone step is skipped and a real-name
        // action exists, the real-name screen opens; with no real-name action the view closes. The
        // phone screen gets the whole flow, so a real-name step can still follow it.
        if (mobile.equals("mobile_must") || (mobile.equals("mobile") && !quiet)) {
            openBindPhone(from, info, flow);
        } else if (!realName.isEmpty()) {
            openRealName(from, info, realName.equals("real_name_must"));
        } else {
            WyMiddle.removeLoginView();
        }
    }

    public static void openBindPhone(Fragment from, UserInfo info, String flow) {
        Fragment fragment = new AskBindPhoneFragment();
        Bundle bundle = new Bundle();
        // Same key strings that BindPhoneFragment reads, so the account and flow can be handed on
        // to it unchanged.
        bundle.putParcelable(ResourceUtils.getString("wy_key_account_info"), info);
        bundle.putString(ResourceUtils.getString("wy_real_name_action"), flow);
        fragment.setArguments(bundle);
        FragmentUtils.showFragment(from.getFragmentManager(), fragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    public static void openRealName(Fragment from, UserInfo info, boolean forced) {
        Fragment fragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString("wy_key_account_info"), info);
        // RealNameFragment reads this key to hide its skip control and to ignore skip clicks.
        bundle.putBoolean(ResourceUtils.getString("wy_is_coerce"), forced);
        fragment.setArguments(bundle);
        FragmentUtils.showFragment(from.getFragmentManager(), fragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }
}
