/*
 * Keeps the SDK's small persistent state in one private SharedPreferences file, reached through
 * the shared getInstance. Plain values go straight into the file. Objects and per-order maps go
 * through one Gson instance as JSON strings, so every read of them is getString followed by a
 * parse. The context comes from ResourceUtils on each call, so ResourceUtils.init must run before
 * any method here.
 */
package com.lorlenix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;

/**
 * The SDK's preferences (file "wy_sdk"). Objects and order-info maps are kept as Gson JSON.
 */
public class SpUtils {

    private static final String PREFS_NAME = "wy_sdk";
    /** Order-info maps are kept under this prefix + the order id. */
    private static final String ORDER_INFO_PREFIX = "wy_order_info_";

    private static SpUtils instance;
    /**
     * Gson holds no per-call state, so the one instance is reused for every conversion.
     */
    private final Gson gson = new Gson();

    public static synchronized SpUtils getInstance() {
        if (instance == null) {
            instance = new SpUtils();
        }
        return instance;
    }

    /**
     * Looked up on each call and not cached; the platform returns the same SharedPreferences
     * object for the same name.
     */
    private SharedPreferences prefs() {
        return ResourceUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    /** 0 when absent. */
    public long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** "" when absent. */
    public String getString(String key) {
        return prefs().getString(key, "");
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** null when absent. */
    public <T> T getObject(String key, Class<T> clazz) {
        String json = getString(key);
        // getString gives "" for an absent key, which is how "absent" is detected here and in
        // getOrderInfo.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Stored JSON that does not fit clazz makes Gson throw JsonSyntaxException instead of
        // returning null.
        return gson.fromJson(json, clazz);
    }

    public void putObject(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    /**
     * The order info saved for that order id; an empty map when none was saved, never null.
     */
    public LinkedHashMap<String, String> getOrderInfo(String orderId) {
        String json = getString(ORDER_INFO_PREFIX + orderId);
        if (TextUtils.isEmpty(json)) {
            return new LinkedHashMap<>();
        }
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a LinkedHashMap
        // of Strings and keeps the saved key order.
        return gson.fromJson(json, new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
    }

    public void saveOrderInfo(String orderId, LinkedHashMap<String, String> orderInfo) {
        // Replaces any map saved before for the same order id; a null orderId is used as the text
        // "null" in the key.
        putString(ORDER_INFO_PREFIX + orderId, gson.toJson(orderInfo));
    }

    public void removeOrderInfo(String orderId) {
        // Removing a key that was never saved does nothing.
        prefs().edit().remove(ORDER_INFO_PREFIX + orderId).apply();
    }
}
