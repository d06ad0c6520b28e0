/*
 * Adapts the pair of View.OnClickListeners its caller holds to CommonDialog's single boolean
 * callback, always cancelable and styled with the wy_my_dialog style.
 */
package com.lorlenix.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.lorlenix.sdk.utils.ResourceUtils;

/**
 * A prompt dialog: title, message, cancel and confirm buttons, laid out as CommonDialog. build()
 * returns it ready to show. The button listeners dismiss the dialog themselves.
 */
public class CustomMyDialog extends CommonDialog {

    /**
     * type, contentView and hint change nothing: the one caller asks for the two-button prompt
     * (type 2) with no content view and no hint. The listeners get no view.
     */
    public CustomMyDialog(int type, Activity activity, String title, String message,
                          final View.OnClickListener confirmListener, final View.OnClickListener cancelListener,
                          View contentView, String confirmText, String cancelText, String hint) {
        // The chosen listener is called with a null view, so both listeners must be non-null and
        // must not read the view they get.
        super(activity, true, ResourceUtils.getResId("wy_my_dialog", "style"), message, new OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                (confirm ? confirmListener : cancelListener).onClick(null);
            }
        });
        // An empty or null title keeps the title row hidden.
        setTitleText(title);
        setPositiveText(confirmText);
        setNegativeText(cancelText);
    }

    /**
     * Returns the same dialog, for a builder-style call chain.
     */
    public CustomMyDialog build() {
        return this;
    }
}
