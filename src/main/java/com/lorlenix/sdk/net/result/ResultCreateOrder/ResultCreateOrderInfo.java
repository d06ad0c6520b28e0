/*
 * Read-only holder of one created order. The list's element type implements Serializable too,
 * which the order needs so the whole reply can be serialized. The amount is kept as text, so no
 * number parsing happens here.
 */
package com.lorlenix.sdk.net.result.ResultCreateOrder;

import java.io.Serializable;
import java.util.List;

/**
 * A created order: its id, amount, currency and the pay methods offered for it.
 */
public class ResultCreateOrderInfo implements Serializable {

    private String order_id;
    private String amount;
    private String currency;
    private List<ResultCreateOrderPaymentMethod> pay_method;

    public String getOrder_id() {
        return order_id;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public List<ResultCreateOrderPaymentMethod> getPay_method() {
        return pay_method;
    }
}
