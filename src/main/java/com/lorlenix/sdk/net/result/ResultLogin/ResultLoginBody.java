/*
 * Read-only holder of the login reply. getUser and getActions return the stored objects
 * themselves, not copies, and each is null when it was never set.
 */
package com.lorlenix.sdk.net.result.ResultLogin;

import java.util.List;

/**
 * The login reply: status ("ok" on success), errmsg, the user and the actions the account still
 * owes. Parsed by Gson, so the field names are the JSON keys.
 */
public class ResultLoginBody {

    private String status;
    private String errmsg;
    private ResultLoginUser user;
    private List<ResulLoginActions> actions;

    public String getStatus() {
        return status;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public ResultLoginUser getUser() {
        return user;
    }

    public List<ResulLoginActions> getActions() {
        return actions;
    }
}
