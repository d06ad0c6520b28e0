// Stand-in for Adjust's Adjust facade (adjust-android 4.x). It keeps the sessions and events it
// is given in a list a test can read, instead of sending them to Adjust. After onCreate the
// device gets an Adjust id made here, handed to the attribution listener on the main thread;
// events tracked before onCreate are dropped, as the real SDK does.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Parameters added after onCreate appear in no recorded line; Adjust attaches session callback
 * parameters to the sessions and events it sends.
 */
public final class Adjust {
    private static final List<String> EVENTS = new ArrayList<>();
    private static final Map<String, String> SESSION_PARAMETERS = new LinkedHashMap<>();
    private static final String GOOGLE_AD_ID = UUID.randomUUID().toString();
    private static volatile AdjustConfig config;
    private static volatile String adid;

    private Adjust() {
    }

    public static void onCreate(final AdjustConfig adjustConfig) {
        config = adjustConfig;
        keep("create " + adjustConfig.appToken + " " + adjustConfig.environment + " " + SESSION_PARAMETERS);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        if (adjustConfig.attributionListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AdjustAttribution attribution = new AdjustAttribution();
                    attribution.adid = adid;
                    adjustConfig.attributionListener.onAttributionChanged(attribution);
                }
            });
        }
    }

    public static void trackEvent(AdjustEvent event) {
        if (config != null) {
            keep(event.toString());
        }
    }

    public static void addSessionCallbackParameter(String key, String value) {
        synchronized (SESSION_PARAMETERS) {
            SESSION_PARAMETERS.put(key, value);
        }
    }

    public static void onResume() {
        if (config != null) {
            keep("resume");
        }
    }

    public static void onPause() {
        if (config != null) {
            keep("pause");
        }
    }

    /** The Adjust id once onCreate has run, null before. */
    public static String getAdid() {
        return config == null ? null : adid;
    }

    /**
     * Gives a random id fixed for the process, not the advertising id that Adjust reads from
     * Google Play services.
     */
    public static void getGoogleAdId(Context context, final OnDeviceIdsRead listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGoogleAdIdRead(GOOGLE_AD_ID);
            }
        });
    }

    private static void keep(String event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
    }

    /** What was sent so far: "create token environment {session params}", "resume", "pause" and events. */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
