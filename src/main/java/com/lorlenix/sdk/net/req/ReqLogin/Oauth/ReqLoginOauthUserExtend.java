package com.lorlenix.sdk.net.req.ReqLogin.Oauth;

/**
 * Extra profile of a channel (oauth) user sent with the fusion login. Channels that have none send
 * it empty.
 */
public class ReqLoginOauthUserExtend {

    private String nickname = "";
    private String avatar = "";
    private String email = "";

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }
}
