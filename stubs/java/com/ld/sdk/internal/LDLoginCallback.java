// Stand-in for the Leidian (LD) game SDK: the login view's answer, and a later logout.
package com.ld.sdk.internal;

public interface LDLoginCallback {
    void onSuccess(String userId, String token);

    void onError(String message);

    void onLogout();
}
