/*
 * Shows the account and password of a visitor login, saves a picture of them, counts three seconds
 * and then routes to phone binding, real-name checks or the end of login. onCreateView binds the
 * views. onActivityCreated needs a presenter set through setPresenter and, unless the arguments
 * carry a visitor UserInfo to switch to, asks it for a visitor login. The VisitorContract.View
 * callbacks then fill the texts. onLoginReadyView stores the user and login body, saves the image
 * (asking for storage permission when needed) and starts the countdown. When the countdown ends it
 * calls handleLoginBodyView.
 */
package com.lorlenix.sdk.user.login.visitor;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.net.result.ResultLogin.ResulLoginActions;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager;
import com.lorlenix.sdk.user.login.phone.bind.AskBindPhoneFragment;
import com.lorlenix.sdk.user.login.realname.RealNameFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchAccountModel;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountPresenter;
import com.lorlenix.sdk.user.login.wyaccount.UserAgreementFragment;
import com.lorlenix.sdk.utils.BitmapUtils;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.NetworkUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;
import com.lorlenix.sdk.utils.ToastUtils;
import com.lorlenix.sdk.utils.ViewUtils;

import java.util.List;

public class VisitorRegisterFragment extends BaseFragment implements VisitorContract.View {

    /**
     * Matches the storage permission request to its answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_STORAGE = 1;
    /**
     * Argument keys read in onActivityCreated; the UserInfo itself travels under the key from the
     * wy_key_account_info resource instead.
     */
    public static final String LOGIN_AGAIN_TYPE = "visitor_login_again_type";
    public static final String LOGIN_AGAIN_ACCOUNT = "visitor_login_again_account";
    public static final String LOGIN_AGAIN_PWD = "visitor_login_again_pwd";
    public static final String LOGIN_AGAIN_UID = "visitor_login_again_uid";

    private VisitorContract.Presenter presenter;
    private LinearLayout rootLayout;
    private TextView accountTv;
    private TextView pwdTv;
    private TextView tipsTv;
    private TextView countDownTv;
    private ProgressBar progressBar;
    private UserInfo loginAgainInfo;
    private String loginAgainUid;
    private String loginAgainAccount;
    private String loginAgainPwd;
    private String loginAgainType;

    private String uid;//用户的uid
    private String token;//用户的token

    /**
     * Kept so that onRequestPermissionsResult, which receives no login data, can start the
     * countdown after the permission dialog.
     */
    private ResultLoginBody loginBody;
    private UserInfo userInfo;

    public static VisitorRegisterFragment newInstance() {
        return new VisitorRegisterFragment();
    }

    @Override
    public void onLoginReadyView(UserInfo userInfo, ResultLoginBody loginBody) {

        // loginBody.getUser() must be non-null here. The fields are set before any permission
        // request so that the later callback can use them.
        this.userInfo = userInfo;
        this.loginBody = loginBody;
        uid = loginBody.getUser().getId();
        token = loginBody.getUser().getToken();

        // With scoped storage the image goes to MediaStore and needs no permission; otherwise
        // WRITE_EXTERNAL_STORAGE must already be granted. When it is not, both the save and the
        // countdown wait for onRequestPermissionsResult.
        if (NetworkUtils.isScopedStorage() || ActivityCompat.checkSelfPermission(ResourceUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            saveAccountImage();
            startEnterCountdown(this.userInfo, loginBody);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_STORAGE);
        }
    }

    private void saveAccountImage() {
        // The tips line is hidden before capture so it stays out of the picture. It is shown again
        // only when saving succeeds; on failure it stays hidden.
        tipsTv.setVisibility(View.GONE);
        rootLayout.setDrawingCacheEnabled(true);
        // The cache is copied into a new Bitmap before it is disabled, since turning the drawing
        // cache off releases the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(rootLayout.getDrawingCache());
        rootLayout.setDrawingCacheEnabled(false);
        boolean result;
        if (NetworkUtils.isScopedStorage()) {
            result = BitmapUtils.saveToMediaStore(bitmap);
        } else {
            result = BitmapUtils.saveToStorage(bitmap);
        }
        if (result) {
            tipsTv.setVisibility(View.VISIBLE);
            tipsTv.setText(ResourceUtils.getString(ResourceUtils.getResId("wy_account_info_saved", "string")));
        }
    }


    @Override
    public void showAccountView(String account) {
        ViewUtils.adaptView(accountTv);
        accountTv.setText(account);
    }

