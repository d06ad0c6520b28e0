/*
 * Read-only holder of the logged-in user's id, token, account, password and phone-bound flag. All
 * are strings, so mobile_bind is compared with "1" rather than tested as a boolean.
 */
package com.lorlenix.sdk.net.result.ResultLogin;

/**
 * The user of a login reply. mobile_bind is "1" when a phone is bound.
 */
public class ResultLoginUser {

    private String id;
    private String token;
    private String account;
    private String pwd;
    private String mobile_bind;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getAccount() {
        return account;
    }

    public String getPwd() {
        return pwd;
    }

    public String getMobile_bind() {
        return mobile_bind;
    }
}
