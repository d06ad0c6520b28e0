/*
 * Posts the app's one notification and checks, or asks the user to grant, notification permission.
 * An instance wraps a Context: showNotification uses the channel-based builder on API 26 and up,
 * creating channel_1 first each time, and the compat builder below that. Both post with id 1, so a
 * new notification replaces the one already shown. The static side reads the permission state
 * through reflection into system services. showNotificationDialog uses that result to show a
 * prompt whose confirm button opens the settings screen chosen by openAppNotificationSettings.
 */
package com.lorlenix.sdk.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.ui.CustomMyDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationUtils extends ContextWrapper {
    /**
     * The same id is used to register the channel and to build the API 26 notification, so the two
     * always match.
     */
    public static final String CHANNEL_ID = "channel_1";
    public static final String CHANNEL_NAME = "channel_name_1";
    /**
     * Filled on first use by getNotificationManager and reused after that.
     */
    private NotificationManager notificationManager;

    /*setSmallIcon用于设置小图标
    * setContentTitle用于设置下拉状态栏标题
    * setContentText设置下拉状态栏内容
    * setLargeIcon用于设置右侧大图标
    * setAutoCancel为true则点击图标通知将自动消失
    * setContentIntent则是需要为通知设置点击事件*/
    public  Notification.Builder buildNotification(String title, String text, Bitmap bitmap) {
        // Returns null when WyMiddle has no main activity, and showNotification then posts
        // nothing. Tapping the notification starts a new intent for the main activity's class
        // through a PendingIntent with request code 0.
        if(WyMiddle.mainActivity == null) {
            return null;
        }
        Intent intent = new Intent(ResourceUtils.getContext(), WyMiddle.mainActivity.getClass());
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass 0; API 31 and later
        // reject a PendingIntent that has neither mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(ResourceUtils.getContext(), 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // This two-argument constructor exists only from API 26, which is why showNotification
        // calls this method only on that path.
        return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(ResourceUtils.getResId("wy_iv_user_center", "drawable"))
                .setLargeIcon(bitmap)
                .setNumber(1)
                .setAutoCancel(true);
    }

    /**
     * Used below API 26: it sets no channel and no content intent, unlike buildNotification, and
     * BigTextStyle shows the full text when the notification is expanded.
     */
    public  NotificationCompat.Builder buildCompatNotification(String title, String text, Bitmap bitmap) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);
        //AutoCancel设置点击通知后是否自动消失。
        return new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(ResourceUtils.getResId("wy_iv_user_center", "drawable"))
                .setLargeIcon(bitmap)
                .setStyle(bigTextStyle)
                .setAutoCancel(true);
    }

    /**
     * Runs before every post on API 26 and up. Registering an existing channel id again is
     * allowed, and it keeps the importance the channel already has.
     */
    public void createChannel(){
        //NotificationManager.IMPORTANCE_HIGH为重要通知级别，此时即使应用程序不在前台，也会以悬挂形式进行显示
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        getNotificationManager().createNotificationChannel(channel);
    }

    public void showNotification(String title, String text, Bitmap bitmap){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            Notification.Builder builder = buildNotification(title, text, bitmap);
            if (builder != null) {
                Notification notification = builder.build();
                getNotificationManager().notify(1,notification);
            }
        }else{
            Notification notification = buildCompatNotification(title, text, bitmap).build();
            getNotificationManager().notify(1, notification);
        }

    }
    /**
     * The system service is looked up once per instance and cached in notificationManager.
     */
    private NotificationManager getNotificationManager(){
        if(notificationManager == null){
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public NotificationUtils(Context context) {
        super(context);
    }



    /**
     * These are the names of the hidden AppOpsManager method and constant that
     * checkOpNoThrowEnabled looks up by reflection.
     */
    private static final String CHECK_OP_METHOD = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Static, so a single prompt is shared by all callers; showNotificationDialog dismisses a
     * visible one before replacing it.
     */
    private static CustomMyDialog notificationDialog;

    /**
     * API 26 and up asks the notification service directly, and older versions check the
     * post-notification app op. The two paths fail in opposite ways: a reflection failure reports
     * true on the API 26 path and false on the app-op path.
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return isNotificationEnabledApi26(context);
        } else {
            return checkOpNoThrowEnabled(context);
        }
    }

    /**
     * Reads the static OP_POST_NOTIFICATION constant (getInt ignores its argument for a static
     * field) and calls checkOpNoThrow(op, uid, package). Only MODE_ALLOWED counts as enabled, and
     * any reflection failure returns false.
     */
    private static boolean checkOpNoThrowEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_METHOD,
                    new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            int value = opPostNotificationValue.getInt(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, new Object[]{value, uid, pkg})) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows nothing when notifications are enabled or context is null. The check uses
     * ResourceUtils's context, while the dialog belongs to the given activity.
     */
    public static void showNotificationDialog(final Activity context) {
        if (!areNotificationsEnabled(ResourceUtils.getContext())) {
            if (context != null) {
                // Only one prompt is kept: a visible earlier one is closed before the static field
                // is overwritten.
                if (notificationDialog != null && notificationDialog.isShowing()) {
                    notificationDialog.dismiss();
                }
                // The first listener closes the prompt and opens the app's notification settings;
                // the second only closes it. The button labels come from the wy_game_confirm and
                // wy_game_cancel strings.
                notificationDialog = new CustomMyDialog(2, context,
                        ResourceUtils.getString(ResourceUtils.getResId("wy_warm_prompt", "string")),
                        ResourceUtils.getString(ResourceUtils.getResId("wy_is_open_notify", "string")),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                notificationDialog.dismiss();
                                openAppNotificationSettings(ResourceUtils.getContext());
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationDialog.dismiss();
                    }

                },null, ResourceUtils.getString(ResourceUtils.getResId("wy_game_confirm", "string")), ResourceUtils.getString(ResourceUtils.getResId("wy_game_cancel", "string")), "");
                notificationDialog.build();
                // Touches outside the prompt are ignored, so the user has to pick one of the two
                // buttons.
                notificationDialog.setCanceledOnTouchOutside(false);
                notificationDialog.show();
            }
        }
    }

    /**
     * 进入app通知设置界面。
     */
    public static void openAppNotificationSettings(Context mContext) {
        // The target depends on the version. API 26 and up opens the app details screen. API 21 to
        // 25 opens notification settings with package and uid extras. API 19 opens app details
        // through a package: URI. API 9 to 18, and 20, open app details, and API 8 and older name
        // the InstalledAppDetails class directly.
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0及以上
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", mContext.getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings",
                        "com.android.setting.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", mContext.getPackageName());
            }
        }
        // FLAG_ACTIVITY_NEW_TASK is added only in the API 26 and up branch and in the branch below
        // KitKat.
        mContext.startActivity(intent);
    }

    /**
     * 8.0及以上通过反射判断通知权限
     */
    private static boolean isNotificationEnabledApi26(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        // Gets the hidden INotificationManager proxy from NotificationManager.getService and calls
        // areNotificationsEnabledForPackage(package, uid) on it. Any failure along the way is
        // treated as enabled.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = notificationManager.getClass().getDeclaredMethod("getService");
            getService.setAccessible(true);
            Object iNotificationManager = getService.invoke(notificationManager);
            Method areNotificationsEnabled = iNotificationManager.getClass().getDeclaredMethod(
                    "areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            areNotificationsEnabled.setAccessible(true);

            return (Boolean) areNotificationsEnabled.invoke(iNotificationManager, pkg, uid);
        } catch (Exception e) {
            return true;
        }
    }

}