    @Override
    public void showPwdView(String pwd) {
        ViewUtils.adaptView(pwdTv);
        pwdTv.setText(pwd);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // closeImageView comes from BaseFragment; hiding it removes the close control while the
        // visitor account is on screen.
        if (this.closeImageView != null) {
            this.closeImageView.setVisibility(View.GONE);
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            loginAgainInfo = arguments.getParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")));
            loginAgainUid = arguments.getString(LOGIN_AGAIN_UID);
            loginAgainAccount = arguments.getString(LOGIN_AGAIN_ACCOUNT);
            loginAgainPwd = arguments.getString(LOGIN_AGAIN_PWD);
            loginAgainType = arguments.getString(LOGIN_AGAIN_TYPE);

            // A visitor UserInfo in the arguments means logging in again with a saved visitor:
            // this layout is hidden and the presenter opens the switch-account flow. Any other
            // info, or none, starts a visitor login. getLoginType() must not be null when info is
            // present.
            if (loginAgainInfo != null && loginAgainInfo.getLoginType().equals(ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_visitor", "string")))) {
                if (checkPresenter()) {
                    rootLayout.setVisibility(View.GONE);
                    presenter.openSwitchAccount(loginAgainInfo);
                }
            } else {
                if (checkPresenter()) {
                    // 走游客流程
                    presenter.loginWithSavedVisitor();
                }
            }
        } else {
            if (checkPresenter()) {
                // 走游客流程
                presenter.loginWithSavedVisitor();
            }
        }
    }

    /**
     * Returns false when setPresenter was not called before onActivityCreated, after logging,
     * toasting and dismissing the fragment.
     */
    private boolean checkPresenter() {
        if (presenter == null) {
            String errStr = ResourceUtils.getString(ResourceUtils.getResId("wy_parameter_error", "string")) + ",msg :"
                    + VisitorRegisterFragment.class.getSimpleName() + " mPresenter is null";
            LogUtils.error(errStr);
            ToastUtils.show(errStr);
            finishView();
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_dialog_visitor_register", "layout"), container, false);
        view.setOnTouchListener(this);
        bindViews(view);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The countdown below starts after any permission result, granted or denied, even when the
        // request code or arrays do not match. The login therefore goes on without the image.
        if (permissions.length > 0 && requestCode == REQUEST_CODE_WRITE_STORAGE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //允许写入SD卡
                    saveAccountImage();
                } else {  //不允许写入SD卡
                    // setText receives a resource id here, so TextView's int overload loads the
                    // string from resources.
                    tipsTv.setText(ResourceUtils.getResId("wy_authorization_permissions_fail", "string"));
                }
            }
        }
        startEnterCountdown(userInfo, loginBody);
    }

    @Override
    public void showMsg(String msg) {
        ToastUtils.show(msg);
    }

    @Override
    public void finishView() {
        dismissView();
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(ResourceUtils.getResId("wy_root_ll", "id"));
        accountTv = view.findViewById(ResourceUtils.getResId("xx_account_tv", "id"));
        pwdTv = view.findViewById(ResourceUtils.getResId("wy_pwd_tv", "id"));
        tipsTv = view.findViewById(ResourceUtils.getResId("wy_tips_tv", "id"));
        countDownTv = view.findViewById(ResourceUtils.getResId("wy_count_down_tv", "id"));
        progressBar = view.findViewById(ResourceUtils.getResId("wy_count_down_pb", "id"));

        ViewUtils.adaptView(rootLayout);
    }

    /**
     * 倒计时直接进游戏
     */
    public void startEnterCountdown(UserInfo userInfo, ResultLoginBody resultLoginBody) {
        // The progress bar is made visible here and is not hidden again in this class.
        progressBar.setVisibility(View.VISIBLE);
        // 3 s in 1 s ticks. millisUntilFinished / 1000 truncates, so a tick just under 3000 ms shows 2.
        CountDownTimer timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTv.setText(ResourceUtils.getContext().getString(
                        ResourceUtils.getResId("wy_entering_game", "string"), millisUntilFinished / 1000 + ""));
            }

