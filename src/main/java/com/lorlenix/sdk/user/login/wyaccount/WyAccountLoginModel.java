/*
 * Sends the register or login request through HttpManager.login and passes the raw reply to the
 * caller's observer.
 */
package com.lorlenix.sdk.user.login.wyaccount;

import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

import io.reactivex.Observer;
import okhttp3.ResponseBody;

/**
 * Account register and login requests. loginType is "register" for a new account and the
 * account login type for an existing one.
 */
public class WyAccountLoginModel {

    public void login(String account, String pwd, String loginType, Observer<ResponseBody> observer) {
        // Only account, password and loginType are filled; loginType is also passed to
        // HttpManager.login on its own.
        HttpManager.getInstance().login(RequestBuilder.getInstance().buildLoginParams("", account, pwd,
                loginType, "", "", "", "", "", null), loginType, observer);
    }
}
