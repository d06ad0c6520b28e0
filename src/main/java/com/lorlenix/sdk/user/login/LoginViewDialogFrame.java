/*
 * A single dialog fragment that hosts every login screen in one child container and acts as the
 * LoginView for LoginPresenterImpl. showLogin stores the login type, the caller's activity and an
 * optional account and password, then shows the dialog. onCreate passes the stored type to
 * dispatchLoginType, which builds a fresh model and presenter and calls the presenter entry that
 * matches the type. Each show method builds a child fragment with its own model and presenter,
 * fills its arguments bundle, and swaps it into the container through replaceFragment.
 */
package com.lorlenix.sdk.user.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BaseDialogFragment;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.user.login.first.FirstLoginFragment;
import com.lorlenix.sdk.user.login.first.FirstLoginModel;
import com.lorlenix.sdk.user.login.first.FirstLoginPresenter;
import com.lorlenix.sdk.user.login.phone.PhoneLoginFragment;
import com.lorlenix.sdk.user.login.phone.PhoneLoginModel;
import com.lorlenix.sdk.user.login.phone.bind.AskBindPhoneFragment;
import com.lorlenix.sdk.user.login.phone.bind.BindPhoneFragment;
import com.lorlenix.sdk.user.login.phone.bind.BindPhoneModel;
import com.lorlenix.sdk.user.login.phone.bind.BindPhonePresenter;
import com.lorlenix.sdk.user.login.phone.PhoneLoginPresenter;
import com.lorlenix.sdk.user.login.realname.RealNameFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchAccountModel;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountPresenter;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginModel;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginPresenter;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountRegisterOrLoginFragment;
import com.lorlenix.sdk.user.login.wyaccount.changepwd.ChangePwdFragment;
import com.lorlenix.sdk.user.login.wyaccount.changepwd.ChangePwdModel;
import com.lorlenix.sdk.user.login.wyaccount.changepwd.ChangePwdPresenter;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

/**
 * 登录页面
 */

