/*
 * Swaps a fragment into a container as a back-stack step, so Back restores the previous one.
 * commitAllowingStateLoss lets the swap run even after state was saved.
 */
package com.lorlenix.sdk.utils;

import android.app.Fragment;
import android.app.FragmentManager;

public class FragmentUtils {

    /**
     * Shows the fragment in the container, keeping the one it replaces on the back stack.
     */
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
