// Stand-in for the Facebook SDK's LoginManager (facebook-login). logIn opens the login screen for
// a result; when that result comes back through the CallbackManager, the login succeeds for the
// user the screen names (setScreenUser, set by a test) and is cancelled otherwise. No Facebook
// server is asked.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** Class name of the login screen's intent. */
    public static final String LOGIN_SCREEN = "com.facebook.FacebookActivity";
    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile String screenUserId;
    private static volatile String screenUserToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The user who signs in on the login screen; null means the user leaves it. */
    public static void setScreenUser(String userId, String token) {
        screenUserId = userId;
        screenUserToken = token;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
                            callback.onError(new FacebookException(data.getStringExtra("error")));
                        } else if (resultCode == Activity.RESULT_OK && screenUserId != null) {
                            AccessToken token = new AccessToken(screenUserToken, FacebookSdk.getApplicationId(), screenUserId);
                            AccessToken.setCurrentAccessToken(token);
                            callback.onSuccess(new LoginResult(token));
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity, permissions), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private static Intent loginIntent(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent().setClassName(activity.getPackageName(), LOGIN_SCREEN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        return intent;
    }
}
