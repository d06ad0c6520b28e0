// Stand-in for the Leidian (LD) game SDK: the signed-in LD user.
package com.ld.sdk.core;

import com.ld.sdk.LDSdkManager;

public final class LDUser {
    private LDUser() {
    }

    /** Signs the user out; the login callback hears onLogout. */
    public static void logout(boolean clearAccount) {
        LDSdkManager.getInstance().signOut();
    }
}
