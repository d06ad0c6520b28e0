// Stand-in part of the Facebook SDK (facebook-common): a dialog opens its screen for a result,
// and the result that comes back through the CallbackManager ends it: RESULT_OK is success (an
// "error" extra makes it an error), anything else is a cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class DialogScreen<RESULT> {
    public static final String SCREEN = "com.facebook.FacebookActivity";

    protected abstract RESULT result(Intent data);

    public void register(CallbackManager callbackManager, final FacebookCallback<RESULT> callback, int requestCode) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(result(data));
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
