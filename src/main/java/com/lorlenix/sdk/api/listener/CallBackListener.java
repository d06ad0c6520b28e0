/*
 * T is the success payload, such as a raw JSON String or a WyUserInfo.
 */
package com.lorlenix.sdk.api.listener;

/**
 * The SDK's result callback: one of the two methods is called once per request.
 */
public interface CallBackListener<T> {

    void onSuccess(T t);

    void onFail(String msg);
}
