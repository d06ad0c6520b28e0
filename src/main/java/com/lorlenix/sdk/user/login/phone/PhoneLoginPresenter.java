package com.lorlenix.sdk.user.login.phone;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginPresenter;
import com.lorlenix.sdk.utils.ResourceUtils2;
import com.lorlenix.sdk.utils.ToastUtils;

/**
 * Phone login: a code is sent to the number, then number and code log in. The reply is handled
 * like an account login (WyAccountLoginPresenter.loginObserver).
 */
public class PhoneLoginPresenter implements BasePresenter {

    private PhoneLoginFragment view;
    private PhoneLoginModel model;

    public PhoneLoginPresenter(PhoneLoginFragment view, PhoneLoginModel model) {
        this.view = view;
        this.model = model;
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    public void sendCode(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(ResourceUtils2.getString("wy_phone_empty"));
            return;
        }
        model.requestCode(phone, new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                ToastUtils.show(ResourceUtils2.getString("wy_code_sent"));
            }

            @Override
            public void onFail(String msg) {
                ToastUtils.show(msg);
            }
        });
    }

    public void login(Activity activity, String phone, String code) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastUtils.show(ResourceUtils2.getString("wy_phone_empty"));
            return;
        }
        LoadingDialog.getInstance().show(activity);
        model.login(phone, code, WyAccountLoginPresenter.loginObserver(activity, view, "phone", "", phone));
    }
}
