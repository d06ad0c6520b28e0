/*
 * Sends the bind-phone request to the server and passes the reply straight to the caller's
 * listener.
 */
package com.lorlenix.sdk.user.login.phone.bind;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

/**
 * Server call of the bind-phone screen.
 */
public class BindPhoneModel {

    /**
     * Binds the phone to the account of the given uid and token.
     */
    public void bindPhone(String uid, String token, String phone, String code, CallBackListener<String> listener) {
        // Posts four fields to "bind/phone"; the presenter supplies uid and token from SdkConfig,
        // not from the screen's UserInfo.
        HttpManager.getInstance().post("bind/phone", RequestBuilder.getInstance().buildParams(
                "uid", uid, "token", token, "phone", phone, "code", code), listener);
    }
}
