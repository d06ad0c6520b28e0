/*
 * Only uid, token and phone have setters; the other four values are fixed once built. The object
 * crosses between screens as a Parcelable, so the Parcel constructor and writeToParcel must stay
 * in lockstep: seven values, six strings and then the long time, always in one fixed order.
 * AccountCursor builds the same object from a database row through the public constructor.
 */
package com.lorlenix.sdk.api.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved SDK account as the login screens pass it around: uid, account, password, token, login
 * type, phone and the time it was last used.
 */
public class UserInfo implements Parcelable {

    private String uid;
    private String account;
    private String pwd;
    private String token;
    private String loginType;
    private String phone;
    private long time;

    public UserInfo(String uid, String account, String pwd, String token, String loginType, String phone, long time) {
        this.uid = uid;
        this.account = account;
        this.pwd = pwd;
        this.token = token;
        this.loginType = loginType;
        this.phone = phone;
        this.time = time;
    }

    protected UserInfo(Parcel in) {
        // Java evaluates arguments left to right, so these reads happen in the order writeToParcel
        // wrote them. Reordering either side silently swaps fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which consumes exactly the seven values that
            // were written.
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(account);
        dest.writeString(pwd);
        dest.writeString(token);
        dest.writeString(loginType);
        dest.writeString(phone);
        dest.writeLong(time);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public String getPwd() {
        return pwd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
