/*
 * Checks the phone screen's input before any network call and shows the shared loading spinner
 * while a login runs. sendCode is static and keeps no state, while login needs the model and view
 * given to the constructor.
 */
package com.lorlenix.sdk.user.login.phone;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountLoginPresenter;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;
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
        // Registers itself on the fragment, so the fragment's login button can reach it.
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * Asks the server to send a code to the phone. The bind-phone and reset-password screens use
     * it too.
     */
    public static void sendCode(String phone) {
        // An empty number stops here with a toast and sends no request.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(ResourceUtils.getString("wy_bind_phone_empty"));
            return;
        }
        HttpManager.getInstance().post("sms/code", RequestBuilder.getInstance().buildParams("phone", phone), new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                ToastUtils.show(ResourceUtils.getString("wy_bind_phone_code_sent"));
            }

            @Override
            public void onFail(String msg) {
                // The failure text is shown as it arrives.
                ToastUtils.show(msg);
            }
        });
    }

    public void login(Activity activity, String phone, String code) {
        // Both fields must be filled; either one empty gives the same toast as a missing number.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastUtils.show(ResourceUtils.getString("wy_bind_phone_empty"));
            return;
        }
        LoadingDialog.getInstance().show(activity);
        // The spinner shown above is left for the shared observer to dismiss; nothing here
        // dismisses it.
        model.login(phone, code, WyAccountLoginPresenter.loginObserver(activity, view, "phone", "", phone));
    }
}
