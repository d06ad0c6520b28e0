// Stand-in for Adjust's AdjustEvent (adjust-android 4.x): an event token with its callback
// parameters, revenue and order id.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private Double revenue;
    private String currency;
    private String orderId;

    /**
     * The token is not checked here; Adjust skips an event whose token is not valid.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /** "token {params}" plus " revenue=<amount> <currency>" and " order=<id>" when set. */
    @Override
    public String toString() {
        return eventToken + " " + callbackParameters
                + (revenue == null ? "" : " revenue=" + revenue + " " + currency)
                + (orderId == null ? "" : " order=" + orderId);
    }
}
