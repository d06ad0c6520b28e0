// Stand-in for the Leidian (LD) game SDK's LDSdkManager. init answers at once; the login view
// signs in the user it names (setScreenUser, set by a test) or is closed with an error when none
// is named. The charge view needs a signed-in user (else LDNotLoginException) and stays open
// until a test's own call pays it (completeCharge()); nothing is ever paid otherwise. Answers
// come on the main thread; no LD server is asked.
package com.ld.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ld.sdk.core.bean.GameRoleInfo;
import com.ld.sdk.core.bean.LdGamePayInfo;
import com.ld.sdk.internal.LDCallback;
import com.ld.sdk.internal.LDLoginCallback;
import com.ld.sdk.internal.LDNotLoginException;
import com.ld.sdk.internal.LDPayCallback;

public final class LDSdkManager {
    private static final LDSdkManager INSTANCE = new LDSdkManager();
    private static volatile String screenUserId;
    private static volatile String screenUserToken;
    private boolean initialized;
    private String userId;
    private LDLoginCallback loginCallback;
    private LdGamePayInfo openCharge;
    private LDPayCallback openChargeCallback;

    private LDSdkManager() {
    }

    public static LDSdkManager getInstance() {
        return INSTANCE;
    }

    /** The user who signs in on the login view; null means the user closes it. */
    public static void setScreenUser(String userId, String token) {
        screenUserId = userId;
        screenUserToken = token;
    }

    public void init(Activity activity, final LDCallback<Boolean> callback) {
        initialized = true;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(true, null);
            }
        });
    }

    public void unInit(Activity activity) {
        initialized = false;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void showLoginView(Activity activity, final LDLoginCallback callback) {
        final String id = screenUserId;
        final String token = screenUserToken;
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    callback.onError("sdk not initialized");
                } else if (id == null) {
                    callback.onError("login view closed");
                } else {
                    userId = id;
                    loginCallback = callback;
                    callback.onSuccess(id, token);
                }
            }
        });
    }

    /** Called by LDUser.logout. */
    public void signOut() {
        final LDLoginCallback callback = loginCallback;
        userId = null;
        loginCallback = null;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onLogout();
                }
            });
        }
    }

    public void showChargeView(Activity activity, LdGamePayInfo payInfo, final LDPayCallback callback) {
        if (userId == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new LDNotLoginException());
                }
            });
            return;
        }
        openCharge = payInfo;
        openChargeCallback = callback;
    }

    /** Test hook: the signed-in LD user, or null. */
    public static String signedInUser() {
        return INSTANCE.userId;
    }

    /** Test hook: the user pays the open charge view. False when none is open. */
    public static boolean completeCharge() {
        final LdGamePayInfo charge = INSTANCE.openCharge;
        final LDPayCallback callback = INSTANCE.openChargeCallback;
        if (callback == null) {
            return false;
        }
        INSTANCE.openCharge = null;
        INSTANCE.openChargeCallback = null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess("{\"cpOrderId\":\"" + charge.cpOrderId + "\",\"amount\":" + charge.commodityPrice + "}", "local");
            }
        });
        return true;
    }

    /** Reports the role; it needs a signed-in user. */
    public void enterGame(Context context, GameRoleInfo role, final LDCallback<Boolean> callback) {
        final boolean signedIn = userId != null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(signedIn, signedIn ? null : new LDNotLoginException());
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
