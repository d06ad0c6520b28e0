// Stand-in for AppsFlyer's AppsFlyerLib (af-android-sdk). It keeps the launches and events it is
// given in a list a test can read, instead of sending them to AppsFlyer, and answers each
// listener on the main thread: success once init has had a dev key, an error before.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private static final List<String> EVENTS = new ArrayList<>();
    private final String uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
    private volatile String devKey;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** The device id that goes with the reports to AppsFlyer; the stand-in sends none. */
    public void setOaidData(String oaid) {
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    /**
     * The conversion listener is dropped here, so no conversion data ever arrives, unlike the SDK,
     * which calls it with attribution data.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        keep("start " + devKey, listener);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values, AppsFlyerRequestListener listener) {
        keep(eventName + " " + values, listener);
    }

    private void keep(String event, final AppsFlyerRequestListener listener) {
        final boolean initialized = devKey != null && !devKey.isEmpty();
        if (initialized) {
            synchronized (EVENTS) {
                EVENTS.add(event);
            }
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    listener.onSuccess();
                } else {
                    listener.onError(41, "No dev key");
                }
            }
        });
    }

    /** The launches ("start devKey") and events ("name values") sent so far. */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
