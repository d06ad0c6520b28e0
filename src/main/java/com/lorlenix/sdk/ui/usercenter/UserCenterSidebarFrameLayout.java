/*
 * An empty FrameLayout plus one static flag; the flag is shared by every caller and stays set
 * until something resets it.
 */
package com.lorlenix.sdk.ui.usercenter;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The user centre's side bar.
 */
public class UserCenterSidebarFrameLayout extends FrameLayout {
    /** Set when the user centre hands over to the bind-phone page. */
    public static boolean openBindPhone = false;

    public UserCenterSidebarFrameLayout(Context context) {
        super(context);
    }
}
