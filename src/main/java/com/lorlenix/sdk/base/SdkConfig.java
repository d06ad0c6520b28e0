/*
 * Every value is a public static field, so there is one copy for the whole process and any class
 * reads or writes it directly. Nothing here resets them, so a value stays until something
 * overwrites it. Strings start as empty text and flags as false, so code that reads before init
 * sees those rather than null.
 */
package com.lorlenix.sdk.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's settings and session. WySDK.init fills the settings from the init reply's "config"
 * object, whose keys are these field names; the login fills the session.
 */
public class SdkConfig {

    // 应用
    public static String appId = "";
    public static String packageId = "";
    public static String servicePhone = "";
    public static String language = "";
    public static String logoImageUrl = "";

    // 当前登录
    public static String uid = "";
    public static String account = "";
    public static String token = "";
    public static String userId = "";
    public static String mobileBind = "";
    public static String accountId = "";
    public static boolean isSubscribe = false;
    public static boolean showSubscribe = false;

    // 登录界面
    public static boolean autoGuestLoginEnabled = false;
    public static boolean pendingAutoGuestLogin = false;
    public static boolean autoSelectSingleLoginMethod = false;
    public static boolean forceFirstLogin = false;
    public static boolean removeLoginView = false;
    public static boolean switchAccountOnLogout = false;
    public static String configAccount = "";
    public static String configPassword = "";

    // 用户中心
    public static boolean splEnabled = false;
    public static String splAppId = "";

    // Facebook
    public static boolean fbEnabled = false;
    /**
     * One list instance is created at class load and shared by every reader, so changes made to it
     * are seen wherever it is read.
     */
    public static List<String> loginPermissions = new ArrayList<>();
    public static String purchaseReportKey = "";
    /**
     * FusionManager.onInviteDialogFailed sends this after the app name and a space as the
     * Messenger invite text.
     */
    public static String facebookPageUrl = "";

    // Firebase
    public static boolean firebaseEnabled = false;
    public static String firebaseStartEventName = "";
    public static String firebaseUserEventName = "";
    public static String firebasePurchaseEventName = "";

    // AppsFlyer
    public static boolean appsFlyerEnabled = false;
    public static String appsFlyerDevKey = "";
    public static String appsFlyerStartEventName = "";
    public static String appsFlyerUserEventName = "";
    public static String appsFlyerPurchaseEventName = "";

    // Adjust
    public static boolean adjustEnabled = false;
    public static String adjustAppToken = "";
    /** Format "(id,i1,i2,i3,i4)". */
    public static String adjustAppSecret = "";
    public static String adjustId = "";
    public static String googleAdId = "";
    public static String initEventToken = "";
    public static String loginEventToken = "";
    public static String registerEventToken = "";
    public static String revenueEventToken = "";
    public static String retentionEventToken = "";
    public static String milestoneEventToken = "";
    public static String tutorialEventToken = "";
    public static String taAccountId = "";
    public static String taDistinctId = "";

    // 渠道
    public static boolean skipReferrerDetails = false;
    public static String xiaoMiPayNotifyUrl = "";
}
