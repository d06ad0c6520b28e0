/*
 * Supplies the row of login-method buttons on the first login screen from a list of ConfigMap
 * entries. The fragment creates it after layout with a fixed width per item. Each bind applies
 * that width, the title text, an icon and a text color, and a tap on the icon reports the
 * ConfigMap to the listener. The icon comes from the entry's image URL or, without one, from a
 * static map keyed by login type; that map and allLoginTypes together list the types this screen
 * knows.
 */
package com.lorlenix.sdk.user.login.first;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlenix.sdk.net.result.ResultInit.ResultInitConfigAdaptionSkin.ResultInitSkinLogin;
import com.lorlenix.sdk.utils.BitmapUtils;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WyLoginAdapter extends RecyclerView.Adapter<WyLoginAdapter.LoginItemHolder> {
    /**
     * A private copy made in the constructor and in setData, so later changes to the caller's list
     * do not reach the adapter.
     */
    private List<ResultInitSkinLogin.ConfigMap> configs;
    private Context context;
    private OnLoginItemClickListener listener;
    /**
     * Pixel width forced onto every item; a value of 0 or less keeps the width that the item
     * layout declares.
     */
    private int itemWidth = 0;

    /**
     * The order of this list sets the display order, because FirstLoginFragment builds its config
     * list by walking it and dropping any type not named here.
     */
    public static List<String> allLoginTypes = Arrays.asList("register", "guest", "mobile", "google", "facebook", "line", "vk", "huawei", "leidian");
    public static List<String> socialLoginTypes = Arrays.asList("google", "facebook", "line", "vk", "huawei", "leidian");

    public WyLoginAdapter(List<ResultInitSkinLogin.ConfigMap> configs, Context context, OnLoginItemClickListener listener, int width) {
        this.configs = new ArrayList<>(configs);
        this.context = context;
        this.listener = listener;
        this.itemWidth = width;
    }

    @Override
    public LoginItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(ResourceUtils.getResId("wy_login_method_item", "layout"), parent, false);
        return new LoginItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LoginItemHolder holder, int position) {
        if (itemWidth > 0) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = itemWidth;
            holder.itemView.setLayoutParams(params);
        }
        ResultInitSkinLogin.ConfigMap config = configs.get(position);
        holder.titleView.setText(config.text);
        holder.bindItem(config.type, config.image, config.color);
        // Only the icon takes clicks, not the whole item. The listener receives the ConfigMap
        // bound at this position, and a null listener makes taps do nothing.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(config);
                }
            }
        });
    }

    public void setData(List<ResultInitSkinLogin.ConfigMap> newConfigs, int newWidth) {
        // Clearing affects only the adapter's own copy before it is replaced. The new width takes
        // effect as notifyDataSetChanged rebinds every item.
        configs.clear();
        configs = new ArrayList<>(newConfigs);
        itemWidth = newWidth;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return configs.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnLoginItemClickListener {
        void onItemClick(ResultInitSkinLogin.ConfigMap config);
    }

    /**
     * Built once, when the class loads, so ResourceUtils must be able to resolve ids at that
     * point. "line" reuses the visitor icon.
     */
    private static final Map<String, Integer> iconResByType = new HashMap<>();
    static {
        iconResByType.put("guest", ResourceUtils.getResId("wy_iv_visitor_login", "drawable"));
        iconResByType.put("register", ResourceUtils.getResId("wy_iv_account_register", "drawable"));
        iconResByType.put("mobile", ResourceUtils.getResId("wy_iv_phone_login", "drawable"));
        iconResByType.put("google", ResourceUtils.getResId("wy_iv_os_google", "drawable"));
        iconResByType.put("facebook", ResourceUtils.getResId("wy_iv_os_facebook", "drawable"));
        iconResByType.put("line", ResourceUtils.getResId("wy_iv_visitor_login", "drawable"));
        iconResByType.put("vk", ResourceUtils.getResId("wy_iv_os_vk", "drawable"));
        iconResByType.put("huawei", ResourceUtils.getResId("wy_iv_os_hw", "drawable"));
        iconResByType.put("leidian", ResourceUtils.getResId("wy_iv_os_ld", "drawable"));
    }

    /**
     * Returns null for a type that is not in the map, which bindItem treats as no icon.
     */
    public static Integer getIconRes(String type) {
        return iconResByType.get(type);
    }

    static class LoginItemHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        RelativeLayout itemLayout;

        public LoginItemHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceUtils.getResId("wy_login_method_iv", "id"));
            titleView = itemView.findViewById(ResourceUtils.getResId("wy_login_method_tv", "id"));
             itemLayout = itemView.findViewById(ResourceUtils.getResId("wy_login_method_it_rl", "id"));
        }

        public void bindItem(String type, String iconUrl, String textColor) {
            // A remote image URL takes priority over the built-in icon. For an unknown type with
            // no URL, the icon is cleared, so a recycled item shows none.
            if (!TextUtils.isEmpty(iconUrl)) {
                BitmapUtils.loadImage(iconUrl, iconView);
            } else {
                Integer resId = getIconRes(type);
                if(resId != null){
                    iconView.setImageResource(resId);
                } else {
                    iconView.setImageDrawable(null);
                }

            }
            if (!TextUtils.isEmpty(textColor)) {
                titleView.setTextColor(ResourceUtils.parseColor(textColor));
            } else {
                ViewUtils.applySkinTextColor(titleView);
            }
         }
        }
}
