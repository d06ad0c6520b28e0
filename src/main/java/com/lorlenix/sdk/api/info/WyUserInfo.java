/*
 * FusionManager.recordLogin builds a fresh one for each login from the server's user object and
 * the caller's action flow, then hands it to the game's login listener. It is a plain mutable
 * holder, not Parcelable.
 */
package com.lorlenix.sdk.api.info;

/**
 * What the game gets after a login: uid, token, mobile_bind ("1" when a phone is bound) and the
 * follow-up action flow ("" when none).
 */
public class WyUserInfo {

    private String uid;
    private String token;
    private String mobile_bind;
    private String action;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobile_bind() {
        return mobile_bind;
    }

    public void setMobile_bind(String mobile_bind) {
        this.mobile_bind = mobile_bind;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
