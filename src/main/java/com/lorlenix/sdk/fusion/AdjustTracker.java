/*
 * Adjust attribution integration behind a lazily created singleton. initSdk checks that the Adjust
 * library is present and reads the app token and secret from SdkConfig. It picks the sandbox or
 * production environment and registers an attribution listener that records the adid. It then
 * starts Adjust and hooks activity resume and pause into it. Each track method sends an event only
 * when isTrackingEnabled holds and its SdkConfig token is non-empty, and most attach the current
 * SdkConfig.userId as "uid". Because available starts false and enabled is forced false on a
 * failed init, initSdk must succeed before any event is sent.
 */
package com.lorlenix.sdk.fusion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.utils.LogUtils;
import com.lorlenix.sdk.utils.ResourceUtils;

public class AdjustTracker {

    private static volatile AdjustTracker instance;
    /**
     * Class name handed to FusionManager2.isClassAvailable before any Adjust call, so Adjust APIs
     * are reached only when that check passes.
     */
    public static final String ADJUST_SDK_CLASS = "com.adjust.sdk.Adjust";
    /**
     * Starts true, but tracking stays off until available is also set true. initSdk sets enabled
     * false on every failure path, and only a successful initSdk sets it true again.
     */
    public boolean enabled = true;
    /**
     * Read only inside initSdk, so setDebugLogEnabled must be called before initSdk to get verbose
     * Adjust logging.
     */
    private boolean debugLogEnabled = false;
    private boolean available = false;

