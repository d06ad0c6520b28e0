/*
 * All access goes through one static SQLiteOpenHelper over a single table whose primary key is the
 * account name. Both save methods first try an UPDATE on that name and INSERT only when no row
 * matched. The time column, filled from nextTime, is what queryAccounts sorts on, and
 * AccountCursor reads the rows it returns.
 */
package com.lorlenix.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * The accounts saved on this device, one row per account name, newest first.
 */
public class AccountDao {

    static final String TABLE = "accounts";
    private static Helper helper;
    private static Context helperContext;
    /** Each save gets a later time than the one before, even within one millisecond. */
    private static long lastTime = 0;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "wy_accounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (account TEXT PRIMARY KEY, uid TEXT, pwd TEXT, token TEXT,"
                    + " login_type TEXT, phone TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        // A new Application (a new process under test) opens its own database.
        if (helper == null || helperContext != ResourceUtils.getContext()) {
            if (helper != null) {
                helper.close();
            }
            helperContext = ResourceUtils.getContext();
            helper = new Helper(helperContext);
        }
        // The first writable open of a new file runs onCreate, which builds the table.
        return helper.getWritableDatabase();
    }

    private static synchronized long nextTime() {
        // Example: two saves in the same millisecond 1000 get 1000 and then 1001. If the clock
        // steps back, the values keep rising from the last one.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /**
     * Every saved account, the most recently used first.
     */
    public static Cursor queryAccounts() {
        // The caller owns the returned cursor and must close it.
        return db().query(TABLE, null, null, null, null, null, "time DESC");
    }

    /**
     * Saves the account, updating its row in place when the account name is already saved.
     */
    public static void saveAccount(String uid, String account, String pwd, String token, String loginType, String phone) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("pwd", pwd);
        values.put("token", token);
        values.put("login_type", loginType);
        values.put("phone", phone);
        values.put("time", nextTime());
        // Zero rows updated means the name is new. Every save refreshes time, which moves the
        // account to the top of the list.
        if (db().update(TABLE, values, "account = ?", new String[]{account}) == 0) {
            values.put("account", account);
            db().insert(TABLE, null, values);
        }
    }

    /**
     * Sets the password of the account, saving the account when it is not there yet.
     */
    public static void saveAccountPair(String account, String pwd) {
        ContentValues values = new ContentValues();
        values.put("pwd", pwd);
        // An existing row only gets its password changed and keeps its time and its place in the
        // order. A new row holds just the account, password and time; its other columns read back
        // as "" through AccountCursor.
        if (db().update(TABLE, values, "account = ?", new String[]{account}) == 0) {
            values.put("account", account);
            values.put("time", nextTime());
            db().insert(TABLE, null, values);
        }
    }

    public static void deleteAccount(String account) {
        db().delete(TABLE, "account = ?", new String[]{account});
    }
}
