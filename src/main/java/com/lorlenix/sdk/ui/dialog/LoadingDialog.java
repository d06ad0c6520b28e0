/*
 * Keeps at most one plain progress dialog in the single instance, which show replaces and dismiss
 * tears down.
 */
package com.lorlenix.sdk.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * The SDK's waiting spinner. One at a time; nothing is shown when WySDK.isShowSdkLoading(false)
 * was set or the activity is finishing.
 */
public class LoadingDialog {

    private static final LoadingDialog instance = new LoadingDialog();
    /** Set by WySDK.isShowSdkLoading. */
    public static boolean enabled = true;
    private Dialog dialog;

    public static LoadingDialog getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        if (!enabled || activity == null || activity.isFinishing()) {
            return;
        }
        // The previous spinner is dismissed first, so a second show never leaves an older one on
        // screen.
        dismiss();
        dialog = new Dialog(activity);
        // Back cannot close it; only dismiss does.
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(activity));
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // the window may already be gone with its activity
            }
            // Cleared even when dismiss threw, so a later show starts fresh.
            dialog = null;
        }
    }
}
