// Stand-in for the Facebook SDK's screen plumbing (facebook-common), shared by the stand-in's login
// and dialogs: a screen opened for a result, and that result coming back through the
// CallbackManager. RESULT_OK is success (an "error" extra makes it an error), anything else or a
// success without a result is a cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class DialogScreen<RESULT> {
    /** Class name of the screens' intents. */
    public static final String SCREEN = "com.facebook.FacebookActivity";

    /** The result of a screen that answered RESULT_OK; null when it has none (a cancel). */
    protected abstract RESULT result(Intent data);

    public void register(CallbackManager callbackManager, final FacebookCallback<RESULT> callback, int requestCode) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                    return true;
                }
                RESULT result = resultCode == Activity.RESULT_OK ? result(data) : null;
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public static void open(Activity activity, String action, int requestCode, Intent extras) {
        Intent intent = new Intent(action).setClassName(activity.getPackageName(), SCREEN);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
