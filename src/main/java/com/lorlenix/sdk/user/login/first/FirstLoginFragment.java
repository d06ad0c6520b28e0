/*
 * Shows the first login screen and turns the user's choice of login method into the next screen or
 * a third-party sign-in. onCreateView reads the stored login-method config and orders it by
 * WyLoginAdapter.allLoginTypes. It then either starts a lone method at once or inflates the layout
 * and hands it to initViews. initViews wires the privacy checkbox, the logo and a row of method
 * buttons; taps on those buttons, the auto-register path and the single-method path all go through
 * onLoginTypeSelected. That method checks the privacy checkbox and a fast-click guard, then calls
 * the presenter given through setPresenter or a third-party login helper. The show* methods each
 * build the next fragment with its own model and presenter and place it in the shared container.
 */
package com.lorlenix.sdk.user.login.first;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FacebookLoginUtil;
import com.lorlenix.sdk.fusion.GoogleLoginActivity;
import com.lorlenix.sdk.fusion.HuaweiLoginUtil;
import com.lorlenix.sdk.fusion.LeidianChannel;
import com.lorlenix.sdk.fusion.ShareManager;
import com.lorlenix.sdk.net.result.ResultInit.ResultInitConfigAdaptionSkin.ResultInitSkinLogin;
import com.lorlenix.sdk.user.login.phone.PhoneLoginFragment;
import com.lorlenix.sdk.user.login.phone.PhoneLoginModel;
import com.lorlenix.sdk.user.login.phone.PhoneLoginPresenter;
import com.lorlenix.sdk.user.login.visitor.VisitorLoginPresenter;
import com.lorlenix.sdk.user.login.visitor.VisitorModelImpl;
import com.lorlenix.sdk.user.login.visitor.VisitorRegisterFragment;
import com.lorlenix.sdk.user.login.wyaccount.UserAgreementFragment;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginModel;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginPresenter;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountRegisterOrLoginFragment;
import com.lorlenix.sdk.user.login.wyaccount.WyForgetPwd.ForgetPwdFragment;
import com.lorlenix.sdk.utils.AppUtils;
import com.lorlenix.sdk.utils.BitmapUtils;
import com.lorlenix.sdk.utils.FragmentUtils;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;
import com.lorlenix.sdk.utils.ToastUtils;
import com.lorlenix.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首登界面
 */

public class FirstLoginFragment extends BaseFragment implements LoginContract.LoginView, View.OnClickListener {

    /**
     * Set through setPresenter. ensurePresenter guards the calls made from onLoginTypeSelected and
     * the auto guest login, while showVisitorLogin calls it directly.
     */
    private LoginContract.LoginPresenter presenter;
    /**
     * Read from the isSwitchAccount argument in onActivityCreated and reset to false once the back
     * button has been shown.
     */
    private boolean switchAccount = false;
    private LinearLayout privacyLayout;
    private TextView privacyText;
    private TextView agreementText;
    private TextView agreementHintText;
    private ImageView privacyIcon;

    private LinearLayout contactLayout;
    private TextView contactText;

    private ImageView logoView;
    private TextView titleText;
    private RelativeLayout rootLayout;

    private RecyclerView methodRecycler;

    private List<ResultInitSkinLogin.ConfigMap> loginConfigs;
    private WyLoginAdapter loginAdapter;
    private LinearLayout methodLayout;

    /**
     * Starts true, is replaced by the stored preference in initViews and is flipped by onClick;
     * while it is false, onLoginTypeSelected refuses every method.
     */
    private boolean privacyChecked = true;
    /**
     * Preference key under which onLoginTypeSelected saves the checkbox state and initViews reads
     * it back, defaulting to true.
     */
    private final String privacyPrefKey = "isSelectUserPrivacy";
    /**
     * Filled from the isApiAccountLogin argument in onCreateView, and stays empty when
     * onCreateView returns early for a single method. The value "5" makes initViews open
     * registration at once and makes showAccountLogin pass the value on.
     */
    private String apiAccountLogin = "";

