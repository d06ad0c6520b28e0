/*
 * Sends a phone login through HttpManager with the parameters RequestBuilder builds; the reply
 * goes to the given observer.
 */
package com.lorlenix.sdk.user.login.phone;

import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

import io.reactivex.Observer;
import okhttp3.ResponseBody;

/**
 * Logs in with a phone and the code sent to it.
 */
public class PhoneLoginModel {

    public void login(String phone, String code, Observer<ResponseBody> observer) {
        // "phone" is both the login type inside the parameters and the kind passed to
        // HttpManager.login.
        HttpManager.getInstance().login(RequestBuilder.getInstance().buildLoginParams("", "", "",
                "phone", phone, code, "", "", "", null), "phone", observer);
    }
}
