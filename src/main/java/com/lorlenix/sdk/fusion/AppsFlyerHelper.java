/*
 * Sends attribution events through AppsFlyerLib for registration, login, purchase, a configurable
 * user event and custom events. One shared instance holds the enabled and sdkAvailable flags.
 * sdkAvailable starts false and is set only by init, setOaid or getAppsFlyerUid, so init has to
 * run before reports are sent, because every report method checks isReady. init initializes the
 * library with the dev key, starts it against an activity or the application context, then sends
 * the configured start event. Each report builds its parameter map and passes it to logEvent,
 * whose listener only logs the outcome.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.ui.ActivityTracker;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps AppsFlyer event reporting. Every entry point that touches AppsFlyerLib first refreshes
 * sdkAvailable from FusionManager2.isClassAvailable or goes through isReady, so the host app also runs
 * when the library is not packaged.
 */
public class AppsFlyerHelper {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppsFlyerHelper instance;
    
    /**
     * Starts true, is set true by a successful init and is cleared by a failed one, which blocks
     * reports until init succeeds again even if the config later changes.
     */
    private boolean enabled = true;
    /**
     * Result of the last class-presence check. It stays false until init, setOaid or
     * getAppsFlyerUid runs the check, so reports made earlier send nothing.
     */
    private boolean sdkAvailable = false;
    
    /**
     * Class name given to FusionManager2.isClassAvailable before AppsFlyerLib is touched.
     */
    private final String sdkClassName = "com.appsflyer.AppsFlyerLib";
    
    public AppsFlyerHelper() {
    }

    /**
     * Runs at the end of init and sends the configured start event with no parameters. It is
     * skipped when the name is null or empty.
     */
    private void reportStartEvent() {
        if (isReady() && !TextUtils.isEmpty(SdkConfig.appsFlyerStartEventName)) {
            logEvent(SdkConfig.appsFlyerStartEventName, null);
        }
    }

    public static AppsFlyerHelper getInstance() {
        if (instance == null) {
            instance = new AppsFlyerHelper();
        }
        return instance;
    }

    // Events are only sent once the SDK is present, initialized and enabled in the config
    private boolean isReady() {
        return sdkAvailable && enabled && SdkConfig.appsFlyerEnabled;
    }

    /**
     * Checks class presence itself instead of calling isReady, so the OAID is forwarded even
     * before init or when AppsFlyer is disabled in the config.
     */
    public void setOaid(String oaid) {
        sdkAvailable = FusionManager2.getInstance().isClassAvailable(sdkClassName);
        if (sdkAvailable) {
            AppsFlyerLib.getInstance().setOaidData(oaid);
        }
    }

    /**
     * Sends af_complete_registration with the caller's register type and user id, both stored as
     * given, null included.
     */
    public void reportRegister(String registerType, String uid) {
        if (isReady()) {
            Map<String, Object> map = new HashMap<>();
            map.put("af_content_type", registerType);
            map.put("af_customer_user_id", uid);
            logEvent("af_complete_registration", map);
        }
    }

