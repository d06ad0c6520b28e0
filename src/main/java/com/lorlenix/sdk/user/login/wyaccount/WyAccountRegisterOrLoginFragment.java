/*
 * Collects an account name and password for either logging in or registering, and hands both to
 * WyAccountLoginPresenter.login, whose last argument is true for registering. setPresenter must
 * have been called before the submit button is tapped. onCreateView reads the starting mode and a
 * prefilled account from the arguments. showMode keeps the title, the submit label and the switch
 * text in step with loginView.
 */
package com.lorlenix.sdk.user.login.wyaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.BaseView;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Account screen with two modes: log in to an account, or register a new one. The argument
 * wy_key_is_login_view picks the first mode; the switch text toggles it.
 */
public class WyAccountRegisterOrLoginFragment extends BaseFragment implements BaseView<WyAccountLoginPresenter>, View.OnClickListener {

    private WyAccountLoginPresenter presenter;
    /**
     * True for log-in mode and false for register mode. It is flipped by the switch text and read
     * when submit is tapped.
     */
    private boolean loginView;
    private TextView titleTv;
    private TextView switchTv;
    private EditText accountEt;
    private EditText pwdEt;
    private Button submitBtn;

    public static WyAccountRegisterOrLoginFragment newInstance() {
        return new WyAccountRegisterOrLoginFragment();
    }

    @Override
    public void setPresenter(WyAccountLoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_wy_account", "layout"), container, false);
        view.setOnTouchListener(this);
        titleTv = view.findViewById(ResourceUtils.getResId("wy_account_title_tv", "id"));
        switchTv = view.findViewById(ResourceUtils.getResId("wy_account_switch_tv", "id"));
        accountEt = view.findViewById(ResourceUtils.getResId("wy_account_et", "id"));
        pwdEt = view.findViewById(ResourceUtils.getResId("wy_pwd_et", "id"));
        submitBtn = view.findViewById(ResourceUtils.getResId("wy_account_submit_btn", "id"));
        view.findViewById(ResourceUtils.getResId("wy_back_tv", "id")).setOnClickListener(this);
        switchTv.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The bundle keys are looked up as string resources; a missing boolean key gives
            // false, so the screen opens in register mode.
            loginView = arguments.getBoolean(ResourceUtils.getString("wy_key_is_login_view"));
            // A missing account key prefills an empty field.
            accountEt.setText(arguments.getString(ResourceUtils.getString("wy_key_wk_account"), ""));
        }
        showMode();
        return view;
    }

    private void showMode() {
        // One string serves both title and button: log-in mode sets both to wy_login and the
        // switch to wy_to_register, and register mode does the reverse.
        String action = ResourceUtils.getString(loginView ? "wy_login" : "wy_register");
        titleTv.setText(action);
        submitBtn.setText(action);
        switchTv.setText(ResourceUtils.getString(loginView ? "wy_to_register" : "wy_to_login"));
    }

    @Override
    public void onClick(View v) {
        if (v == switchTv) {
            loginView = !loginView;
            showMode();
        } else if (v == submitBtn) {
            // The account is trimmed but the password is sent as typed; !loginView is passed, so
            // register mode sends true.
            presenter.login(getActivity(), accountEt.getText().toString().trim(), pwdEt.getText().toString(), !loginView);
        } else {
            // Any other clicked view, here the back text, closes the screen.
            dismissView();
        }
    }
}