public class LoginViewDialogFrame extends BaseDialogFragment implements LoginContract.LoginView {
    /**
     * Cleared by onRemove, so the next getInstance builds a new dialog.
     */
    private static volatile LoginViewDialogFrame instance = null;
    public static final String KEY_USER_PRIVACY = "isUserPrivacy";
    public static final String KEY_SWITCH_ACCOUNT = "isSwitchAccount";//是否是切换账号
    public static final String KEY_CHANGE_PWD = "isChangePwd";//是否修改密码
    public static final String KEY_BIND_MOBILE = "isBindMobile";//是否需要提示绑定手机号
    public static final String KEY_API_ACCOUNT_LOGIN = "isApiAccountLogin";//是否是API的账号登录
    public static boolean sIsShowing = false;
    private LoginContract.LoginPresenter presenter;
    private Activity activity;
    private UserInfo userInfo;
    private String password;
    private Handler handler = new Handler();
    /**
     * Uses getActivity(), the host of this fragment, rather than the activity field set by
     * showLogin.
     */
    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            presenter.tryAutoLogin(getActivity());
        }
    };
    private boolean isLoginInProgress = false;
    private boolean isRegistering = false;
    private boolean isLoaded = false;


    /**
     * Stays empty until showLogin runs; onCreate treats an empty value as a parameter error.
     */
    private String loginType = "";

    public LoginViewDialogFrame() {

    }


    private void dispatchLoginType(String loginType) {
        LoginContract.LoginModel loginModel = new LoginModelImpl();
        // Building the presenter sets this.presenter through setPresenter, which checkPresenter
        // then checks.
        LoginPresenterImpl loginPresenter = new LoginPresenterImpl(this, loginModel);
        if (checkPresenter()) {
            // A non-numeric type throws NumberFormatException. Types 0 and 5 both call start,
            // where "5" takes the API account branch. For example, "1" calls onSwitchAccount.
            switch (Integer.parseInt(loginType)) {
                case 0://首次登录
                    presenter.start();
                    break;
                case 1://切换账号
                    presenter.onSwitchAccount();
                    break;
                case 2://修改密码
                    presenter.onChangePwd();
                    break;
                case 3://绑定手机号页面
                    presenter.onBindPhone();
                    break;
                case 4://提示绑定手机号对话框
                    // Needs both userInfo and password from showLogin; the password string is
                    // passed as promptBindPhone's second argument. If either is missing, nothing
                    // is shown.
                    if (userInfo != null && !TextUtils.isEmpty(password)) {
                        presenter.promptBindPhone(userInfo, password);
                    }
                    break;
                case 5://登录逻辑
                    presenter.start();
                    break;
                default:
                    ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_login_parameter_error", "string")));
                    if (WyMiddle.sLoginCallbackListener != null) {
                        WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_parameter_error", "string")));
                    }
                    break;
            }
        }
    }

    private boolean checkPresenter() {
        // On a missing presenter the error is logged, toasted and reported to the listener, and
        // the login view is removed. Returning false stops the caller from going on.
        if (presenter == null) {
            String msg = ResourceUtils.getString(ResourceUtils.getResId("wy_parameter_error", "string")) + ",msg :" + LoginViewDialogFrame.class.getSimpleName() + " mPresenter is null";
            LogUtils.error(msg);
            ToastUtils.show(msg);
            if (WyMiddle.sLoginCallbackListener != null) {
                WyMiddle.sLoginCallbackListener.onFail(msg);
            }
            this.removeLoginView();
            return false;
        } else {
            return true;
        }
    }

    public static LoginViewDialogFrame getInstance() {
        if (instance == null) {
            synchronized (LoginViewDialogFrame.class) {
                if (instance == null) {
                    instance = new LoginViewDialogFrame();
                }
            }
        }
        return instance;
    }

    @Override
    public void showBindPhone() {
        BindPhoneFragment bindPhoneFragment = BindPhoneFragment.newInstance();
        // The account is built from SdkConfig's current uid, account and token, not from the
        // userInfo field.
        UserInfo userInfo = new UserInfo(SdkConfig.uid, SdkConfig.account, "", SdkConfig.token, "", "", System.currentTimeMillis());
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), userInfo);
        // "none" is passed as the real-name action, so no real-name step is handed to the bind
        // screen.
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_real_name_action","string")),"none");
        bindPhoneFragment.setArguments(bundle);
        BindPhoneModel bindPhoneModel = new BindPhoneModel();
        BindPhonePresenter bindPhonePresenter = new BindPhonePresenter(bindPhoneFragment, bindPhoneModel);
        replaceFragment(bindPhoneFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, ResourceUtils.getResId("wy_transparent_theme", "style"));

        // loginType must already be set when onCreate runs; showLogin assigns it before it shows
        // the dialog.
        if (!TextUtils.isEmpty(loginType)) {
            dispatchLoginType(loginType);
        } else {
            ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_login_parameter_error", "string")));
            LogUtils.warn("登录参数异常：activity is null.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the wy_base_fragment container that replaceFragment and
        // showPhoneLogin target.
        return inflater.inflate(ResourceUtils.getResId("wy_activity_login", "layout"), container, false);
    }


    public void onRemove() {
        if (instance != null) {
            // Dismissing allows state loss, so a dismiss after the activity has saved its state
            // does not throw.
            instance.dismissAllowingStateLoss();
            instance = null;
        }
    }

    @Override
    public void showMsg(String msg) {
        ToastUtils.show(msg);
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showFirstLogin() {
        FirstLoginFragment firstLoginFragment = FirstLoginFragment.newInstance();
        FirstLoginModel firstLoginModel = new FirstLoginModel();
        FirstLoginPresenter firstLoginPresenter = new FirstLoginPresenter(firstLoginFragment, firstLoginModel);
        // Type "5" marks the child screen as an API account login through KEY_API_ACCOUNT_LOGIN;
        // showWyAccountLogin and showSwitchAccount do the same.
        if (!TextUtils.isEmpty(loginType)) {
            if (loginType.equals("5")) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_API_ACCOUNT_LOGIN, loginType);
                firstLoginFragment.setArguments(bundle);
            }
        }
        replaceFragment(firstLoginFragment);
    }

    @Override
    public void showPhoneLogin(UserInfo userInfo) {
        // Switch account is committed first. The phone fragment then goes through the activity's
        // fragment manager, not the child one, into the same container id. A null activity field
        // throws here.
        showSwitchAccount(userInfo);
        PhoneLoginFragment fragment = PhoneLoginFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_key_phone_num", "string")), userInfo.getPhone());
        fragment.setArguments(bundle);
        PhoneLoginModel phoneLoginModel = new PhoneLoginModel();
        PhoneLoginPresenter phoneLoginPresenter = new PhoneLoginPresenter(fragment, phoneLoginModel);
        FragmentUtils.showFragment(activity.getFragmentManager(), fragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    @Override
    public void showChangePwd() {
        ChangePwdFragment changePwdFragment = ChangePwdFragment.newInstance();
        ChangePwdModel changePwdModel = new ChangePwdModel();
        ChangePwdPresenter changePwdPresenter = new ChangePwdPresenter(changePwdFragment, changePwdModel);
        replaceFragment(changePwdFragment);
    }

    @Override
    public void showWyAccountLogin(UserInfo userInfo) {
        // The switch-account screen is committed first and is then replaced by this one in the
        // same container.
        showSwitchAccount(userInfo);
        WyAccountRegisterOrLoginFragment wyAccountRegisterOrLoginFragment = WyAccountRegisterOrLoginFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_is_login_view", "string")), true);
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_key_wk_account", "string")), userInfo.getAccount());
        if (!TextUtils.isEmpty(loginType)) {
            if (loginType.equals("5")) {
                bundle.putString(KEY_API_ACCOUNT_LOGIN, loginType);
            }
        }
        wyAccountRegisterOrLoginFragment.setArguments(bundle);
        WyAccountLoginModel wyAccountLoginModel = new WyAccountLoginModel();
        WyAccountLoginPresenter wyAccountLoginPresenter = new WyAccountLoginPresenter(wyAccountRegisterOrLoginFragment, wyAccountLoginModel);
        replaceFragment(wyAccountRegisterOrLoginFragment);
    }

    public void showLogin(Activity activity, String loginType, UserInfo userInfo, String password) {
        // loginType is set before show, because the show transaction is committed later and
        // onCreate reads the field then.
        this.loginType = loginType;
        if (activity != null) {
            this.activity = activity;
            // instance is shown rather than this, so showLogin must be called on the object
            // returned by getInstance.
            instance.show(activity.getFragmentManager(), loginType);
            instance.setCancelable(false);
            // userInfo and password are only overwritten when given, so values from an earlier
            // call stay in place.
            if (userInfo != null) {
                this.userInfo = userInfo;
            }
            if (!TextUtils.isEmpty(password)) {
                this.password = password;
            }
        } else {
            ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_login_parameter_error", "string")));
            LogUtils.warn("登录参数异常：activity is null.");
        }
    }

    @Override
    public void setPresenter(LoginContract.LoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showRealName(UserInfo userInfo, boolean isCoerce) {
        Fragment realNameFragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), userInfo);
        bundle.putBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_is_coerce", "string")), isCoerce);
        realNameFragment.setArguments(bundle);
        replaceFragment(realNameFragment);
    }

    @Override
    public void showAskBindPhone(UserInfo userInfo, String unbindFlow) {
        Fragment askBindPhoneFragment = new AskBindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), userInfo);
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_real_name_action","string")),unbindFlow);
        askBindPhoneFragment.setArguments(bundle);
        replaceFragment(askBindPhoneFragment);
    }

    @Override
    public void showSwitchAccount(UserInfo userInfo) {
        SwitchLoginAccountFragment fragment = SwitchLoginAccountFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), userInfo);
        if (!TextUtils.isEmpty(loginType)) {
            if (loginType.equals("5")) {
                bundle.putString(KEY_API_ACCOUNT_LOGIN, loginType);
            }
        }
        fragment.setArguments(bundle);

        SwitchAccountModel switchAccountModel = new SwitchAccountModel();
        SwitchLoginAccountPresenter accountPresenter = new SwitchLoginAccountPresenter(fragment, switchAccountModel);
        replaceFragment(fragment);
    }

    @Override
    public void checkLoginToken() {
        if (checkPresenter()) {
            // A delay of 0 still defers tryAutoLogin to a later turn of the looper this Handler
            // was created on.
            handler.postDelayed(loginRunnable, 0);
        }
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.replace(ResourceUtils.getResId("wy_base_fragment", "id"), fragment);
        // Each screen replaces the previous one in the same container. commitAllowingStateLoss
        // avoids a throw after state is saved, but the change can then be lost.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void removeLoginView() {
        // Closing is left to WyMiddle.removeLoginView.
        WyMiddle.removeLoginView();
    }

    @Override
    public String getLoginType() {
        return loginType;
    }

}
