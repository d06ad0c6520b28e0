/*
 * Holds the string constants that MainActivity and the Channel use as message keys and replies,
 * plus one process-wide flag that records whether the game reported init success.
 */
package com.game;

public class ProtocolKey {
    public static final String KEY_GAME = "game";
    public static final String KEY_PLATFORM = "platform";

    /**
     * MainActivity.jniPlatformMessage returns TRUE as its reply in all cases except
     * OpenMicrophone.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
     // 渠道相关
    public static final String GAME = "sgdts";
    public static final String SDK_CHANNEL_NAME = "XXGame";
    public static final String PLATFORM = "Android";

    /**
     * The method name that MainActivity's Channel listener matches to build the layout and
     * Platform.
     */
    public static final String SDK_INIT_SUCCESS = "SDK_INIT_SUCCESS";
    
    public final static String LANGUAGE_KEY = "Language";
    public final static String PrefsFile = "prefs.xml";
    
    public final static String ACTION_LoginVerify = "LoginVerify";
    public final static String ACTION_LoginResponse = "LoginResponse";
    public final static String ACTION_Logout = "Logout";
    public final static String ACTION_PayExtData = "PayExtData";
    public final static String ACTION_LoginExtData = "LoginExtData";
    public final static String ACTION_ChannelName = "ChannelName";
    public final static String ACTION_Sub_ChannelName = "SubChannel";
    public final static String ACTION_IsAdult = "IsAdult";
    public final static String ACTION_IsBindIDCard = "IsBindIDCard";
    public final static String ACTION_EnterSvrLimit = "EnterSvrLimit";
    public final static String ACTION_HasSDKExit="HasSDKExit";
    public final static String ACTION_GMMODE="GMMode";

    /**
     * Starts false. It is set only through the GameInitSuccess message, and because it is static
     * it lasts until MainActivity.onDestroy ends the process.
     */
    private static Boolean GAME_INIT_STATUS = false;

    public static void setGameInitStatus(boolean status){
        GAME_INIT_STATUS = status;
    }

    public static Boolean getGameInitStatus(){
        return GAME_INIT_STATUS;
    }
}
