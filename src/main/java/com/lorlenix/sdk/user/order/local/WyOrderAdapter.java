/*
 * Binds each payment-method map to a list row, showing a title, up to three note lines, a logo and
 * a checked or unchecked mark. Rows are recycled through an OrderItemHolder stored as the view's
 * tag. The adapter itself tracks the highlighted row in selectedPosition; a row tap first reports
 * the position to the listener, then moves the highlight and redraws the list.
 */
package com.lorlenix.sdk.user.order.local;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.BitmapUtils;

import java.util.List;
import java.util.Map;

public class WyOrderAdapter extends BaseAdapter {

    private List<Map<String, Object>> dataList;
    /**
     * Starts at 0 so the first row appears checked before any tap, matching the fragment's initial
     * selectedIndex.
     */
    private int selectedPosition = 0;// 默认位置
    private Context context;
    /**
     * Layout resource inflated for each new row.
     */
    private int resId;
    /**
     * Must be set through setOnItemCheckListener before any row is tapped, since the click handler
     * calls it directly.
     */
    private OnItemCheckListener itemListener;


    public WyOrderAdapter(List<Map<String, Object>> dataList, Context context, int resId) {
        this.dataList = dataList;
        this.context = context;
        this.resId = resId;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CharSequence[] getAutofillOptions() {
        // No autofill options are offered for this list.
        return new CharSequence[0];
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderItemHolder holder = null;
        // A recycled row brings its holder in the tag, so id lookups happen once per inflated row;
        // the binding below must set every shown field because a recycled row still holds the
        // previous item's values.
        if (convertView == null) {
            // 1.加载布局文件
            holder = new OrderItemHolder();
            convertView = LayoutInflater.from(context).inflate(resId, null);
            holder.titleText = convertView.findViewById(ResourceUtils.getResId("wy_pay_info_type_title", "id"));
            holder.row = convertView.findViewById(ResourceUtils.getResId("wy_pay_main_ry", "id"));
            holder.extendLayout = convertView.findViewById(ResourceUtils.getResId("wy_pay_info_type_extend_ly", "id"));
            holder.extend1Text = convertView.findViewById(ResourceUtils.getResId("wy_pay_info_type_extend1", "id"));
            holder.extend2Text = convertView.findViewById(ResourceUtils.getResId("wy_pay_info_type_extend2", "id"));
            holder.extend3Text = convertView.findViewById(ResourceUtils.getResId("wy_pay_info_type_extend3", "id"));
            holder.leftIcon = convertView.findViewById(ResourceUtils.getResId("wy_pay_left_icon", "id"));
            holder.rightIcon = convertView.findViewById(ResourceUtils.getResId("wy_pay_right_icon", "id"));
            convertView.setTag(holder);
        } else holder = (OrderItemHolder) convertView.getTag();

        // 3.根据条目位置加载数据
        Map<String, Object> data = dataList.get(position);
        holder.titleText.setText((String) data.get("wy_pay_info_type_title"));
        // With no first note line, the note area is hidden. With a bold part, all three lines are
        // shown. With a first line only, just that line is set and the other two are cleared.
        if (TextUtils.isEmpty((String) data.get("wy_pay_info_type_extend1"))) {
            holder.extendLayout.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty((String) data.get("wy_pay_info_type_extend1")) && !TextUtils.isEmpty((String) data.get("wy_pay_info_type_extend2"))) {
            holder.extendLayout.setVisibility(View.VISIBLE);
            holder.extend1Text.setText((String) data.get("wy_pay_info_type_extend1"));
            holder.extend2Text.setText((String) data.get("wy_pay_info_type_extend2"));
            holder.extend3Text.setText((String) data.get("wy_pay_info_type_extend3"));
        } else if (!TextUtils.isEmpty((String) data.get("wy_pay_info_type_extend1"))) {
            holder.extendLayout.setVisibility(View.VISIBLE);
            holder.extend1Text.setText((String) data.get("wy_pay_info_type_extend1"));
            // Cleared because a recycled row may still show an earlier item's bold and trailing
            // text.
            holder.extend2Text.setText("");
            holder.extend3Text.setText("");
        }

        BitmapUtils.loadImage((String) data.get("wy_pay_left_icon"), holder.leftIcon);
        // Every row is repainted on each bind, so after notifyDataSetChanged only the selected row
        // keeps the checked icon and selected background.
        if (position == selectedPosition) {
            holder.rightIcon.setImageDrawable(ResourceUtils.getContext().getResources().getDrawable(ResourceUtils.getResId("wy_iv_coupon_true", "drawable")));
            holder.row.setBackgroundResource(ResourceUtils.getResId("wy_coupon_select_list_bg", "drawable"));
        } else {
            holder.rightIcon.setImageDrawable(ResourceUtils.getContext().getResources().getDrawable(ResourceUtils.getResId("wy_iv_pay_un_check", "drawable")));
            holder.row.setBackgroundResource(ResourceUtils.getResId("wy_coupon_un_select_list_bg", "drawable"));
        }


        // 4. 点击条目时更新选中图标和背景
        final ImageView rightIcon = holder.rightIcon;
        final RelativeLayout row = holder.row;
        // Example: with row 0 selected, tapping row 2 reports 2 to the listener, paints row 2
        // checked at once, sets selectedPosition to 2, and the full redraw then unchecks row 0.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before selectedPosition changes, so it learns the new position
                // only from its argument.
                itemListener.onItemChecked(v, position, true);
                rightIcon.setImageDrawable(ResourceUtils.getContext().getResources().getDrawable(ResourceUtils.getResId("wy_iv_coupon_true", "drawable")));
                row.setBackgroundResource(ResourceUtils.getResId("wy_coupon_select_list_bg", "drawable"));
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.itemListener = listener;
    }

    public interface OnItemCheckListener {
        /**
         * This adapter always passes true for isChecked.
         */
        void onItemChecked(View view, int position, boolean isChecked);
    }

}
