package com.lorlenix.sdk.net.req.ReqLogin.Oauth;

/**
 * Extra profile of a channel (oauth) user for the fusion login. The channels here have none to
 * send, so it holds nothing.
 */
public class ReqLoginOauthUserExtend {
}
