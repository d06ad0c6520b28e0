// Stand-in for the Leidian (LD) game SDK: an order for the charge view; the price is in cents.
package com.ld.sdk.core.bean;

public class LdGamePayInfo {
    public String tradeName;
    public String cpOrderId;
    public String productId;
    public String cpUserId;
    public String currencyType;
    public long commodityPrice;
    public String transparentParams;
}