    /**
     * Called at the end of a successful initSdk, after Adjust.onCreate and onResume, so the init
     * event goes to a started Adjust instance.
     */
    private void trackInitEvent() {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.initEventToken)) return;
        AdjustEvent initEvent = new AdjustEvent(SdkConfig.initEventToken);
        Adjust.trackEvent(initEvent);
    }

    public static AdjustTracker getInstance() {
        if (instance == null) {
            synchronized (AdjustTracker.class) {
                if (instance == null) {
                    instance = new AdjustTracker();
                }
            }
        }
        return instance;
    }

    /**
     * All three must be true: the library is present, initSdk has not failed, and the global
     * Adjust switch in SdkConfig is on.
     */
    private boolean isTrackingEnabled() {
        return available && enabled && SdkConfig.adjustEnabled;
    }

    /**
     * Refreshes available on its own, so it can run before initSdk. The id arrives asynchronously,
     * and only a non-empty id overwrites SdkConfig.googleAdId, so an earlier value survives an
     * empty result.
     */
    public void initGoogleAdId(Context context) {
        available = FusionManager2.getInstance().isClassAvailable(ADJUST_SDK_CLASS);
        if (!available) return;
        Adjust.getGoogleAdId(context, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                LogUtils.warn("google adid:" + googleAdId);
                if (!TextUtils.isEmpty(googleAdId))
                    SdkConfig.googleAdId = googleAdId;
            }
        });
    }

    public void trackMilestoneEvent() {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.milestoneEventToken)) return;
        AdjustEvent adjustEvent = new AdjustEvent(SdkConfig.milestoneEventToken);
        // uid is read from SdkConfig.userId when the event is built, so it reflects the user at
        // call time.
        adjustEvent.addCallbackParameter("uid", SdkConfig.userId);
        Adjust.trackEvent(adjustEvent);
    }

    public void trackTutorialEvent() {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.tutorialEventToken)) return;
        AdjustEvent tutorialEvent = new AdjustEvent(SdkConfig.tutorialEventToken);
        tutorialEvent.addCallbackParameter("uid", SdkConfig.userId);
        Adjust.trackEvent(tutorialEvent);
    }

    /**
     * On success the order is: configure, attach the attribution listener, Adjust.onCreate,
     * register lifecycle callbacks, then onResume and the init event. Lifecycle callbacks
     * registered here fire only on later activity changes, which is why onResume is also called
     * directly.
     */
    public void initSdk() {
        available = FusionManager2.getInstance().isClassAvailable(ADJUST_SDK_CLASS);
        if (!available || !SdkConfig.adjustEnabled) {
            LogUtils.warn("adjust init fail");
            enabled = false;
            return;
        }
        String adjustToken = SdkConfig.adjustAppToken;
        String secret = SdkConfig.adjustAppSecret;
        String sandbox = ResourceUtils.getString(ResourceUtils.getResId("wy_adjust_sandbox", "string"));
        // Exact, case-sensitive match: only the resource text "true" turns on sandbox; "TRUE" or
        // "1" does not.
        boolean adjustDebug = sandbox.equals("true");
        if (!TextUtils.isEmpty(adjustToken)) {
            String environment = "";
            // Sandbox is used when either the app reports a debug build through ResourceUtils or
            // the wy_adjust_sandbox resource is "true"; otherwise production is used.
            if (ResourceUtils.isDebug() || adjustDebug) {
                environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                LogUtils.warn("adjust debug");
            } else {
                environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                LogUtils.warn("adjust production");
            }
            if (TextUtils.isEmpty(environment)) {
                environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                LogUtils.warn("adjust production");
            }
            AdjustConfig config = new AdjustConfig(ResourceUtils.getContext(), adjustToken, environment);

            // Secret is given as "(secretId,info1,info2,info3,info4)"
            if (!TextUtils.isEmpty(secret) && secret.contains(",")) {
                // Strips parentheses and spaces, then splits on commas. For example "(1, 2, 3, 4,
                // 5)" becomes ["1","2","3","4","5"]. A non-numeric piece makes Integer.parseInt
                // throw NumberFormatException, which is not caught here and ends initSdk before
                // Adjust.onCreate.
                String[] secretArray = secret.replace(")", "").replace("(", "").replace(" ", "").split(",");
                // Exactly five parts are required. With four values, for example, setAppSecret is
                // skipped and initialization continues without a secret.
                if (secretArray != null && secretArray.length == 5) {
                    int[] secureArray = new int[5];
                    for (int i = 0; i < secretArray.length; i++) {
                        secureArray[i] = Integer.parseInt(secretArray[i]);
                    }
                    config.setAppSecret(secureArray[0], secureArray[1], secureArray[2], secureArray[3], secureArray[4]);
                    LogUtils.warn("adjust secret true");
                }
            }
            // Session callback parameters are set before Adjust.onCreate, and an id that is empty
            // is not sent.
            if (!TextUtils.isEmpty(SdkConfig.taDistinctId)) {
                Adjust.addSessionCallbackParameter("ta_distinct_id", SdkConfig.taDistinctId);
            }
            if (!TextUtils.isEmpty(SdkConfig.taAccountId)) {
                Adjust.addSessionCallbackParameter("ta_account_id", SdkConfig.taAccountId);
            }
            //adid
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    LogUtils.warn("adjust adid：" + attribution.adid);
                    // A non-empty adid is kept in SdkConfig.adjustId for reads in this process and
                    // is also persisted through storeAdjustId.
                    if (attribution != null && !TextUtils.isEmpty(attribution.adid)) {
                        SdkConfig.adjustId = attribution.adid;
                        AdjustTracker.getInstance().storeAdjustId(attribution.adid);
                    }
                }
            });


            if (debugLogEnabled) {
                config.setLogLevel(LogLevel.VERBOSE);
            }

            Adjust.onCreate(config);
            // Cast assumes ResourceUtils.getContext() returns the Application object; any other
            // Context type would throw ClassCastException here, after Adjust.onCreate has already
            // run.
            Application application = (Application) ResourceUtils.getContext();
            application.registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());

            enabled = true;
            Adjust.onResume();
            trackInitEvent();
        } else {
            enabled = false;
            LogUtils.warn("adjust init fail,msg:adjustToken is null");
        }
    }

    public void trackRetentionEvent() {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.retentionEventToken)) return;
        AdjustEvent adjustEvent = new AdjustEvent(SdkConfig.retentionEventToken);
        adjustEvent.addCallbackParameter("uid", SdkConfig.userId);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Re-checks the library each call and returns "" when Adjust is absent; otherwise it returns
     * whatever Adjust currently holds for the adid.
     */
    public String getAdjustId() {
        available = FusionManager2.getInstance().isClassAvailable(ADJUST_SDK_CLASS);
        if (!available) return "";
        return Adjust.getAdid();
    }

    public void trackRegisterEvent(String registerType, String uid) {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.registerEventToken)) return;
        AdjustEvent adjustEvent = new AdjustEvent(SdkConfig.registerEventToken);
        adjustEvent.addCallbackParameter("registerType", registerType);
        adjustEvent.addCallbackParameter("uid", uid);
        Adjust.trackEvent(adjustEvent);
    }


    /**
     * Persists the id under the key "adjust_id" through FusionManager's string storage.
     */
    public void storeAdjustId(String id) {
        FusionManager.getInstance().saveString("adjust_id", id);
    }

    public void trackRevenueEvent(String orderId, String amount, String currency) {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.revenueEventToken)) return;
        AdjustEvent adjustEvent = new AdjustEvent(SdkConfig.revenueEventToken);
        // Float.parseFloat throws NumberFormatException for text such as "abc" and
        // NullPointerException for null; "4.99" becomes 4.99f and is sent as revenue in the given
        // currency.
        float price = Float.parseFloat(amount);
        adjustEvent.setRevenue(price, currency);
        adjustEvent.addCallbackParameter("uid", SdkConfig.userId);
        adjustEvent.setOrderId(orderId);
        Adjust.trackEvent(adjustEvent);
        LogUtils.warn("adjust report");
    }

    public void trackLoginEvent() {
        if (!isTrackingEnabled() || TextUtils.isEmpty(SdkConfig.loginEventToken)) return;
        AdjustEvent adjustEvent = new AdjustEvent(SdkConfig.loginEventToken);
        adjustEvent.addCallbackParameter("uid", SdkConfig.userId);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * The caller supplies the event token. An empty or null token does nothing, just like a
     * disabled tracker.
     */
    public void trackCustomEvent(String eventToken) {
        if (!isTrackingEnabled() || TextUtils.isEmpty(eventToken)) return;
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.addCallbackParameter("uid", SdkConfig.userId);
        Adjust.trackEvent(adjustEvent);
        LogUtils.info("adjust custom event " + eventToken);
    }

    public void setDebugLogEnabled(boolean debugLogEnabled) {
        this.debugLogEnabled = debugLogEnabled;
    }

    /**
     * Forwards only resume and pause to Adjust so it can track sessions; the other lifecycle
     * callbacks do nothing.
     */
    private static final class AdjustActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
