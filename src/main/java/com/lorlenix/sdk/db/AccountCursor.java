/*
 * Walk the AccountDao cursor row by row and call getUserInfo at each position. Closing the wrapper
 * closes the cursor it wraps.
 */
package com.lorlenix.sdk.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.lorlenix.sdk.api.info.UserInfo;

/**
 * Reads the current row of an AccountDao cursor as a UserInfo.
 */
public class AccountCursor extends CursorWrapper {

    public AccountCursor(Cursor cursor) {
        super(cursor);
    }

    public UserInfo getUserInfo() {
        // Columns are looked up by name, so column order does not matter; a missing column throws
        // IllegalArgumentException.
        return new UserInfo(text("uid"), text("account"), text("pwd"), text("token"), text("login_type"),
                text("phone"), getLong(getColumnIndexOrThrow("time")));
    }

    /** A null column reads as "". */
    private String text(String column) {
        String value = getString(getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
