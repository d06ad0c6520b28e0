/*
 * Activity that runs Google sign-in and hands the account to the SDK's login flow. onCreate checks
 * that the Google sign-in classes exist and reads the "requestCode" extra and the
 * wy_google_client_id resource. It then builds options that request email, id and an ID token for
 * that client id, and launches the sign-in intent behind a loading dialog. onActivityResult turns
 * the returned intent into an account, finishes the activity and passes the id and ID token to
 * FusionManager or FusionManager2. Failures go to the WyMiddle login listener. The static
 * signInOptions set here is reused by signOut.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.ui.dialog.LoadingDialog;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

public class GoogleLoginActivity extends FragmentActivity {


    public static int REQUEST_CODE_GENERIC = 1001;
    /**
     * Compared with loginRequestCode to choose FusionManager over FusionManager2 once sign-in
     * succeeds.
     */
    public static int REQUEST_CODE_WY_LOGIN = 1003;
    public static int REQUEST_CODE_SIGN_IN = 1002;

    public static int REQUEST_CODE_OTHER = 10001;
    /**
     * Filled from the launching intent's "requestCode" extra. The default of 0 matches no constant
     * and so routes the result to FusionManager2.
     */
    public int loginRequestCode = 0;
    public GoogleSignInClient signInClient;
    public String clientId = "";
    private boolean googleAvailable = false;
    private final String optionsClassName = "com.google.android.gms.auth.api.signin.GoogleSignInOptions";
    private final String signInClassName = "com.google.android.gms.auth.api.signin.GoogleSignIn";
    /**
     * This field is static and is set only by startGoogleSignIn. signOut builds its client from
     * whatever the last sign-in in this process left here, or from the default options when no
     * sign-in ran in this process.
     */
    public static GoogleSignInOptions signInOptions;
    /**
     * Replaced on each signOut call with a client built from signInOptions, or from the defaults
     * when signInOptions is null.
     */
    public static GoogleSignInClient signOutClient;

    /**
     * Each failure path tells the login listener and finishes the activity, so the caller is never
     * left waiting on an open screen.
     */
    private void startGoogleSignIn(String clientId) {
        if (!googleAvailable) {
            if (WyMiddle.sLoginCallbackListener != null) {
                WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:There is no google login service!");
            }
            finish();
            return;
        }
        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestId()
                        .requestIdToken(clientId)
                        .build();
        signInClient = GoogleSignIn.getClient(GoogleLoginActivity.this, signInOptions);
        launchSignInIntent();
    }

    private boolean isGoogleLoginAvailable() {
        return FusionManager2.getInstance().isClassAvailable(optionsClassName)
                && FusionManager2.getInstance().isClassAvailable(signInClassName);
    }

    private void showLoading() {
        LoadingDialog.getInstance().show(this);
    }

    private void hideLoading() {
        LoadingDialog.getInstance().dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.warn("google onActivityResult: " + requestCode + " " + resultCode + "  " + data);

        // Any other request code skips account handling and only reaches hideLoading below.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or the user backs out, and that
                // path reports the status to the listener.
                GoogleSignInAccount acct = task.getResult(ApiException.class);
                // Sets result code 2 for the launcher and finishes before starting login. finish
                // only schedules teardown, so the login call below still runs, with a null
                // activity.
                setResult(2);
                finish();
                if (loginRequestCode == REQUEST_CODE_WY_LOGIN)
                    FusionManager.getInstance().login(null, "google", clientId, acct.getId(), acct.getIdToken());
                else
                    FusionManager2.getInstance().login(null, "google", clientId, acct.getId(), acct.getIdToken());
            } catch (ApiException e) {
                LogUtils.warn("google signInResult:failed code=" + e.getStatusCode());
                if (WyMiddle.sLoginCallbackListener != null) {
                    WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:" + e);
                }
                finish();
            }
        }
        // Runs for every request code so the dialog shown in launchSignInIntent is always
        // dismissed, on both success and failure.
        hideLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getResId("wy_activity_login", "layout"));
        googleAvailable = isGoogleLoginAvailable();
        if (!googleAvailable) {
            if (WyMiddle.sLoginCallbackListener != null) {
                WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",msg:There is no google login service!");
            }
            finish();
            return;
        }
        if (getIntent() != null)
            loginRequestCode = getIntent().getIntExtra("requestCode", 0);
        clientId = ResourceUtils.getString(ResourceUtils.getResId("wy_google_client_id", "string"));
        // "0" counts as unset, the same as an empty id, and ends the activity with a failure
        // callback.
        if (TextUtils.isEmpty(clientId) || clientId.equals("0")) {
            if (WyMiddle.sLoginCallbackListener != null) {
                WyMiddle.sLoginCallbackListener.onFail(ResourceUtils.getString(ResourceUtils.getResId("wy_login_fail", "string")) + ",googleClientID is null");
            }
            finish();
            return;
        }
        startGoogleSignIn(clientId);
    }


    public void launchSignInIntent() {
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
        // The dialog is shown after the sign-in intent starts and is dismissed in
        // onActivityResult.
        showLoading();
    }

    public static void signOut(Activity activity) {
        signOutClient = GoogleSignIn.getClient(activity,
                signInOptions != null ? signInOptions : GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The completion listener does nothing, so callers get no signal of whether sign-out
        // succeeded.
        signOutClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }
}
