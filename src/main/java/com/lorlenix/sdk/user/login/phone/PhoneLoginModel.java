package com.lorlenix.sdk.user.login.phone;

import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;

import io.reactivex.Observer;
import okhttp3.ResponseBody;

/**
 * Asks the server to send a code to a phone, and logs in with the phone and that code.
 */
public class PhoneLoginModel {

    public void requestCode(String phone, CallBackListener<String> listener) {
        HttpManager.getInstance().post("sms/code", RequestBuilder.getInstance().buildParams("phone", phone), listener);
    }

    public void login(String phone, String code, Observer<ResponseBody> observer) {
        HttpManager.getInstance().login(RequestBuilder.getInstance().buildLoginParams("", "", "",
                "phone", phone, code, "", "", "", null), "phone", observer);
    }
}
