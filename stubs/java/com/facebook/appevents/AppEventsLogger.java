// Stand-in for the Facebook SDK's AppEventsLogger (facebook-core): it keeps every logged event in
// a list a test can read, instead of sending it to Facebook.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class AppEventsLogger {
    private static final List<String> EVENTS = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * The application id is ignored here, unlike the SDK, where it picks the app the events are
     * logged for.
     */
    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        keep(eventName + " " + valueToSum + " " + parameters);
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        keep("fb_mobile_purchase " + amount.toPlainString() + " " + currency.getCurrencyCode() + " " + parameters);
    }

    private static synchronized void keep(String event) {
        EVENTS.add(event);
    }

    /** The events logged so far, each as "name [value] params". */
    public static synchronized List<String> events() {
        return new ArrayList<>(EVENTS);
    }
}
