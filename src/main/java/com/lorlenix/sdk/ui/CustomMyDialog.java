package com.lorlenix.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlenix.sdk.utils.ResourceUtils2;

/**
 * A prompt dialog built from its constructor arguments; build() makes its views, show() shows it.
 * The button listeners dismiss the dialog themselves.
 */
public class CustomMyDialog extends Dialog {
    private final int type;
    private final Activity activity;
    private final String title;
    private final String message;
    private final View.OnClickListener confirmListener;
    private final View.OnClickListener cancelListener;
    private final View contentView;
    private final String confirmText;
    private final String cancelText;
    private final String hint;

    /**
     * @param type        2 for cancel and confirm buttons, anything else for confirm only
     * @param contentView shown in place of the message when not null
     * @param hint        a smaller line under the message; empty for none
     */
    public CustomMyDialog(int type, Activity activity, String title, String message,
                          View.OnClickListener confirmListener, View.OnClickListener cancelListener,
                          View contentView, String confirmText, String cancelText, String hint) {
        super(activity, ResourceUtils2.getResId("wy_my_dialog", "style"));
        this.type = type;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.contentView = contentView;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.hint = hint;
    }

    public CustomMyDialog build() {
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(activity);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(18);
            titleView.setText(title);
            root.addView(titleView);
        }
        if (contentView != null) {
            root.addView(contentView);
        } else {
            TextView messageView = new TextView(activity);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(0, padding, 0, padding);
            messageView.setText(message);
            root.addView(messageView);
        }
        if (!TextUtils.isEmpty(hint)) {
            TextView hintView = new TextView(activity);
            hintView.setGravity(Gravity.CENTER);
            hintView.setTextSize(12);
            hintView.setText(hint);
            root.addView(hintView);
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (type == 2) {
            buttons.addView(button(cancelText, cancelListener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        buttons.addView(button(confirmText, confirmListener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        return this;
    }

    /**
     * A button without a listener just dismisses the dialog.
     */
    private Button button(String text, final View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        return button;
    }
}
