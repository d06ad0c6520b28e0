/*
 * Builds its whole layout in code: a vertical column of title, message and a row of two equal
 * buttons, negative on the left and positive on the right. Button clicks go only to the
 * OnCloseListener given at construction. The setters return the dialog, so texts can be chained
 * before show().
 */
package com.lorlenix.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A confirm dialog: an optional title, the message and two buttons. Both buttons report to the
 * OnCloseListener, which dismisses the dialog itself.
 */
public class CommonDialog extends Dialog {

    public interface OnCloseListener {
        /**
         * @param confirm true for the positive button, false for the negative one
         */
        void onClick(Dialog dialog, boolean confirm);
    }

    private final TextView titleText;
    private final Button positiveButton;
    private final Button negativeButton;

    /**
     * @param cancelable whether back (and a touch outside) closes the dialog without an answer
     */
    public CommonDialog(Activity activity, boolean cancelable, int themeResId, String message, final OnCloseListener listener) {
        super(activity, themeResId);
        // Both switches follow the one flag, so a dialog built with false can only be left through
        // a button.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        // 16 dp in pixels, truncated: at density 2.0 this is 32 px, at 1.5 it is 24 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        // The title stays hidden until setTitleText gives it a text
        titleText = new TextView(activity);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(18);
        titleText.setVisibility(View.GONE);
        root.addView(titleText);

        TextView messageText = new TextView(activity);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(0, padding, 0, padding);
        messageText.setText(message);
        root.addView(messageText);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = new Button(activity);
        positiveButton = new Button(activity);
        // Width 0 with weight 1 for each button splits the row's width evenly between the two.
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        // The listener is called without a null check, so one must always be passed.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommonDialog.this, true);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommonDialog.this, false);
            }
        });
        setContentView(root);
    }

    /**
     * The buttons have no text until these setters are called; each returns this for chaining.
     */
    public CommonDialog setPositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public CommonDialog setNegativeText(String text) {
        negativeButton.setText(text);
        return this;
    }

    public CommonDialog setTitleText(String text) {
        titleText.setText(text);
        // A null or empty text hides the title again, so a blank title leaves no gap above the
        // message.
        titleText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }
}
