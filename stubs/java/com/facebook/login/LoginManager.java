// Stand-in for the Facebook SDK's LoginManager (facebook-login). logIn opens the login screen for
// a result; when that result comes back through the CallbackManager, the login succeeds for the
// user the screen names (setScreenUser, set by a test) and is cancelled otherwise. No Facebook
// server is asked.
package com.facebook.login;

import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.DialogScreen;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Class name of the login screen's intent. */
    public static final String LOGIN_SCREEN = DialogScreen.SCREEN;
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile String screenUserId;
    private static volatile String screenUserToken;

    private final DialogScreen<LoginResult> screen = new DialogScreen<LoginResult>() {
        @Override
        protected LoginResult result(Intent data) {
            if (screenUserId == null) {
                return null;
            }
            AccessToken token = new AccessToken(screenUserToken, FacebookSdk.getApplicationId(), screenUserId);
            AccessToken.setCurrentAccessToken(token);
            // The result carries only the token here, unlike the SDK's LoginResult, which also
            // lists granted and denied permissions.
            return new LoginResult(token);
        }
    };

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The user who signs in on the login screen; null means the user leaves it. */
    public static void setScreenUser(String userId, String token) {
        screenUserId = userId;
        screenUserToken = token;
    }

    /**
     * Only the token is cleared here, unlike the SDK's logOut, which also clears the current
     * Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        screen.register(callbackManager, callback, LOGIN_REQUEST_CODE);
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent().setClassName(fragment.getActivity().getPackageName(), LOGIN_SCREEN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
