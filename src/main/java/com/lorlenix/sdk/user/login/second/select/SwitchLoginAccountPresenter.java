/*
 * Drives the switch-account screen: it lists saved accounts, removes one on request, and logs in
 * again with a chosen account's stored name and password. A login runs loginWithAccountInfo, then
 * performLogin, then model.login. The observer either reports a failure to the view, or fills the
 * same UserInfo with the returned uid and token and hands it to handleLoginResult. That method
 * saves the account and reduces the server's actions list to one route string. It then opens a
 * bind-phone or real-name view, or ends the login. The presenter holds no state beyond its view
 * and model.
 */
package com.lorlenix.sdk.user.login.second.select;

import android.app.Activity;

import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;
import com.lorlenix.sdk.api.WyObserver;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager;
import com.lorlenix.sdk.net.result.ResultLogin.ResulLoginActions;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

import java.util.List;

public class SwitchLoginAccountPresenter implements SwitchLoginContract.Presenter {

    private SwitchLoginContract.View view;
    private SwitchLoginContract.Model model;

    /**
     * Registers itself on the view, so constructing the presenter is all the wiring needed;
     * VisitorRegisterFragment.openSwitchAccountView builds one this way and keeps no reference to
     * it.
     */
    public SwitchLoginAccountPresenter(SwitchLoginContract.View view, SwitchLoginContract.Model model) {
        this.view = view;
        this.model = model;
        view.setPresenter(this);
    }

    @Override
    public void requestSwitchLogin() {
        // Passes the model's list straight to the view, with no filtering or sorting here.
        view.showAccountList(model.getAccountList());
    }

    @Override
    public void start() {

    }

    @Override
    public void removeAccount(String account) {
        // Only deletes through the model; the list shown by the view is not reloaded here.
        model.deleteAccount(account);
    }

    @Override
    public void loginWithAccountInfo(final Activity activity, final UserInfo info) {
        // Hands the chosen UserInfo to ResourceUtils before the request, with no login body yet;
        // handleLoginResult later makes the opposite call, with the body and a null UserInfo.
        ResourceUtils.setLoginInfo(null, info);
        // The request uses the login type read from the wy_login_type_wk_account string resource,
        // not the type stored in the saved account.
        final String loginType = ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_wk_account", "string"));
        performLogin(activity, info, loginType);
    }

