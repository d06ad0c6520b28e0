// Stand-in for the Facebook SDK's AccessToken (facebook-core): the signed-in user's token, set by
// the login stand-in when its screen returns that user.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;
    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Here this only sets the field, unlike the SDK, which also caches the token and notifies its
     * trackers.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
