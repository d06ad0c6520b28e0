package com.lorlenix.sdk.user.login.phone.bind;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

/**
 * Server calls of the bind-phone screen.
 */
public class BindPhoneModel {

    public BindPhoneModel() {
    }

    /**
     * Asks the server to send a verification code to the phone.
     */
    public void sendCode(String phone, CallBackListener<String> listener) {
        HttpManager.getInstance().post("sms/code", RequestBuilder.getInstance().buildParams("phone", phone), listener);
    }

    /**
     * Binds the phone to the account of the given uid and token.
     */
    public void bindPhone(String uid, String token, String phone, String code, CallBackListener<String> listener) {
        HttpManager.getInstance().post("bind/phone", RequestBuilder.getInstance().buildParams(
                "uid", uid, "token", token, "phone", phone, "code", code), listener);
    }
}
