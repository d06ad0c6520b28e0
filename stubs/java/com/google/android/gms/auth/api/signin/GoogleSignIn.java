// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth). The sign-in screen returns the
// user it names (setScreenUser, set by a test); with no user named, or no result, the sign-in is
// cancelled (status 12501). No Google server is asked.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount screenUser;
    private static volatile GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** The user who signs in on the sign-in screen; null means the user leaves it. */
    public static void setScreenUser(String id, String idToken) {
        screenUser = id == null ? null : new GoogleSignInAccount(id, idToken);
    }

    /** The account of the last sign-in, null after signOut. */
    public static GoogleSignInAccount getLastSignedInAccount() {
        return lastSignedIn;
    }

    static void signedOut() {
        lastSignedIn = null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = screenUser;
        if (data == null || account == null) {
            return Task.forException(new ApiException(12501, "sign-in cancelled"));
        }
        lastSignedIn = account;
        return Task.forResult(account);
    }
}
