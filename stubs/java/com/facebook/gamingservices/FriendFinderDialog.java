// Stand-in for the Facebook SDK's FriendFinderDialog (facebook-gamingservices). show() needs a
// signed-in Facebook user and throws without one; otherwise it opens the friend-finder screen for
// a result that comes back through the CallbackManager.
package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.DialogScreen;

public final class FriendFinderDialog {
    public static final class Result {
    }

    private final Activity activity;
    private int requestCode;
    private final DialogScreen<Result> screen = new DialogScreen<Result>() {
        @Override
        protected Result result(Intent data) {
            return new Result();
        }
    };

    public FriendFinderDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback, int requestCode) {
        this.requestCode = requestCode;
        screen.register(callbackManager, callback, requestCode);
    }

    public void show() {
        if (AccessToken.getCurrentAccessToken() == null) {
            throw new FacebookException("the friend finder needs a signed-in Facebook user");
        }
        DialogScreen.open(activity, "friend_finder", requestCode, null);
    }
}
