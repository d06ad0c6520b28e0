/*
 * Posts the change-password form. The listener gets HttpManager's result: onSuccess with the reply
 * text when its status is ok, and onFail with the message otherwise.
 */
package com.lorlenix.sdk.user.login.wyaccount.changepwd;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

/**
 * Server call of the change-password screen.
 */
public class ChangePwdModel {

    /**
     * Changes the password of the account of the given uid and token.
     */
    public void changePwd(String uid, String token, String oldPwd, String newPwd, CallBackListener<String> listener) {
        HttpManager.getInstance().post("password/change", RequestBuilder.getInstance().buildParams(
                "uid", uid, "token", token, "old_pwd", oldPwd, "new_pwd", newPwd), listener);
    }
}