    /**
     * Returns an empty string when the library class is absent. The UID lookup uses the
     * ResourceUtils context rather than an activity.
     */
    public String getAppsFlyerUid() {
        sdkAvailable = FusionManager2.getInstance().isClassAvailable(sdkClassName);
        if (sdkAvailable) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(ResourceUtils.getContext());
        }
        return "";
    }

    /**
     * Needs the class present, a non-empty dev key and appsFlyerEnabled. If any of these fails,
     * enabled is cleared.
     */
    public void init() {
        sdkAvailable = FusionManager2.getInstance().isClassAvailable(sdkClassName);
        if (sdkAvailable && !TextUtils.isEmpty(SdkConfig.appsFlyerDevKey) && SdkConfig.appsFlyerEnabled) {
            AppsFlyerLib.getInstance().init(SdkConfig.appsFlyerDevKey, null, ResourceUtils.getContext());
            enabled = true;
            // Prefers WyMiddle.mainActivity, then the tracker's current activity, and falls back
            // to the application context when both are null.
            Activity activity = null;
            Activity mainActivity = WyMiddle.mainActivity;
            if (mainActivity != null) {
                activity = mainActivity;
            } else if (ActivityTracker.getInstance().getCurrentActivity() != null) {
                activity = ActivityTracker.getInstance().getCurrentActivity();
            }
            if (activity != null) {
                start(activity);
                LogUtils.debug("appsflyer start for activity:" + activity.toString());
            } else {
                start(ResourceUtils.getContext());
                LogUtils.debug("appsflyer start for context");
            }
            // isReady is true at this point, because sdkAvailable, enabled and appsFlyerEnabled
            // were all just confirmed, so only the event name decides whether the start event is
            // sent.
            reportStartEvent();
        } else {
            LogUtils.debug("AppsFlyer init fail");
            enabled = false;
        }
    }

    /**
     * Starts the session with the dev key. The listener only logs whether the launch was sent, and
     * the UID log line runs right after the call without waiting for the listener.
     */
    private void start(Context context) {
        AppsFlyerLib.getInstance().start(context, SdkConfig.appsFlyerDevKey, new AppsFlyerRequestListener() {
            @Override
            public void onError(int code, String description) {
                LogUtils.debug("Launch failed to be sent:\nError code: " + code + "\nError description: " + description);
            }

            @Override
            public void onSuccess() {
                LogUtils.debug("Launch sent successfully, got 200 response code from server");
            }
        });
        LogUtils.debug("initAppsFlyer AfUid:" + AppsFlyerLib.getInstance().getAppsFlyerUID(ResourceUtils.getContext()));
    }

    /**
     * Reads SdkConfig.userId when called, so the id sent is whatever is set at that moment.
     */
    public void reportLogin() {
        if (isReady()) {
            Map<String, Object> map = new HashMap<>();
            map.put("af_customer_user_id", SdkConfig.userId);
            logEvent("af_login", map);
        }
    }

    /**
     * Skipped when no user event name is configured. Otherwise it sends the current user id as
     * af_customer_user_id.
     */
    public void reportUserEvent() {
        if (isReady() && !TextUtils.isEmpty(SdkConfig.appsFlyerUserEventName)) {
            Map<String, Object> map = new HashMap<>();
            map.put("af_customer_user_id", SdkConfig.userId);
            logEvent(SdkConfig.appsFlyerUserEventName, map);
        }
    }

    /**
     * Order id, price and currency go into the map as the strings received. Nothing is sent unless
     * a purchase event name is configured.
     */
    public void reportPurchase(String orderId, String price, String currency) {
        if (isReady() && !TextUtils.isEmpty(SdkConfig.appsFlyerPurchaseEventName)) {
            Map<String, Object> map = new HashMap<>();
            map.put("af_order_id", orderId);
            map.put("af_price", price);
            map.put("af_currency", currency);
            logEvent(SdkConfig.appsFlyerPurchaseEventName, map);
            LogUtils.debug("appsflyer report");
        }
    }

    /**
     * An empty or null price sends the event with a null map. Otherwise the map holds only
     * af_price. For example ("level_up", "") sends level_up with no values, and ("level_up",
     * "4.99") sends af_price=4.99.
     */
    public void reportCustomEvent(String eventName, String price) {
        if (isReady() && !TextUtils.isEmpty(eventName)) {
            if (!TextUtils.isEmpty(price)) {
                Map<String, Object> map = new HashMap<>();
                map.put("af_price", price);
                logEvent(eventName, map);
                LogUtils.verbose("appsflyer custom event " + eventName + " price " + price);
            } else {
                logEvent(eventName, null);
                LogUtils.verbose("appsflyer custom event " + eventName);
            }
        }
    }

    /**
     * Does not check isReady itself; every caller in this class checks it first. Results only
     * reach the log, and callers are never told of a failure.
     */
    public void logEvent(final String eventName, Map<String, Object> map) {
        AppsFlyerLib.getInstance().logEvent(ResourceUtils.getContext(), eventName, map, new AppsFlyerRequestListener() {
            @Override
            public void onError(int code, String description) {
                LogUtils.debug(eventName + " event failed to be sent:\nError code: " + code + "\nError description: " + description);
            }

            @Override
            public void onSuccess() {
                LogUtils.debug(eventName + " event sent successfully");
            }
        });
    }
}
