/*
 * Carries the order/create reply's status, error text and order, with getters only. Every field
 * type must stay Serializable, or serializing the body into the pay screen's arguments fails.
 */
package com.lorlenix.sdk.net.result.ResultCreateOrder;

import java.io.Serializable;

/**
 * The order/create reply. Serializable, because the pay screen gets it through its arguments.
 */
public class ResultCreateOrderBody implements Serializable {

    private String status;
    private String errmsg;
    private ResultCreateOrderInfo order;

    public String getStatus() {
        return status;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public ResultCreateOrderInfo getOrder() {
        return order;
    }
}
