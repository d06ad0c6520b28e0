/*
 * A mutable holder that the game fills through setters and the SDK passes between components as a
 * Parcelable. FusionManager.createOrder reads its getters to build the order request, and pay
 * hands the same object on to the pay screen. Every value written by writeToParcel must therefore
 * come back in the Parcel constructor in the same sequence.
 */
package com.lorlenix.sdk.api.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One payment as the game orders it: server, role, item, the game's own bill number (cpBillNo),
 * the amount as text (e.g. "4.99"), the uid and the game's extra info.
 */
public class WyPayInfo implements Parcelable {
    private String serverId;
    private String serverName;
    private String item;
    private String itemId;
    private String roleId;
    private String roleLevel;
    private String roleName;
    private String cpBillNo;
    private String orderAmount;
    private String uid;
    private String extraInfo;

    /**
     * Every field starts null until its setter runs; nothing in this class checks for missing
     * values.
     */
    public WyPayInfo() {
    }

    protected WyPayInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly: eleven strings from serverId to
        // extraInfo. A new field has to be added at the same position on both sides.
        serverId = in.readString();
        serverName = in.readString();
        item = in.readString();
        itemId = in.readString();
        roleId = in.readString();
        roleLevel = in.readString();
        roleName = in.readString();
        cpBillNo = in.readString();
        orderAmount = in.readString();
        uid = in.readString();
        extraInfo = in.readString();
    }

    public static final Creator<WyPayInfo> CREATOR = new Creator<WyPayInfo>() {
        @Override
        public WyPayInfo createFromParcel(Parcel in) {
            return new WyPayInfo(in);
        }

        @Override
        public WyPayInfo[] newArray(int size) {
            return new WyPayInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are inside, so this is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverId);
        dest.writeString(serverName);
        dest.writeString(item);
        dest.writeString(itemId);
        dest.writeString(roleId);
        dest.writeString(roleLevel);
        dest.writeString(roleName);
        dest.writeString(cpBillNo);
        dest.writeString(orderAmount);
        dest.writeString(uid);
        dest.writeString(extraInfo);
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * createOrder sends this as "cp_bill_no", which links the server order to the game's bill.
     */
    public String getCpBillNo() {
        return cpBillNo;
    }

    public void setCpBillNo(String cpBillNo) {
        this.cpBillNo = cpBillNo;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    /**
     * Kept as text and passed to the server's "amount" parameter as given; nothing in this class
     * parses or rounds it.
     */
    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }

    /**
     * createOrder sends this as the order's "uid" and does not fall back to SdkConfig.uid when it
     * is unset.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
