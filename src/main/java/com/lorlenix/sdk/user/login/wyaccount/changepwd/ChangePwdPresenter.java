/*
 * Checks the change-password input, then sends it through ChangePwdModel with the session's uid
 * and token from SdkConfig. It routes the outcome back to ChangePwdFragment. The constructor
 * registers itself with the view, so building the presenter is what wires the screen.
 */
package com.lorlenix.sdk.user.login.wyaccount.changepwd;

import android.text.TextUtils;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.BasePresenter;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * 修改密码的中间逻辑层. Works on the logged-in account (SdkConfig).
 */
public class ChangePwdPresenter implements BasePresenter {
    private ChangePwdFragment view;
    private ChangePwdModel model;

    public ChangePwdPresenter(ChangePwdFragment view, ChangePwdModel model) {
        this.view = view;
        this.model = model;
        view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    /**
     * On success the saved account gets the new password, so a later relogin uses it.
     */
    public void changePwd(String oldPwd, final String newPwd) {
        // If either password is empty, wy_change_pwd_empty is shown and nothing is sent.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            view.showMsg(ResourceUtils.getString("wy_change_pwd_empty"));
            return;
        }
        // The account is copied before the request, so the pair is saved under the account that
        // was logged in when the change was sent.
        final String account = SdkConfig.account;
        model.changePwd(SdkConfig.uid, SdkConfig.token, oldPwd, newPwd, new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                AccountDao.saveAccountPair(account, newPwd);
                view.onChangeSuccess();
            }

            @Override
            public void onFail(String msg) {
                view.showMsg(msg);
            }
        });
    }
}
