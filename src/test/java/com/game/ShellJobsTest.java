/*
 * Drives MainActivity the way the engine does. Each test launches the game through AppTestSupport
 * against the local SdkServer, then sends JSON key/value messages to jniPlatformMessage or calls
 * its jni and key methods directly. It checks what Robolectric records (windows, dialogs, started
 * intents, permission requests, files, preferences) and the "key=value" messages collected by
 * Engine. Every test starts from a fresh launch, because launchGame clears MainActivity's static
 * instance and Engine's log. Shared statics a test changes, such as the server's init failure or
 * ProtocolKey's init status, are reset in finally blocks so later tests see the defaults.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.core.GameLayout;
import com.core.WebViewActivity;
import com.lorlenix.sdk.api.WySDK;
import com.nslm.th.game.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The game shell's jobs, each through MainActivity as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Builds the same {"key", "value"} JSON the engine sends and returns jniPlatformMessage's
     * direct reply ("true"/"false" for the microphone). The single looper flush that follows lets
     * work the message posted to the main thread run before the caller asserts.
     */
    private static String send(MainActivity game, String key, String value) throws Exception {
        String result = game.jniPlatformMessage(new JSONObject().put("key", key).put("value", value).toString());
        AppTestSupport.idleUntil(() -> true, 0);
        return result;
    }

    /**
     * Scans every message and keeps the last match, so a later reply wins over an earlier one;
     * null when nothing matches.
     */
    private static String lastWith(String prefix) {
        String found = null;
        for (String message : AppTestSupport.received()) {
            if (message.startsWith(prefix)) {
                found = message;
            }
        }
        return found;
    }

    /**
     * Only direct children of GameLayout are searched, and the first EditText found is taken.
     */
    private static EditText editText(GameLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                return (EditText) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no edit field");
    }

    /**
     * Depth-first search by exact button text, returning the first match, or null when nothing
     * matches.
     */
    private static View findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void splashThenMainActivity_secondGameActivityFinishes() {
        AppTestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(R.id.launcher_root, ((View) AppTestSupport.contentOf(splash)).getId());
        // At 2.9 s the splash has started nothing yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Another 0.2 s passes the 3 s mark, so the splash's start of MainActivity has now been
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity game = AppTestSupport.launchGame();
        // Only create runs, which is enough for a second MainActivity to see the first one and
        // finish itself.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(second.get().isFinishing());
        // Destroying the duplicate leaves the running game and its process alone.
        second.destroy();
        assertFalse(game.isFinishing());
    }

    @Test
    public void initSuccess_buildsGameLayoutAndPlatform() {
        MainActivity game = AppTestSupport.launchGame();
        assertTrue(AppTestSupport.contentOf(game) instanceof GameLayout);
        assertNotNull(game.mPlatform);
        // Platform's device-state receiver hands changes to the game.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AppTestSupport.awaitMessage("Battery=37");
    }

    @Test
    public void initFailure_showsLauncherAndExitDialog() {
        // The server is shared by the whole JVM, so the finally block below turns failing init off
        // again even when an assertion fails.
        AppTestSupport.server().setFailInit(true);
        try {
            MainActivity game = AppTestSupport.startGame();
            AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(game.getString(R.string.sdk_init_fail), shadowOf(dialog).getMessage().toString());
            // After a failed init the launcher view stays as content instead of the GameLayout.
            assertEquals(R.id.launcher_root, ((View) AppTestSupport.contentOf(game)).getId());
        } finally {
            AppTestSupport.server().setFailInit(false);
        }
    }

    @Test
    public void renderViewBroadcast_sendsChannelSettings() {
        AppTestSupport.launchGame();
        String packageId = WySDK.getWyPackageId();
        AppTestSupport.awaitMessage("ChannelID=" + packageId);
        List<String> received = AppTestSupport.received();
        // Both presence and order are checked. indexOf gives each message's first position, which
        // must be later than the previous one; with positions 2, 5, 6 the loop passes, but a
        // message found at 4 after one at 5 fails.
        String[] expected = {"LoginVerify=true", "ChannelName=XXGame", "GMMode=false", "HasSDKExit=false",
                "EnterSvrLimit=true", "SubChannel=" + packageId, "ChannelID=" + packageId};
        int last = -1;
        for (String message : expected) {
            int at = received.indexOf(message);
            assertTrue(message + " after the one before in " + received, at > last);
            last = at;
        }
    }

    @Test
    public void softKeyboard_openTypeClose() {
        MainActivity game = AppTestSupport.launchGame();
        GameLayout layout = (GameLayout) AppTestSupport.contentOf(game);
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The trailing NUL is not expected in the field, which must show "name". 8 is expected as
        // the LengthFilter's maximum and 2 as the cursor position; the last argument is not
        // asserted.
        game.jniOpenSoftKeyboard("name\0", 8, 2, 0);
        AppTestSupport.idleUntil(() -> true, 0);
        EditText edit = editText(layout);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("name", edit.getText().toString());
        assertEquals(2, edit.getSelectionStart());
        assertEquals(8, ((InputFilter.LengthFilter) edit.getFilters()[0]).getMax());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Typing into the field should send the whole new text, "name" plus "s!", to the engine.
        edit.getText().append("s!");
        AppTestSupport.awaitMessage("text=names!");

        // Closing hides the field (GONE) and the soft input together.
        game.jniCloseSoftKeyboard();
        AppTestSupport.idleUntil(() -> true, 0);
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void clipboardBrightnessFpsHardwareMicrophone() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        // The direct engine call and the CopyText message must both reach the same clipboard.
        game.CopyText("from engine");
        assertEquals("from engine", game.ClipboardText());
        send(game, "CopyText", "from message");
        assertEquals("from message", game.ClipboardText());

        // A value from 0 to 1 is expected to be used as the brightness fraction itself.
        send(game, "SetScreenBright", "0.5");
        assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 0.001f);
        // 51 is expected to give 0.2, which is 51 out of 255.
        send(game, "SetScreenBright", "51");
        assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);
        // A non-number must leave the previous 0.2 in place.
        send(game, "SetScreenBright", "bright");
        assertEquals(0.2f, game.getWindow().getAttributes().screenBrightness, 0.001f);

        send(game, "MaxFPS", "30");
        send(game, "MaxFPS", "fast");
        // The invalid "fast" must not produce a later MaxFPS= message, so the last one is still
        // the reply to 30.
        assertEquals("MaxFPS=30", lastWith("MaxFPS="));

        send(game, "CpuInfo", "");
        // The reply's payload is the JSON after "CpuInfo="; only its fields are checked, not their
        // values.
        JSONObject cpu = new JSONObject(lastWith("CpuInfo=").substring("CpuInfo=".length()));
        assertTrue(cpu.getInt("cores") > 0);
        assertTrue(cpu.has("maxFreq") && cpu.has("abi"));
        send(game, "MemInfo", "");
        JSONObject mem = new JSONObject(lastWith("MemInfo=").substring("MemInfo=".length()));
        assertTrue(mem.has("totalMem") && mem.has("availMem"));

        // Without RECORD_AUDIO the microphone cannot open, and the reply is "false".
        assertEquals("false", send(game, "OpenMicrophone", ""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("true", send(game, "OpenMicrophone", ""));
        assertEquals("true", send(game, "CloseMicrophone", ""));
        // Opening again after a close must also succeed.
        assertEquals("true", send(game, "OpenMicrophone", ""));
        // Closed at the end, so the microphone does not stay open after the test.
        send(game, "CloseMicrophone", "");
    }

    @Test
    public void setLanguage_nextInitCarriesIt() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        send(game, "SetLanguage", "th");
        // The language is persisted as "Language" in prefs.xml, where a new launch can read it.
        assertEquals("th", game.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE).getString("Language", ""));
        // launchGame clears the static instance, so this is a new MainActivity, and its init
        // message must carry "th".
        MainActivity next = AppTestSupport.launchGame();
        assertNotSame(game, next);
        AppTestSupport.awaitMessage("init=th");
    }

    @Test
    public void openShare_permissionGranted_savesScreenshot() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send(game, "OpenShare", "{\"shareText\":\"look\"}");
        // The screenshot is expected as exactly one non-empty .png under the app's gameImage
        // external files directory.
        File[] files = game.getExternalFilesDir("gameImage").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".png") && files[0].length() > 0);
    }

    @Test
    public void openShare_permissionDenied_noScreenshot() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send(game, "OpenShare", "{\"shareText\":\"look\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // The request is expected under code 469. The denial is then replayed with that same code
        // and the requested permissions, as the system would deliver it.
        assertEquals(469, request.requestCode);
        game.onRequestPermissionsResult(469, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppTestSupport.idleUntil(() -> true, 0);
        // On denial a dialog should explain the need for the storage permission.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.write_external_storage_permission_setting),
                shadowOf(dialog).getMessage().toString());
        File[] files = game.getExternalFilesDir("gameImage").listFiles();
        // listFiles returns null when the directory was never created, which also counts as "no
        // screenshot".
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void openUrlAndWebView() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        // Empties the queue of started intents, so the next read returns only what OpenURL
        // started.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // earlier starts are not this job's
        }
        String url = AppTestSupport.server().baseUrl() + "page";
        // The padded URL is expected to be trimmed before it is opened.
        send(game, "OpenURL", " " + url + " ");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        send(game, "OpenWebView", url);
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // WebViewActivity receives the URL in the "data" extra, and the page must load exactly
        // that URL.
        assertEquals(url, web.getStringExtra("data"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = (WebView) AppTestSupport.contentOf(page);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Back on the page finishes the activity instead of moving back through the web history.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backVolumeGameInitSuccessExit() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        // onKeyDown must consume Back and pass it to the engine as "Back=true" without finishing
        // the game.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppTestSupport.awaitMessage("Back=true");
        assertFalse(game.isFinishing());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, one volume-up gives 6 and two volume-downs give 4, so each key press
        // moves the music stream by exactly one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        try {
            // "true" sets the flag, and any other text such as "no" clears it.
            send(game, "GameInitSuccess", "true");
            assertTrue(ProtocolKey.getGameInitStatus());
            send(game, "GameInitSuccess", "no");
            assertFalse(ProtocolKey.getGameInitStatus());
        } finally {
            // ProtocolKey's status is static and outlives this test, so it is reset even when an
            // assertion fails.
            ProtocolKey.setGameInitStatus(false);
        }

        // Exit asks through the SDK's dialog; confirming ends the game.
        send(game, "Exit", "");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The confirm text is looked up by resource name in the app package, and then the dialog's
        // button with that exact text is found.
        String confirm = game.getString(game.getResources().getIdentifier("wy_game_confirm", "string", game.getPackageName()));
        assertFalse(game.isFinishing());
        findButton(dialog.getWindow().getDecorView(), confirm).performClick();
        // Finishing may be posted, so the looper keeps running for up to 5 s until it happens.
        AppTestSupport.idleUntil(game::isFinishing, 5000);
    }

    @Test
    public void deviceId_stableAcrossCallsAndLaunches() throws Exception {
        // A fixed ANDROID_ID means both launches see the same device value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2c9a41d07be318");
        // A new process starts without the cached id.
        Field cached = Channel.class.getDeclaredField("uuid");
        cached.setAccessible(true);
        cached.set(null, null);
        MainActivity game = AppTestSupport.launchGame();
        String id = game.mChannel.getDeviceID(game);
        // A second call in the same process must return the same id.
        assertEquals(id, game.mChannel.getDeviceID(game));
        // The next launch reads it back from device_id.xml.
        cached.set(null, null);
        MainActivity next = AppTestSupport.launchGame();
        assertEquals(id, next.mChannel.getDeviceID(next));
        // The id must also be stored under "device_id" in device_id.xml.
        assertEquals(id, next.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null));
    }
}
