/*
 * Reports analytics events through FirebaseAnalytics and, during init, starts fetching the
 * messaging token and the analytics app instance id. A double-checked singleton keeps the
 * analytics object and the enabled and sdkAvailable flags. Reports send nothing until init
 * succeeds, because isReady needs the analytics object that only init assigns. The public report
 * methods each build a Bundle with a uid plus event-specific strings and send it under a fixed or
 * configured event name.
 */
package com.lorlenix.sdk.fusion;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

public class FirebaseHelper {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile FirebaseHelper instance;
    /**
     * Assigned only by a successful init. While it is null, isReady stays false and no report
     * touches it.
     */
    private FirebaseAnalytics analytics;
    
    /**
     * Starts true and is cleared by a failed init, which blocks reports until init succeeds again.
     */
    private boolean enabled = true;
    private boolean sdkAvailable = false;
    
    private final String sdkClassName = "com.google.firebase.FirebaseApp";
    
    public FirebaseHelper() {
    }
    
    /**
     * Sends the configured start event with an empty Bundle. It is skipped when not ready or when
     * no start event name is set.
     */
    private void reportStartEvent() {
        if (!isReady()) {
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.firebaseStartEventName)) {
            return;
        }
        Bundle bundle = new Bundle();
        analytics.logEvent(SdkConfig.firebaseStartEventName, bundle);
    }

    /**
     * Called only from init after analytics is assigned, so analytics is non-null here. The id
     * arrives asynchronously, and a failed task is dropped without logging.
     */
    private void fetchAppInstanceId() {
        analytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    LogUtils.debug("firebase app_instance_id:" + task.getResult());
                    // Only a non-empty id is saved, through FusionManager.saveString under
                    // "app_instance_id".
                    if (!TextUtils.isEmpty(task.getResult())) {
                        FusionManager.getInstance().saveString("app_instance_id", task.getResult());
                    }
                }
            }
        });
    }

    public static FirebaseHelper getInstance() {
        if (instance == null) {
            synchronized (FirebaseHelper.class) {
                if (instance == null) {
                    instance = new FirebaseHelper();
                }
            }
        }
        return instance;
    }

    // Events are only sent once the SDK is present, initialized and enabled in the config
    private boolean isReady() {
        return sdkAvailable && analytics != null && enabled && SdkConfig.firebaseEnabled;
    }

    /**
     * Sends the fixed sign_up event, with uid and registerType stored as given, null included.
     */
    public void reportRegister(String registerType, String uid) {
        if (isReady()) {
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putString("registerType", registerType);
            analytics.logEvent("sign_up", bundle);
        }
    }

    /**
     * Needs only the FirebaseApp class and firebaseEnabled; no key is checked. The token fetch,
     * start event and instance-id request then run in that order, and the two fetches complete
     * later through listeners.
     */
    public void init() {
        sdkAvailable = FusionManager2.getInstance().isClassAvailable(sdkClassName);
        if (sdkAvailable && SdkConfig.firebaseEnabled) {
            analytics = FirebaseAnalytics.getInstance(ResourceUtils.getContext());
            enabled = true;
            fetchToken();
            LogUtils.debug("firebase init success");
            reportStartEvent();
            fetchAppInstanceId();
        } else {
            LogUtils.debug("firebase init fail");
            enabled = false;
        }
    }

    public void reportLogin() {
        if (isReady()) {
            Bundle bundle = new Bundle();
            bundle.putString("uid", SdkConfig.userId);
            analytics.logEvent("login", bundle);
        }
    }

    /**
     * The token is only logged and never stored. Any exception thrown while reading the task is
     * caught inside the listener, and an IllegalStateException from requesting the token is caught
     * outside it.
     */
    public void fetchToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try {
                        if (task != null && task.getResult() != null) {
                            if (!task.isSuccessful()) {
                                LogUtils.debug("Fetching FCM registration token failed:" + task.getException());
                                return;
                            }
                            LogUtils.info("firebase token:" + task.getResult());
                        }
                    } catch (Exception e) {
                        LogUtils.debug("firebase message network error:" + e);
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtils.debug("Firebase getFirebaseToken error:" + e);
        }
    }

    /**
     * Skipped when no user event name is configured. Otherwise it sends the current
     * SdkConfig.userId as uid.
     */
    public void reportUserEvent() {
        if (isReady() && !TextUtils.isEmpty(SdkConfig.firebaseUserEventName)) {
            Bundle bundle = new Bundle();
            bundle.putString("uid", SdkConfig.userId);
            analytics.logEvent(SdkConfig.firebaseUserEventName, bundle);
        }
    }

    /**
     * orderId, value and currency are stored as strings next to uid. Nothing is sent unless a
     * purchase event name is configured.
     */
    public void reportPurchase(String orderId, String value, String currency) {
        if (isReady() && !TextUtils.isEmpty(SdkConfig.firebasePurchaseEventName)) {
            Bundle bundle = new Bundle();
            bundle.putString("uid", SdkConfig.userId);
            bundle.putString("orderId", orderId);
            bundle.putString("value", value);
            bundle.putString("currency", currency);
            analytics.logEvent(SdkConfig.firebasePurchaseEventName, bundle);
            LogUtils.debug("firebase report");
        }
    }

    /**
     * Custom events carry only uid and are skipped when eventName is null or empty.
     */
    public void reportCustomEvent(String eventName) {
        if (isReady() && !TextUtils.isEmpty(eventName)) {
            Bundle bundle = new Bundle();
            bundle.putString("uid", SdkConfig.userId);
            analytics.logEvent(eventName, bundle);
            LogUtils.verbose("firebase custom event " + eventName);
        }
    }
}
