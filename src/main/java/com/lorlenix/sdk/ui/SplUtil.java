/*
 * Holds the open SPL session's uid in one static field that callers read and write directly;
 * logout clears it.
 */
package com.lorlenix.sdk.ui;

import com.lorlenix.sdk.utils.LogUtils;

/**
 * The SPL session the SDK keeps for the logged-in account (used when SdkConfig.splAppId is set
 * and SdkConfig.splEnabled is on).
 */
public class SplUtil {
    /** Uid of the account whose SPL session is open; null when none is. */
    public static String sessionUid;

    /**
     * Ends the SPL session, so the next account starts a new one.
     */
    public static void logout() {
        // Logs only when a session is open; a second logout just sets null again.
        if (sessionUid != null) {
            LogUtils.debug("SPL session ended for " + sessionUid);
        }
        sessionUid = null;
    }
}
