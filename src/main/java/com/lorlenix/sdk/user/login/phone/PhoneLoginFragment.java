/*
 * Wires the phone login layout, found by name through ResourceUtils, and routes every click
 * through one onClick. The code button sends a code through a static call, the login button goes
 * to the presenter with the trimmed number and code, and the back view closes the screen. A
 * presenter must be set, as PhoneLoginPresenter's constructor does, before login is pressed.
 */
package com.lorlenix.sdk.user.login.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.base.BaseView;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * Phone number and code fields, a button asking for the code and a login button. The argument
 * wy_key_phone_num fills the number.
 */
public class PhoneLoginFragment extends BaseFragment implements BaseView<PhoneLoginPresenter>, View.OnClickListener {

    private PhoneLoginPresenter presenter;
    private EditText phoneEt;
    private EditText codeEt;
    private View codeBtn;
    private View loginBtn;

    public static PhoneLoginFragment newInstance() {
        return new PhoneLoginFragment();
    }

    @Override
    public void setPresenter(PhoneLoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_phone_login", "layout"), container, false);
        view.setOnTouchListener(this);
        phoneEt = view.findViewById(ResourceUtils.getResId("wy_phone_et", "id"));
        codeEt = view.findViewById(ResourceUtils.getResId("wy_code_et", "id"));
        codeBtn = view.findViewById(ResourceUtils.getResId("wy_get_code_btn", "id"));
        loginBtn = view.findViewById(ResourceUtils.getResId("wy_phone_login_btn", "id"));
        codeBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_back_tv", "id")).setOnClickListener(this);
        if (getArguments() != null) {
            // The key's name itself comes from a string resource; a missing key leaves the field
            // empty.
            phoneEt.setText(getArguments().getString(ResourceUtils.getString("wy_key_phone_num"), ""));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        String phone = phoneEt.getText().toString().trim();
        if (v == codeBtn) {
            // Static, so asking for a code does not need the presenter.
            PhoneLoginPresenter.sendCode(phone);
        } else if (v == loginBtn) {
            presenter.login(getActivity(), phone, codeEt.getText().toString().trim());
        } else {
            // Only the back view is left to reach here, so it closes the screen.
            dismissView();
        }
    }
}