    /**
     * Returns whether a presenter is set. When none is set, it logs and toasts an error built from
     * the wy_parameter_error string and the class name, and passes it to the global login callback
     * if one is registered, so the caller just skips its presenter call.
     */
    private boolean ensurePresenter() {
        if (presenter == null) {
            String error = ResourceUtils.getString(ResourceUtils.getResId("wy_parameter_error", "string"))
                    + ",msg :" + FirstLoginFragment.class.getSimpleName() + " mPresenter is null";
            LogUtils.error(error);
            ToastUtils.show(error);
            if (WyMiddle.sLoginCallbackListener != null) {
                WyMiddle.sLoginCallbackListener.onFail(error);
            }
            return false;
        }
        return true;
    }

    public static FirstLoginFragment newInstance() {
        return new FirstLoginFragment();
    }

    @Override
    public void setPresenter(LoginContract.LoginPresenter presenter) {
        this.presenter = presenter;
    }

    //登陆游客账号
    @Override
    public void showVisitorLogin() {
        VisitorRegisterFragment view = VisitorRegisterFragment.newInstance();

        // The loop keeps the last visitor account that loadUsers returns. When one exists, it is
        // stored through ResourceUtils.setLoginInfo and handed to the visitor fragment as a
        // parcelable argument; otherwise the fragment gets no arguments.
        UserInfo account = null;
        for (UserInfo it:presenter.loadUsers()) {
            if (it.getLoginType().equals(ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_visitor", "string")))) account = it;
        }
        if(account != null && account.getLoginType().equals(ResourceUtils.getString(ResourceUtils.getResId("wy_login_type_visitor", "string"))) ){
            ResourceUtils.setLoginInfo(null, account);
            Bundle args = new Bundle();
            args.putParcelable(ResourceUtils.getString(ResourceUtils.getResId("wy_key_account_info", "string")), account);
            view.setArguments(args);
        }

        VisitorModelImpl model = new VisitorModelImpl();
        // The presenter is constructed with the view and the model and is not referenced again in
        // this class.
        new VisitorLoginPresenter(view, model);
        // Every fragment shown from this class goes into the same wy_base_fragment container.
        FragmentUtils.showFragment(getFragmentManager(), view, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    //登陆帐号注册
    @Override
    public void showAccountLogin(boolean isAccountRegisterView) {
        WyAccountRegisterOrLoginFragment view = WyAccountRegisterOrLoginFragment.newInstance();
        Bundle args = new Bundle();
        // The flag is stored under the key named by the wy_key_is_login_view string.
        args.putBoolean(ResourceUtils.getString(ResourceUtils.getResId("wy_key_is_login_view", "string")), isAccountRegisterView);
        // Only the value "5" is forwarded. A null read from the arguments is caught by
        // TextUtils.isEmpty before equals runs.
        if (!TextUtils.isEmpty(this.apiAccountLogin) && this.apiAccountLogin.equals("5")) {
            args.putString("isApiAccountLogin", this.apiAccountLogin);
        }
        view.setArguments(args);
        WyAccountLoginModel loginModel = new WyAccountLoginModel();
        new WyAccountLoginPresenter(view, loginModel);
        FragmentUtils.showFragment(getFragmentManager(), view, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    //手机号码登陆
    @Override
    public void showPhoneLogin() {
        PhoneLoginFragment view = PhoneLoginFragment.newInstance();
        PhoneLoginModel loginModel = new PhoneLoginModel();
        new PhoneLoginPresenter(view, loginModel);
        FragmentUtils.showFragment(getFragmentManager(), view, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    //登录密码获取
    private void showForgetPassword() {
        Fragment view = ForgetPwdFragment.newInstance();
        // Registers this fragment as the target, with request code 1, before the forgot-password
        // screen is shown.
        view.setTargetFragment(this, 1);
        FragmentUtils.showFragment(getFragmentManager(), view, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    private void onLoginTypeSelected(String loginType) {
        // Without consent nothing starts: the checkbox row shakes and a toast asks the user to
        // accept the agreement.
        if (!privacyChecked) {
            Animation shakeAnim = createShakeAnimation(5);
            privacyLayout.startAnimation(shakeAnim);
            ToastUtils.show(ResourceUtils.getString(ResourceUtils.getResId("wy_please_check_agreement", "string")));
            return;
        }
        // A tap that isFastClick rejects starts no login and writes no preference.
        if (!ResourceUtils.isFastClick()) {
            // Register, mobile and guest go through the presenter; the other types call a login
            // helper directly. A type from allLoginTypes with no case here, such as "line", falls
            // to the default toast.
            switch (loginType) {
                case "register":
                    if (ensurePresenter()) presenter.startRegister();
                    break;
                case "mobile":
                    if (ensurePresenter()) presenter.startMobileLogin();
                    break;
                case "guest":
                    if (ensurePresenter()) presenter.startGuestLogin();
                    break;
                case "google":
                    loginWithGoogle();
                    break;
                case "facebook":
                    FacebookLoginUtil.getInstance().login(getActivity(), this);
                    break;
                case "vk":
                    loginWithVk();
                    break;
                case "huawei":
                    loginWithHuawei();
                    break;
                case "leidian":
                    loginWithLeiDian();
                    break;
                default:
                    ToastUtils.show("Login method not configured, please choose another login method!");
                    break;
            }
            // This line is reached only when privacyChecked is true, so it always stores true,
            // which initViews reads back next time.
            SpUtils.getInstance().putBoolean(privacyPrefKey, privacyChecked);
        }
    }

    public void loginWithGoogle() {
        // The same request code goes into the intent extra and into startActivityForResult.
        Intent intentGooglePlus = new Intent(getActivity(), GoogleLoginActivity.class);
        intentGooglePlus.putExtra("requestCode", GoogleLoginActivity.REQUEST_CODE_GENERIC);
        startActivityForResult(intentGooglePlus, GoogleLoginActivity.REQUEST_CODE_GENERIC);
    }

    public void loginWithHuawei() {
        HuaweiLoginUtil.getInstance().login(getActivity(), true);
    }

    public void loginWithLeiDian(){
        LeidianChannel.getInstance().login(getActivity());
    }

    public void loginWithVk(){
        ShareManager.getInstance().login(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // When the screen is opened for an account switch, the back button inherited from
            // BaseFragment is made visible and the flag is cleared once used.
            switchAccount = arguments.getBoolean("isSwitchAccount");
            if (switchAccount && backImageView != null) {
                backImageView.setVisibility(View.VISIBLE);
                switchAccount = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug("requestCode is " + requestCode + " resultCode is " + resultCode + "data is " + data);
        // Every result, whatever its request code, is passed to the Facebook helper; nothing else
        // is done with it here.
        FacebookLoginUtil.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The checkbox icon and its hint text both toggle consent. The icon is swapped to match
        // the new state first, and then the flag flips.
        if (v.getId() == ResourceUtils.getResId("wy_user_privacy_select_iv", "id")
                || v.getId() == ResourceUtils.getResId("wy_user_agreement_select_hit_tv", "id")) {
            if (!privacyChecked) {
                privacyIcon.setImageResource(ResourceUtils.getResId("wy_iv_select_true", "drawable"));
            } else {
                privacyIcon.setImageResource(ResourceUtils.getResId("wy_iv_select_false", "drawable"));
            }
            privacyChecked = !privacyChecked;
        } else if (v.getId() == ResourceUtils.getResId("wy_user_privacy_select_tv", "id")) {
            // true comes from the privacy link and false from the agreement link.
            showUserAgreement(true);
        } else if (v.getId() == ResourceUtils.getResId("wy_user_agreement_select_tv", "id")) {
            showUserAgreement(false);
        } else if (v.getId() == ResourceUtils.getResId("wy_contact_customer_tv", "id")) {
            // The contact text view opens the forgot-password screen.
            showForgetPassword();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returned in place of the layout when a single method is started at once, so no login UI
        // is shown.
        View placeholderView = new View(getContext());
        
        // The method config saved under wyLoginMethod. When nothing is stored, loginConfigs stays
        // null and the method row stays empty.
        ResultInitSkinLogin oldConfig = SpUtils.getInstance().getObject("wyLoginMethod", ResultInitSkinLogin.class);
        if (oldConfig != null) {
            Map<String, ResultInitSkinLogin.ConfigMap> allLoginConfigs = oldConfig.getAllLoginConfig();
            List<ResultInitSkinLogin.ConfigMap> filteredConfigs = new ArrayList<>();
            // Walking allLoginTypes fixes the display order and drops unknown types. For example,
            // a stored map with facebook and guest yields [guest, facebook].
            for (String type : WyLoginAdapter.allLoginTypes) {
                ResultInitSkinLogin.ConfigMap config = allLoginConfigs.get(type);
                if (config != null) {
                    filteredConfigs.add(config);
                }
            }
            loginConfigs = new ArrayList<>(filteredConfigs);
            // A single configured method is started directly without showing the screen
            if (loginConfigs.size() == 1 && SdkConfig.autoSelectSingleLoginMethod) {
                // On a new instance, privacyChecked still holds its initial true here because
                // initViews has not run yet, so the privacy check passes.
                onLoginTypeSelected(loginConfigs.get(0).type);
                return placeholderView;
            }
        }
        View mainView = inflater.inflate(ResourceUtils.getResId("wy_dialog_main_login", "layout"), container, false);
        mainView.setOnTouchListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read before initViews, because initViews acts on this value at its end.
            apiAccountLogin = arguments.getString("isApiAccountLogin");
        }
        initViews(mainView);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and focused to receive the key events handled by the listener
        // below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume the release of the back key
                if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == keyCode) return true;
                return false;
            }
        });
    }

    private void showUserAgreement(boolean isPrivacy) {
        Fragment userAgreementFragment = UserAgreementFragment.newInstance();
        Bundle args = new Bundle();
        // isUserPrivacy is true when the privacy link was tapped and false for the agreement link.
        args.putBoolean("isUserPrivacy", isPrivacy);
        userAgreementFragment.setArguments(args);
        FragmentUtils.showFragment(getFragmentManager(), userAgreementFragment, ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    private void initViews(View root) {
        methodLayout = (LinearLayout) root.findViewById(ResourceUtils.getResId("wy_login_method_rv", "id"));
        // The RecyclerView is created in code with the context from ResourceUtils and added to the
        // wy_login_method_rv LinearLayout, rather than found in the layout.
        methodRecycler = new RecyclerView(ResourceUtils.getContext());
        NonScrollingLinearLayoutManager layoutManager = new NonScrollingLinearLayoutManager(ResourceUtils.getContext());
        methodRecycler.setLayoutManager(layoutManager);
        methodLayout.addView(methodRecycler, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contactLayout = (LinearLayout) root.findViewById(ResourceUtils.getResId("wy_contact_customer_ll", "id"));
        rootLayout = (RelativeLayout) root.findViewById(ResourceUtils.getResId("wy_fragment_fist_login_ly", "id"));
        logoView = (ImageView) root.findViewById(ResourceUtils.getResId("wy_logo_iv", "id"));
        titleText = (TextView) root.findViewById(ResourceUtils.getResId("wy_title_tv", "id"));
        contactText = (TextView) root.findViewById(ResourceUtils.getResId("wy_contact_customer_tv", "id"));
        privacyLayout = (LinearLayout) root.findViewById(ResourceUtils.getResId("wy_user_privacy_select_ll", "id"));
        privacyText = (TextView) root.findViewById(ResourceUtils.getResId("wy_user_privacy_select_tv", "id"));
        agreementText = (TextView) root.findViewById(ResourceUtils.getResId("wy_user_agreement_select_tv", "id"));
        privacyIcon = (ImageView) root.findViewById(ResourceUtils.getResId("wy_user_privacy_select_iv", "id"));
        agreementHintText = (TextView) root.findViewById(ResourceUtils.getResId("wy_user_agreement_select_hit_tv", "id"));
        // Both link texts are underlined over their full length. The privacy text gets a space
        // appended first, and the underline covers that space too.
        SpannableString agreementSpan = new SpannableString(ResourceUtils.getString(ResourceUtils.getResId("wy_user_agreement", "string")));
        agreementSpan.setSpan(new UnderlineSpan(), 0, agreementSpan.length(), 0);
        agreementText.setText(agreementSpan);
        SpannableString privacySpan = new SpannableString(ResourceUtils.getString(ResourceUtils.getResId("wy_user_privacy", "string")) + " ");
        privacySpan.setSpan(new UnderlineSpan(), 0, privacySpan.length(), 0);
        privacyText.setText(privacySpan);
        // Only the checked image is set here. When the stored value is false, the icon keeps
        // whatever image the layout gives it.
        privacyChecked = SpUtils.getInstance().getBoolean(privacyPrefKey, true);
        if (privacyChecked) {
            privacyIcon.setImageResource(ResourceUtils.getResId("wy_iv_select_true", "drawable"));
        }
        contactText.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        privacyIcon.setOnClickListener(this);
        agreementHintText.setOnClickListener(this);
        titleText.setText(AppUtils.getAppName());
        // A non-empty SdkConfig.logoImageUrl wins over the stored wyLogoImUrl. A logo hides the
        // app-name title; without one, the title is shown in the skin text color.
        String logoUrl = getConfigValue("wyLogoImUrl", SdkConfig.logoImageUrl);
        if (!TextUtils.isEmpty(logoUrl)) {
            logoView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            BitmapUtils.loadImage(logoUrl, logoView);
        } else {
            logoView.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            ViewUtils.applySkinTextColor(titleText);
        }
         // Items share the container width evenly, so the width is only known after layout
         methodLayout.post(new Runnable() {
             @Override
             public void run() {
                 int containerWidth = methodLayout.getWidth();
                 // Example: a 900 px container with 3 methods gives 300 px per item. With 1000 px,
                 // each item gets 333 px and 1 px is left over. With no stored methods the row
                 // stays empty.
                 int itemCount = loginConfigs == null ? 0 : loginConfigs.size();
                 if (itemCount > 0) {
                     int width = containerWidth / itemCount;
                     // Each item tap goes back through onLoginTypeSelected, so the privacy and
                     // fast-click checks apply to it as well.
                     loginAdapter = new WyLoginAdapter(loginConfigs, ResourceUtils.getContext(), new WyLoginAdapter.OnLoginItemClickListener() {
                        @Override
                        public void onItemClick(ResultInitSkinLogin.ConfigMap config) {
                            onLoginTypeSelected(config.type);
                        }
                     }, width);
                     methodRecycler.setAdapter(loginAdapter);
                 }
             }
         });
        ViewUtils.applySkinBackground(rootLayout);
        ViewUtils.applySkinTextColor(privacyText);
        ViewUtils.applySkinTextColor(agreementText);
        ViewUtils.applySkinTextColor(contactText);
        // Runs only while both flags are set. Clearing pendingAutoGuestLogin makes it happen once,
        // and the screen is hidden so that only the guest flow shows. If there is no presenter,
        // the flag stays set.
        if (SdkConfig.autoGuestLoginEnabled && SdkConfig.pendingAutoGuestLogin) {
            if (ensurePresenter()) {
                rootLayout.setVisibility(View.GONE);
                SdkConfig.pendingAutoGuestLogin = false;
                presenter.startGuestLogin();
            }
        }
        // An API account login of "5" skips the choice and opens registration through the same
        // privacy and fast-click checks.
        if (!TextUtils.isEmpty(this.apiAccountLogin) && this.apiAccountLogin.equals("5")) {
            onLoginTypeSelected("register");
        }
    }

    /**
     * A non-empty configuredValue wins. Otherwise the stored value for key is used, or "" when that is empty
     * too.
     */
    private String getConfigValue(String key, String configuredValue) {
        if (TextUtils.isEmpty(configuredValue)) {
            if (!TextUtils.isEmpty(SpUtils.getInstance().getString(key))) {
                return SpUtils.getInstance().getString(key);
            }
            return "";
        }
        return configuredValue;
    }

    private Animation createShakeAnimation(int repeatCount) {
        // Moves from 0 to 10 px on x. CycleInterpolator(5) turns the 1000 ms into five sine cycles
        // of 200 ms each, so the view swings between -10 and +10 px and ends back at rest.
        Animation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(repeatCount));
        shake.setDuration(1000);
        return shake;
    }

    /**
     * Horizontal, not reversed. Both canScroll* overrides always return false.
     */
    static class NonScrollingLinearLayoutManager extends LinearLayoutManager {
        public NonScrollingLinearLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }
}
