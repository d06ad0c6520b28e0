// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth): the sign-in screen's
// intent, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    /** Class name of the sign-in screen's intent. */
    private static final String SIGN_IN_SCREEN = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent().setClassName(context.getPackageName(), SIGN_IN_SCREEN)
                .putExtra("server_client_id", options == null ? null : options.getServerClientId());
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedOut();
        return Task.forResult(null);
    }
}
