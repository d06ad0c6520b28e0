/*
 * Holds one list row's views so WyOrderAdapter can rebind a recycled row without looking each view
 * up again.
 */
package com.lorlenix.sdk.user.order.local;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class OrderItemHolder {
    RelativeLayout row;
    TextView titleText;
    LinearLayout extendLayout;
    TextView extend1Text;
    TextView extend2Text;
    TextView extend3Text;
    ImageView leftIcon;
    ImageView rightIcon;
}
