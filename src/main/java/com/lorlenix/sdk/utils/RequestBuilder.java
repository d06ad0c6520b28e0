/*
 * Turns the SDK's session state in SdkConfig into request form params. buildParams always writes
 * five common params first, then the caller's key/value pairs, so a pair whose key matches a
 * common param replaces it. buildLoginParams builds on buildParams and then may replace uid. Every
 * value is null-mapped to "" so the map never holds null. ResourceUtils.init must have run first,
 * because package_name is read from its context.
 */
package com.lorlenix.sdk.utils;

import android.text.TextUtils;

import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.net.req.ReqLogin.Oauth.ReqLoginOauthUserExtend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the form params of the SDK server's requests: the common params of the app and the
 * session, then the request's own.
 */
public class RequestBuilder {

    /**
     * Lazily made under the class lock by getInstance; it holds no state of its own, so every
     * caller shares one instance.
     */
    private static RequestBuilder instance;

    public static synchronized RequestBuilder getInstance() {
        if (instance == null) {
            instance = new RequestBuilder();
        }
        return instance;
    }

    /**
     * Common params (app_id, package_name, uid, token, language) followed by the given key/value
     * pairs, which override a common param of the same key.
     */
    public Map<String, String> buildParams(String... keyValues) {
        // LinkedHashMap keeps insertion order, so the common params always come first when the map
        // is iterated into a request body.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_id", valueOf(SdkConfig.appId));
        params.put("package_name", ResourceUtils.getContext().getPackageName());
        params.put("uid", valueOf(SdkConfig.uid));
        params.put("token", valueOf(SdkConfig.token));
        params.put("language", valueOf(SdkConfig.language));
        // The i + 1 bound skips an unpaired trailing key: ("a", "1", "b") gives a=1 only, and an
        // empty array adds nothing.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // A key given twice keeps its later value, and a null value becomes "".
            params.put(keyValues[i], valueOf(keyValues[i + 1]));
        }
        return params;
    }

    /**
     * The login params; an empty uid stands for the session's uid. The extend holds nothing to
     * send.
     */
    public Map<String, String> buildLoginParams(String uid, String account, String pwd, String loginType,
                                                String phone, String code, String channel, String oauthId,
                                                String oauthToken, ReqLoginOauthUserExtend extend) {
        Map<String, String> params = buildParams(
                "account", account,
                "pwd", pwd,
                "login_type", loginType,
                "phone", phone,
                "code", code,
                "channel", channel,
                "oauth_id", oauthId,
                "oauth_token", oauthToken);
        // Done after buildParams so that a non-empty uid replaces the session uid written there; a
        // null or "" uid leaves SdkConfig.uid in place.
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        return params;
    }

    /**
     * Maps null to "" so every param is sent with some value.
     */
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
