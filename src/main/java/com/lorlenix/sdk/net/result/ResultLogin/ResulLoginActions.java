/*
 * Read-only holder of one post-login action; both values are strings, so force is tested by
 * comparing with "1".
 */
package com.lorlenix.sdk.net.result.ResultLogin;

/**
 * A follow-up the account owes after login: type "mobile", "real_name" or "subscribe"; force "1"
 * when it cannot be skipped.
 */
public class ResulLoginActions {

    private String type;
    private String force;

    public String getType() {
        return type;
    }

    public String getForce() {
        return force;
    }
}
