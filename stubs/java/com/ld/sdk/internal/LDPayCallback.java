// Stand-in for the Leidian (LD) game SDK: the charge view's answer.
package com.ld.sdk.internal;

public interface LDPayCallback {
    void onSuccess(String orderInfo, String signature);

    void onError(LDException exception);

    void onCancel();
}
