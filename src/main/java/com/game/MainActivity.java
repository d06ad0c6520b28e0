/*
 * Hosts the native game on Android: a static initializer loads the native library, and onCreate
 * hands this activity and the asset manager to native code before creating the Channel. The game
 * layout and Platform are built only when the Channel's listener reports SDK_INIT_SUCCESS. After
 * that, native code drives the UI through the jni methods. jniPlatformMessage takes a JSON
 * key/value message and routes it to the Channel, the Platform or the layout. A static reference
 * keeps a single running instance: a duplicate finishes at once, and the real instance forwards
 * lifecycle events, tears everything down and ends the process in onDestroy.
 */
package com.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.core.GameLayout;
import com.core.Platform;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    protected static final String TAG = "GamePlatform";
    /**
     * Holds the first instance to reach onCreate. onCreate compares against it to finish
     * duplicates, and onDestroy compares against it to skip teardown for them.
     */
    private static MainActivity mActivity = null;
    /**
     * Stays null until the SDK reports init success and frameOption builds it, so most users check
     * it for null first.
     */
    private GameLayout mGameLayout = null;
    protected Channel mChannel = null;
    /**
     * Built in platformOption from the current mGameLayout, so it must be created after
     * frameOption.
     */
    protected Platform mPlatform = null;

    static {
        // Runs once, when the class loads, so the native methods declared below are bound before
        // any instance calls them.
        System.loadLibrary("Client");
    }

    public void jniOpenSoftKeyboard(final String text,final int length,final int caret,final int type){
        // Posted to the UI thread because view and keyboard work must run there; the caller may be
        // on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"openSoftKeyboard()::text="+text+";length="+length+";caret="+caret
                        +";type="+type);
                String text_ = "";
                // Removes one trailing zero byte that a C-style string may carry. For example,
                // "ab\0" gives bytes 61 62 00; tmp keeps the first two, giving "ab". Only one
                // terminator is removed, and both conversions use the default charset.
                if (text != null && text.length() > 0) {//字符串整理
                    byte [] bytes = text.getBytes();
                    byte [] tmp = null;
                    if (bytes[bytes.length - 1]=='\0') {
                        tmp = new byte[bytes.length-1];
                        for (int i = 0; i < bytes.length-1; i++) {
                            tmp[i] = bytes[i];
                        }
                        text_ = new String(tmp);
                    }else{
                        text_ = text;
                    }
                }else{
                    // Null or empty input opens the keyboard with an empty string.
                    text_ = new String();
                }

                // A request that arrives before the layout exists is dropped.
                if(mGameLayout!=null){
                    mGameLayout.openSoftKeyboard(text_,length,caret,type);
                }
            }
        });
    }

    public void jniCloseSoftKeyboard(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"jniCloseSoftKeyboard()");
                if(mGameLayout!=null){
                    mGameLayout.closeSoftKeyboard();
                }
            }
        });
    }

    /**
     * Implemented in the loaded native library; activityOption and assetsOption call the first and
     * third of these during onCreate, and onDestroy calls the second.
     */
    protected native void nativeSetMainActivity(MainActivity activity);

    protected native void nativeReleaseMainActivity();

    protected native void nativeSetAssetsManager(AssetManager mgr);


    public void CopyText(final String text) {
        Log.d(TAG, "copyTextToSys >>> " + text);
        // Failures, such as a missing clipboard service, are printed and swallowed, so the caller
        // gets no error.
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("game", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first clip item. It returns "" when there is no clip, the clip has
     * no items, or anything throws; a non-text item whose getText is null also ends in the catch.
     */
    public String ClipboardText() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getPrimaryClip() != null) {
                if (clipboard.getPrimaryClip().getItemCount() > 0) {
                    return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only forwards to super; all of the game's setup happens in the one-argument onCreate.
     */
    public void onCreate(android.os.Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return super.openOrCreateDatabase(name, mode, factory, errorHandler);
    }

    public String jniPlatformMessage(String content) {
        try {
            Log.d(TAG, "jniPlatformMessage() param : " + content);
            // The message is a JSON object. "key" is required, and getString throws when it is
            // missing, which lands in the outer catch. "value" is optional, and optString yields
            // "" when it is absent.
            JSONObject jsonObj = new JSONObject(content);
            String key = jsonObj.getString("key");
            String val = jsonObj.optString("value");
            // OpenMicrophone is the only key whose reply comes from the Platform; every other
            // path, including unknown keys, falls through to TRUE.
            if ("OpenMicrophone".equals(key)) {
                return mPlatform.openMicrophone();
            } else if ("CloseMicrophone".equals(key)) {
                mPlatform.closeMicrophone();
            } else if ("OpenLogin".equals(key)) {
                mChannel.openLogin();
            } else if ("OpenPay".equals(key)) {
                mChannel.openPay(val);
            } else if ("SwitchAccount".equals(key)) {
                mChannel.switchAccount();
            } else if ("SyncChannelInfo".equals(key)) {
                mChannel.syncChannelInfo(val);
            } else if ("OpenCustomerSystem".equals(key)) {
                mChannel.openCustomerSystem(val);
            } else if ("OpenUserSystem".equals(key)) {
                mChannel.openUserSystem(val);
            } else if ("OpenCommunitySystem".equals(key)) {
                mChannel.openCommunitySystem(val);
            } else if ("OpenQuestionWeb".equals(key)) {
                mChannel.openQuestionWeb(val);
            } else if ("OpenShare".equals(key)) {
                mChannel.openShare(val);
            } else if ("OpenAppReview".equals(key)) {
                mChannel.openAppReview(val);
            } else if ("Exit".equals(key)) {
                mChannel.exitGame(val);
            } else if ("SetLanguage".equals(key)) {
                mChannel.changeLanguage(val);
            } else if ("SDKExtData".equals(key)) {
                mChannel.syncSDKExtData(val);
            } else if ("GetGooglePayInfo".equals(key)) {
                mChannel.getGooglePayInfo(val);
            } else if ("BindAccount".equals(key)) {
                mChannel.bindAccount(val);
            } else if ("OpenURL".equals(key)) {
                mChannel.openURL(val);
            } else if ("OpenWebView".equals(key)) {
                mChannel.openWebView(val);
            } else if ("CopyText".equals(key)) {
                mPlatform.copyText(val);
            } else if ("SetScreenBright".equals(key)) {
                mPlatform.setScreenBrightness(val);
            } else if ("MaxFPS".equals(key)) {
                // The inner catch keeps a non-numeric value from reaching the outer "Invalid
                // param" log. For example, value "60" calls setFPS(60), while "abc" only prints a
                // stack trace.
                try {
                    int fps = Integer.parseInt(val);
                    mGameLayout.setFPS(fps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("CpuInfo".equals(key) || "MemInfo".equals(key)) {
                // Both hardware queries share one call, and the key is passed on so Platform can
                // tell them apart.
                mPlatform.getHardware(key, val);
            }else if ("Logout".equals(key)){
                mChannel.logout();
            }else if("GameInitSuccess".equals(key)){
                try{
                    // parseBoolean returns true only for "true", ignoring case, and false for
                    // anything else, including "" or "1".
                    ProtocolKey.setGameInitStatus(Boolean.parseBoolean(val));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any exception thrown while parsing or dispatching is logged here, and the caller
            // still receives TRUE.
            Log.e(TAG, "jniPlatformMessage() Invalid param : " + content);
            e.printStackTrace();
        }
        return ProtocolKey.TRUE;
    }

    /**
     * Called on focus changes, on resume and when the render view gains focus, because the system
     * can show the bars again.
     */
    private void hideNavigationBar(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // On API 12–18 it only hides the navigation bar. From API 19 on, sticky immersive mode
        // also hides the status bar and lays out behind both, so a swipe shows the bars only
        // briefly.
        if (Build.VERSION.SDK_INT>11 && Build.VERSION.SDK_INT<19){
            View v = this.getWindow().getDecorView();
            if(v!=null){
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }else if (Build.VERSION.SDK_INT>=19){
            View v = getWindow().getDecorView();
            if (v!=null){
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    protected void windowOption() {
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before any content is set, which is why onCreate calls
        // this before channelOption; frameOption calls setContentView later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        win.setFormat(PixelFormat.RGB_565);
    }

    /**
     * The layout is created once, using the value the SDK passed with its success callback. A
     * repeated success callback reuses the layout but registers the focus listener and sets the
     * content again.
     */
    protected void frameOption(final String successCallbackValue) {
        if (this.mGameLayout == null) {
            this.mGameLayout = new GameLayout(this,successCallbackValue);
        }
        mGameLayout.setOnRenderViewFocusListener(new GameLayout.OnRenderViewFocusListener() {
            @Override
            public void onHasFocus(View view) {
                // When the render view regains focus, the bars are hidden again and any open soft
                // keyboard is closed.
                hideNavigationBar();
                jniCloseSoftKeyboard();
            }
        });
        setContentView(this.mGameLayout);
    }

    // screen size changed
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(TAG, "onConfigurationChanged" + newConfig.screenWidthDp + "-" + newConfig.screenHeightDp);
        super.onConfigurationChanged(newConfig);

        if (mChannel != null) {
            mChannel.onConfigurationChanged(newConfig);
        }
    }

    //初始化渠道
    protected void channelOption(Bundle savedInstanceState){
        if (this.mChannel == null) {
            // Created once per activity. Its listener is the point where SDK results enter the
            // game.
            this.mChannel = new Channel(this,new Channel.SDKListener(){
                @Override
                public void callback(String methodName, String param) {
                    if (ProtocolKey.SDK_INIT_SUCCESS.equals(methodName)) {
                        // frameOption must come first, because platformOption builds Platform from
                        // the layout that frameOption creates.
                        frameOption(param);
                        platformOption();
                    } else {
                        if(mGameLayout!=null){
                            // Any other SDK result is passed to the game layout. Results that
                            // arrive before the layout exists are only logged, and so they are
                            // lost.
                            mGameLayout.gameMessage(methodName,param);
                        }else{
                            Log.e(TAG,"mainactivity error :: key = "+methodName+";value = "+param);
                        }
                    }
                }
            });
        }
        // Called on every channelOption call, with the same bundle that onSaveInstanceState lets
        // the Channel fill.
        this.mChannel.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mChannel.onSaveInstanceState(outState);
    }

    protected void platformOption() {
        if (this.mPlatform == null) {
            this.mPlatform = new Platform(this, mGameLayout);
        }
        // Registered on every call; onDestroy makes the matching unregisterReceiver call.
        this.mPlatform.registerReceiver();
    }

    protected void assetsOption() {
        this.nativeSetAssetsManager(this.getAssets());
    }

    protected void activityOption() {
        this.nativeSetMainActivity(this);
    }

    // Android Activity life cycle method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainActivity oncreate() " + this.toString());
        // A second instance finishes and returns before any setup, so it never touches native
        // code, the Channel or the window.
        if (mActivity != null && !mActivity.equals(this)) {
            Log.d(TAG, "Warning!Reduplicate game activity was detected."
                    + "Activity will finish immediately.");
            this.finish();
            return;
        } else {
            mActivity = this;
        }

        // window option
        this.windowOption();

        // activity option
        this.activityOption();

        // assets option
        this.assetsOption();

        // channel option; frame and platform are set up once the SDK reports init success
        this.channelOption(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        hideNavigationBar();
        if(this.mChannel!=null){
            this.mChannel.onWindowFocusChanged(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Fetched lazily by onResume, onPause and onKeyDown; it is static, so every instance shares
     * it.
     */
    private static AudioManager audioMgr = null;

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MainActivity onResume() " + this.toString());
        
        if(audioMgr == null){
        	audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
        }
        // Takes transient audio focus with no listener on each resume; onPause gives it up with
        // the same null listener.
        audioMgr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        
        if (this.mGameLayout != null) {
            this.mGameLayout.onResume();
        }
        if (this.mChannel != null) {
            this.mChannel.onResume();
        }

        hideNavigationBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "MainActivity onStop() " + this.toString());
        if (this.mGameLayout != null) {
            this.mGameLayout.onStop();
        }

        if (this.mChannel!=null){
            this.mChannel.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(MainActivity.audioMgr == null){
        	MainActivity.audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
        }
        // Paired with the request in onResume.
        MainActivity.audioMgr.abandonAudioFocus(null);
        Log.d(TAG, "MainActivity onPause() " + this.toString());
        if (this.mChannel != null) {
            this.mChannel.onPause();
        }
    }

    @Override 
    public void onDestroy() {
        Log.d(TAG, "MainActivity onDestroy() " + this.toString());
        // A duplicate instance finished in onCreate; the running game keeps its native reference
        // and its process.
        if (mActivity != this) {
            super.onDestroy();
            return;
        }
        // Teardown order: stop broadcasts, destroy the layout, drop the native activity reference,
        // then destroy the Channel; after that the fields are cleared.
        if (this.mPlatform != null) {
            this.mPlatform.unregisterReceiver();
        }
        if (this.mGameLayout != null) {
            this.mGameLayout.onDestroy();
        }
        this.nativeReleaseMainActivity();
        if (this.mChannel != null) {
            this.mChannel.onDestroy();
        }
        this.mGameLayout = null;
        this.mChannel = null;
        this.mPlatform = null;

        super.onDestroy();
        // Ends the process, so static state such as mActivity, audioMgr and the game-init flag
        // starts fresh on the next launch.
        System.exit(0);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "MainActivity onRestart() " + this.toString());
        if (this.mChannel != null) {
            this.mChannel.onRestart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "MainActivity onStart() " + this.toString());
        if (this.mChannel != null) {
            this.mChannel.onStart();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if(mChannel!=null){
            mChannel.onNewIntent(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        if(mChannel!=null){
            mChannel.attachBaseContext(newBase);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mChannel != null) {
            this.mChannel.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mChannel != null) {
            this.mChannel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            // Back is consumed here and goes to the Channel's exit flow instead of finishing the
            // activity.
            case KeyEvent.KEYCODE_BACK:
                mChannel.exit();
                return true;
            case KeyEvent.KEYCODE_DEL:
            // Delete and menu keys are swallowed so they have no effect in the game.
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:

                if (audioMgr == null) {
                    audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                // Moves the music stream up one step from its current level and shows the system
                // volume UI; for example, 7 becomes 8. Volume down does the same with -1.
                int soundIncrease = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, soundIncrease, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                if (audioMgr == null) {
                    audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                int soundDecrease = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, soundDecrease, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed(){
        // Super runs first, and then the Channel is notified.
        super.onBackPressed();
        if (mChannel!=null){
            mChannel.onBackPressed();
        }
    }
}