            // onFinish uses the values captured when the timer was started, not the fields, and
            // runs once after 3000 ms.
            @Override
            public void onFinish() {
                //直接进游戏,如果有实名等流程,插入实名
                handleLoginBodyView(userInfo, resultLoginBody);
            }
        };
        timer.start();
    }

    @Override
    public void setPresenter(VisitorContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void openSwitchAccountView(final UserInfo info) {
        // The presenter built below registers itself on the new fragment through setPresenter. The
        // UserInfo is placed in the arguments under the wy_key_account_info key, and the fragment
        // is shown in the wy_base_fragment container.
        SwitchLoginAccountFragment f = SwitchLoginAccountFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), info);
        f.setArguments(bundle);
        SwitchAccountModel model = new SwitchAccountModel();
        new SwitchLoginAccountPresenter(f, model);

        FragmentUtils.showFragment(getFragmentManager(), f, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    @Override
    public void openBindPhoneView(UserInfo info, String actionString) {
        Fragment askBindPhoneFragment = new AskBindPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), info);
        // actionString, e.g. "mobile_must&real_name", tells AskBindPhoneFragment which of the
        // phone and real-name steps apply; it is stored under the wy_real_name_action key.
        bundle.putString(ResourceUtils.getString(ResourceUtils.getResId("wy_real_name_action", "string")), actionString);
        askBindPhoneFragment.setArguments(bundle);
        FragmentUtils.showFragment(getFragmentManager(), askBindPhoneFragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    @Override
    public void handleLoginBodyView(UserInfo userInfo, ResultLoginBody loginBody) {
        // Same routing as SwitchLoginAccountPresenter.handleLoginResult, but it opens fragments
        // directly and ends with showPrivacyDone instead of onLoginFinished. It neither hides
        // loading nor saves the account.
        ResourceUtils.setLoginInfo(loginBody, null);

        List<ResulLoginActions> actions = loginBody.getActions();
        String actionTemp = "";
        boolean isSubscribe = false;
        // Builds the mobile and real_name parts as the presenter does: force "1" adds _must, the
        // latest action of a type wins, and & joins the parts only when both exist. Example:
        // [mobile force 0] alone gives "mobile".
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
        // isSubscribe is reset to false unless a subscribe action is present, and is set before
        // FusionManager is notified.
        SdkConfig.isSubscribe = isSubscribe;
        FusionManager.getInstance().onLoginSuccess(getActivity(), loginBody, actionTemp);

        if (!actionTemp.equals("")) {
            switch (actionTemp) {
                case "mobile_must": // 弹出绑定手机号码窗口
                    openBindPhoneView(userInfo, "mobile_must");
                    break;
                case "real_name_must": // 弹出实名窗口
                    openRealNameFragment(userInfo, true);
                    break;
                case "mobile": // 绑定手机弹窗
                    // Optional phone binding is skipped, and the login closed, when the no-remind
                    // flag is set and less than 24 h (86,400,000 ms) have passed since
                    // key_no_remind_again_time. At 25 h the prompt shows again.
                    boolean isKey = SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false);
                    if (isKey) {
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000L) {
                            openBindPhoneView(userInfo, "mobile");
                            break;
                        }
                        showPrivacyDone();
                        break;
                    }
                    openBindPhoneView(userInfo, "mobile");
                    break;
                case "real_name": // 实名弹窗
                    openRealNameFragment(userInfo, false);
                    break;
                case "mobile&real_name_must":
                    // If the phone prompt is suppressed, the forced real-name fragment still opens
                    // with isCoerce true.
                    boolean isRealNameMust = SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false);
                    if (isRealNameMust) {
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000L) {
                            openBindPhoneView(userInfo, "mobile&real_name_must");
                            break;
                        }
                        openRealNameFragment(userInfo, true);
                        break;
                    }
                    openBindPhoneView(userInfo, "mobile&real_name_must");
                    break;
                // Forced phone binding ignores the no-remind flag in both combinations.
                case "mobile_must&real_name_must":
                    openBindPhoneView(userInfo, "mobile_must&real_name_must");
                    break;
                case "mobile_must&real_name":
                    openBindPhoneView(userInfo, "mobile_must&real_name");
                    break;
                case "mobile&real_name":
                    // When suppressed within 24 h, the phone prompt gives way to the optional
                    // real-name fragment.
                    boolean isRealName = SpUtils.getInstance().getBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_no_remind_again", "string")), false);
                    if (isRealName) {
                        long time = SpUtils.getInstance().getLong("key_no_remind_again_time");
                        if (System.currentTimeMillis() - time >= 24 * 60 * 60 * 1000L) {
                            openBindPhoneView(userInfo, "mobile&real_name");
                            return;
                        }
                        openRealNameFragment(userInfo, false);
                        return;
                    }
                    openBindPhoneView(userInfo, "mobile&real_name");
                    break;
                // Every string the loop can build has its own case, so default only covers other
                // values and closes the login.
                default:
                    showPrivacyDone();
                    break;
            }
        } else {
            showPrivacyDone();
        }
    }

    public void openRealNameFragment(UserInfo userInfo, boolean isCoerce) {
        Fragment realNameFragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), userInfo);
        // isCoerce is true for the _must variants and is passed under the wy_is_coerce key.
        bundle.putBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_is_coerce", "string")), isCoerce);
        realNameFragment.setArguments(bundle);
        FragmentUtils.showFragment(getFragmentManager(), realNameFragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    public void showUserPrivacy() {
        // Shows the agreement fragment only while the wy_user_privacy_is_show preference is false,
        // its default; this method does not set that preference.
        boolean isShowPrivacy = SpUtils.getInstance().getBoolean("wy_user_privacy_is_show", false);
        if (!isShowPrivacy) {
            Fragment userPrivacyFragment = UserAgreementFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isUserPrivacy", true);
            userPrivacyFragment.setArguments(bundle);
            FragmentUtils.showFragment(getFragmentManager(), userPrivacyFragment, ResourceUtils.getResId("wy_base_fragment", "id"));
        }
    }

    @Override
    public void showPrivacyDone() {
        SpUtils.getInstance().getBoolean("wy_user_privacy_is_show", false);
        // Ends the visitor flow by removing the whole login view through WyMiddle.
        WyMiddle.removeLoginView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view takes focus so that its key listener receives key events.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        // Returns true only for the release of BACK, consuming that event; the press and all other
        // keys are not consumed.
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //返回键事件捕获
                return KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
    }

}
