// Stand-in for the Facebook SDK's ShareDialog (facebook-share). show() checks the content (a bad
// one ends in onError) and opens the share screen for a result on the main thread; the result
// that comes back through the CallbackManager is success, cancel or error.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.DialogScreen;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    /**
     * Only AUTOMATIC exists here, and show ignores the mode, unlike the SDK, which also has
     * NATIVE, WEB and FEED and picks the dialog by them.
     */
    public enum Mode { AUTOMATIC }

    private final Activity activity;
    private int requestCode;
    private FacebookCallback<Sharer.Result> callback;
    private final DialogScreen<Sharer.Result> screen = new DialogScreen<Sharer.Result>() {
        @Override
        protected Sharer.Result result(Intent data) {
            return new Sharer.Result();
        }
    };

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
        screen.register(callbackManager, callback, requestCode);
    }

    public void show(final ShareContent content, Mode mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String problem = content.validate();
                if (problem != null) {
                    if (callback != null) {
                        callback.onError(new FacebookException(problem));
                    }
                    return;
                }
                Intent extras = new Intent();
                if (content instanceof ShareLinkContent) {
                    extras.putExtra("link", String.valueOf(((ShareLinkContent) content).getContentUrl()));
                    extras.putExtra("quote", ((ShareLinkContent) content).getQuote());
                }
                DialogScreen.open(activity, "share", requestCode, extras);
            }
        });
    }
}
