/*
 * Read-only holder for one pay method offered with an order. Every field, the flags included, is a
 * string, so popup and is_show_back must be compared with "1" rather than tested as booleans. A
 * value that was never set comes back from its getter as null.
 */
package com.lorlenix.sdk.net.result.ResultCreateOrder;

import java.io.Serializable;

/**
 * One pay method of an order. note may hold one <b>…</b> part; logo is an icon URL; popup "1"
 * opens order_url outside the app; is_show_back "1" shows a back button on the H5 page.
 */
public class ResultCreateOrderPaymentMethod implements Serializable {

    private String type;
    private String name;
    private String note;
    private String logo;
    private String order_url;
    private String popup;
    private String is_show_back;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getLogo() {
        return logo;
    }

    public String getOrder_url() {
        return order_url;
    }

    public String getPopup() {
        return popup;
    }

    public String getIs_show_back() {
        return is_show_back;
    }
}