    private void performLogin(final Activity activity, final UserInfo info, String loginType) {
        // The callback mutates the UserInfo passed in, so the object that handleLoginResult saves
        // carries the uid and token returned by the server.
        model.login(info.getAccount(), info.getPwd(), loginType, new WyObserver<ResponseBody>("") {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                // super.onNext receives the response first; getBody, inherited from WyObserver and
                // given no body argument, is then asked for the parsed ResultLoginBody.
                super.onNext(responseBody);
                try {
                    ResultLoginBody resultLoginBody = getBody(ResultLoginBody.class);
                    if (resultLoginBody != null) {
                        // Only the exact status "ok" counts as success; any other value shows the
                        // server's errmsg. A null status throws here and ends in the catch block
                        // below.
                        if (resultLoginBody.getStatus().equals("ok")) {
                            if (resultLoginBody.getUser() != null) {
                                info.setUid(resultLoginBody.getUser().getId());
                                info.setToken(resultLoginBody.getUser().getToken());
                                // The phone is cleared to an empty string rather than kept from
                                // the saved record.
                                info.setPhone("");
                                handleLoginResult(activity, info, resultLoginBody);
                            } else {
                                // Every failure path hides the loading view itself, because only
                                // the success path reaches handleLoginResult, which hides it
                                // there.
                                view.showMsg(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:resultLoginBody.getUser() is null");
                                view.hideLoading();
                            }
                        } else {
                            view.showMsg(resultLoginBody.getErrmsg());
                            view.hideLoading();
                            LogUtils.warn(resultLoginBody.getErrmsg());
                        }
                    } else {
                        view.showMsg(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:resultLoginBody is null");
                        view.hideLoading();
                    }
                } catch (Exception e) {
                    // Any exception while parsing or routing, including one thrown inside
                    // handleLoginResult, becomes a toast with the exception text appended.
                    e.printStackTrace();
                    view.showMsg(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:" + e);
                    view.hideLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Network errors only hide the loading view in this class; no message is shown
                // from here.
                super.onError(e);
                view.hideLoading();
            }

            @Override
            public void onComplete() {
                super.onComplete();
            }
        });
    }


    private void handleLoginResult(Activity activity, UserInfo userInfo, ResultLoginBody loginBody) {
        view.hideLoading();

        ResourceUtils.setLoginInfo(loginBody, null);
        // The account is stored only after a successful login, now holding the server's uid and
        // token.
        model.saveAccount(userInfo);

        // 检查是否需要弹出实名,手机绑定界面
        List<ResulLoginActions> actions = loginBody.getActions();
        String actionTemp = "";
        boolean isSubscribe = false;
        // Each action of type mobile or real_name sets its part to the plain name, or to the name
        // plus _must when force is "1". A later action of the same type overwrites an earlier one,
        // and a subscribe action only raises isSubscribe. Example: [mobile force 1, real_name
        // force 0] gives "mobile_must&real_name", while [real_name force 1] alone gives
        // "real_name_must". A null or empty list leaves actionTemp as "".
        if (actions != null && actions.size() > 0) {
            // action 拼接的最终结果 action,   例: real_name_must , mobile ,mobile&real_name_must
            String mobile = "";
            String real_name = "";
            for (ResulLoginActions action : actions) {
                if (action.getType().equals("subscribe")) {
                    isSubscribe = true;
                }
                if (action.getType().equals("mobile")) {
                    if (action.getForce().equals("1")) {
                        mobile = "mobile_must";
                    } else {
                        mobile = "mobile";
                    }
                } else if (action.getType().equals("real_name")) {
                    if (action.getForce().equals("1")) {
                        real_name = "real_name_must";
                    } else {
                        real_name = "real_name";
                    }
                }
            }
            if (!mobile.equals("") && !real_name.equals("")) {
                actionTemp = mobile + "&" + real_name;
            } else if (mobile.equals("") && real_name.equals("")) {

            } else {
                actionTemp = mobile + real_name;
            }
        }
        // The flag is written before FusionManager is told of the login, and is reset to false
        // when no subscribe action arrives.
        SdkConfig.isSubscribe = isSubscribe;
        // FusionManager receives the combined action string, including "" when nothing is
        // required.
        FusionManager.getInstance().onLoginSuccess(activity, loginBody, actionTemp);

        if (!actionTemp.equals("")) {
            // Every string the loop can build has its own case below; anything else falls to
            // default and ends the login.
            switch (actionTemp) {
                case "mobile_must": // 弹出绑定手机号码窗口
                    view.openBindPhoneView(userInfo, "mobile_must");
                    break;
                case "real_name_must": // 弹出实名窗口
                    view.openRealNameView(userInfo, true);
                    break;
                case "mobile": // 绑定手机弹窗
                    // Optional binding honours the no-remind setting. When that setting is true,
                    // the prompt returns only once at least 24 h (86,400,000 ms) have passed since
                    // key_no_remind_again_time. Example: saved 10 h ago gives 36,000,000 ms, below
                    // the limit, so the login finishes with no prompt.
                    boolean isKey = SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false);
                    if (isKey) {
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000L) {
                            view.openBindPhoneView(userInfo, "mobile");
                            return;
                        }
                        view.onLoginFinished();
                        return;
                    }
                    view.openBindPhoneView(userInfo, "mobile");
                    break;
                case "real_name": // 实名弹窗
                    view.openRealNameView(userInfo, false);
                    break;
                case "mobile&real_name_must":
                    // Same 24 h rule, but when the phone prompt is suppressed the forced real-name
                    // view still opens, with true.
                    boolean isRealNameMust = SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false);
                    if (isRealNameMust) {
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000L) {
                            view.openBindPhoneView(userInfo, "mobile&real_name_must");
                            return;
                        }
                        view.openRealNameView(userInfo, true);
                        return;
                    }
                    view.openBindPhoneView(userInfo, "mobile&real_name_must");
                    break;
                // A forced phone binding ignores the no-remind setting; the real-name part travels
                // to the bind-phone view inside the action string.
                case "mobile_must&real_name_must":
                    view.openBindPhoneView(userInfo, "mobile_must&real_name_must");
                    break;
                case "mobile_must&real_name":
                    view.openBindPhoneView(userInfo, "mobile_must&real_name");
                    break;
                case "mobile&real_name":
                    // When the phone prompt is suppressed within 24 h, the optional real-name view
                    // opens instead, with false.
                    boolean isRealName = SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false);
                    if (isRealName) {
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000L) {
                            view.openBindPhoneView(userInfo, "mobile&real_name");
                            return;
                        }
                        view.openRealNameView(userInfo, false);
                        return;
                    }
                    view.openBindPhoneView(userInfo, "mobile&real_name");
                    break;
                default:
                    view.onLoginFinished();
                    break;
            }
        } else {
            view.onLoginFinished();
        }
    }

}
