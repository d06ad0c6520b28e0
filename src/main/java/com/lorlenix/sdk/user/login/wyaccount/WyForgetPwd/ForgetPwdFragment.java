/*
 * Resets a forgotten password in two steps. The send-code button passes the typed phone to
 * PhoneLoginPresenter.sendCode, and the confirm button posts phone, code and new password to
 * password/reset. On success the account named in the reply is stored with the new password
 * through AccountDao, and the fragment pops itself off the back stack. A failure only shows the
 * server's message; the three fields are bound in onCreateView and read on every click.
 */
package com.lorlenix.sdk.user.login.wyaccount.WyForgetPwd;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BaseFragment;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.user.login.phone.PhoneLoginPresenter;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码界面. Resets a password with a code sent to the bound phone, then returns to the screen
 * that opened it (its target fragment).
 */
public class ForgetPwdFragment extends BaseFragment implements View.OnClickListener {

    private EditText phoneEt;
    private EditText codeEt;
    private EditText newPwdEt;

    public static ForgetPwdFragment newInstance() {
        return new ForgetPwdFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResId("wy_fragment_forget_pwd", "layout"), container, false);
        view.setOnTouchListener(this);
        phoneEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_forget_pwd_phone_et", "id"));
        codeEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_forget_pwd_code_et", "id"));
        newPwdEt = (EditText) view.findViewById(ResourceUtils.getResId("wy_forget_pwd_new_et", "id"));
        view.findViewById(ResourceUtils.getResId("wy_forget_pwd_send_code_btn", "id")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_forget_pwd_confirm_btn", "id")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResId("wy_forget_pwd_back_tv", "id")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // This is read before branching because both the send-code and the confirm paths use the
        // phone; the back path ignores it.
        String phone = phoneEt.getText().toString().trim();
        if (v.getId() == ResourceUtils.getResId("wy_forget_pwd_send_code_btn", "id")) {
            PhoneLoginPresenter.sendCode(phone);
        } else if (v.getId() == ResourceUtils.getResId("wy_forget_pwd_confirm_btn", "id")) {
            String code = codeEt.getText().toString().trim();
            // It is final so the success callback can save it. It is trimmed, so leading and
            // trailing spaces never become part of the new password.
            final String newPwd = newPwdEt.getText().toString().trim();
            // All three fields must be non-empty; otherwise a toast is shown and no request is
            // made.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(newPwd)) {
                ToastUtils.show(ResourceUtils.getString("wy_change_pwd_empty"));
                return;
            }
            HttpManager.getInstance().post("password/reset", RequestBuilder.getInstance().buildParams(
                    "phone", phone, "code", code, "new_pwd", newPwd), new CallBackListener<String>() {
                @Override
                public void onSuccess(String s) {
                    // The reply names the account; it is saved with the new password.
                    String account = "";
                    // An unparsable reply is only logged and account stays empty, so nothing is
                    // saved, but the success toast and the pop still happen.
                    try {
                        account = new JSONObject(s).optString("account");
                    } catch (JSONException e) {
                        LogUtils.warn("password/reset: " + e);
                    }
                    // A reply without an account field gives an empty string from optString, which
                    // skips the save.
                    if (!TextUtils.isEmpty(account)) {
                        AccountDao.saveAccountPair(account, newPwd);
                    }
                    ToastUtils.show(ResourceUtils.getString("wy_change_pwd_success"));
                    // isAdded guards the pop because the reply may arrive after the fragment has
                    // left its activity.
                    if (isAdded()) {
                        getFragmentManager().popBackStack();
                    }
                }

                @Override
                public void onFail(String msg) {
                    ToastUtils.show(msg);
                }
            });
        } else if (v.getId() == ResourceUtils.getResId("wy_forget_pwd_back_tv", "id")) {
            // Back pops the back stack without any request.
            getFragmentManager().popBackStack();
        }
    }
}
