/*
 * Tests user-centre pieces on a launched game: URL handling in the centre's WebView, the
 * switch-account dialog, notifications and the permission prompt, the test-environment overlay,
 * the ad loading dialog, and MarqueTextView's helpers and HTTP readers. Centre tests open a page
 * with CenterMagnetView.openUrl, find its WebView by walking the content view, and pass URLs
 * straight to that WebView's client, so the return value shows whether the SDK took the URL or
 * left it to the page. Dialog buttons are found by their visible text. The HTTP test serves pages
 * from loopback sockets, one plain and one TLS, using a certificate made by keytool.
 */
package com.lorlenix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.AppTestSupport;
import com.game.MainActivity;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.AdShowHelper;
import com.lorlenix.sdk.ui.CommonDialog;
import com.lorlenix.sdk.ui.SplUtil;
import com.lorlenix.sdk.ui.usercenter.CenterMagnetView;
import com.lorlenix.sdk.ui.usercenter.TestEnv.TestEnvOverlay;
import com.lorlenix.sdk.ui.usercenter.TestEnv.TestFrameLy;
import com.lorlenix.sdk.user.login.LoginViewDialogFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** User-centre URLs, notifications, the test overlay and ad loading, MarqueTextView. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreJobsTest {

    /**
     * Shorthand for the SDK strings the URL prefixes and button labels come from.
     */
    private static String str(String name) {
        return ResourceUtils.getString(name);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button of the dialog that shows this text. */
    private static void click(Dialog dialog, String text) {
        // Whether any text matched is not checked here, so tests assert the dialog's state
        // afterwards.
        clickText(dialog.getWindow().getDecorView(), text);
        AppTestSupport.idleUntil(() -> true, 0);
    }

    private static boolean clickText(View view, String text) {
        // contentEquals compares the text itself, so a styled label still matches; a matching view
        // with no listener returns false and the search moves on to its siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user centre's WebView over the game, or null when the centre is closed. */
    private static WebView centre(MainActivity game) {
        // The first WebView under the content view; null once the centre has been removed.
        return find(game.findViewById(android.R.id.content), WebView.class);
    }

    /** The page asks its WebView to load the URL: true when handleUrl consumed it. */
    private static boolean load(WebView web, String url) {
        // Calls the client's shouldOverrideUrlLoading directly rather than loading the URL, so
        // nothing but the SDK's URL handling runs.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @Test
    public void userCentreUrlsThatAreHandled() {
        MainActivity game = AppTestSupport.launchGame();
        // Activities started during launch are cleared so that each getNextStartedActivity below
        // returns the one started by this URL.
        app().clearNextStartedActivities();
        CenterMagnetView.openUrl("http://127.0.0.1/centre");
        WebView web = centre(game);
        assertEquals("http://127.0.0.1/centre", shadowOf(web).getLastLoadedUrl());

        // The text after the call-phone prefix is the number, and it becomes a tel: URI in a dial
        // intent.
        assertTrue(load(web, str("wy_call_phone_url") + "4001234567"));
        Intent dial = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());

        // The part after the prefix is decoded before it is opened, so the query keeps its "?" and
        // "=".
        assertTrue(load(web, str("wy_open_other_url") + Uri.encode("https://127.0.0.1/news?id=7")));
        Intent browser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1/news?id=7", browser.getDataString());

        assertTrue(load(web, str("app_wx_share") + "invite?code=7"));
        // For the share prefix, the whole URL is handed on as the intent's data, prefix included.
        assertEquals(str("app_wx_share") + "invite?code=7", app().getNextStartedActivity().getDataString());

        // The copied text is decoded from the URL, so "%20" comes out as a space on the clipboard.
        assertTrue(load(web, str("wy_copy_text") + Uri.encode("gift code 42")));
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("gift code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(load(web, str("wy_click_open_center") + "//page?url=" + Uri.encode("http://127.0.0.1/help")));
        // The centre is looked up again rather than read from web, and it has loaded the decoded
        // url parameter.
        assertEquals("http://127.0.0.1/help", shadowOf(centre(game)).getLastLoadedUrl());

        // The close URL removes the centre's WebView from the game.
        assertTrue(load(web, str("wy_app_close")));
        assertNull(centre(game));
    }

    @Test
    public void switchAccountConfirmReachesTheGame() {
        MainActivity game = AppTestSupport.launchGame();
        CenterMagnetView.openUrl("http://127.0.0.1/centre");
        WebView web = centre(game);
        // These are static settings shared with other tests, so they are set just for this test
        // and reset in the finally block.
        SdkConfig.splAppId = "spl-app";
        SdkConfig.splEnabled = true;
        SdkConfig.switchAccountOnLogout = true;
        SplUtil.sessionUid = "1001";
        try {
            // The switch URL only asks first: a CommonDialog is shown and the centre stays open
            // behind it.
            assertTrue(load(web, str("wy_switch_account_url")));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
            assertNotNull(centre(game));

            // Confirming closes the dialog and the centre, clears the session uid, and the game
            // hears a failed login answer and a logout.
            click(dialog, str("wy_game_confirm"));
            assertFalse(dialog.isShowing());
            assertNull(centre(game));
            assertNull(SplUtil.sessionUid);
            AppTestSupport.awaitMessage("LoginResponse=false");
            AppTestSupport.awaitMessage("Logout=true");
            // WySDK.switchAccount: the login view opens on the switch-account page
            AppTestSupport.idleUntil(() -> game.getFragmentManager().findFragmentByTag("1") instanceof LoginViewDialogFrame, 5000);
        } finally {
            // Runs even if a wait fails, so no login view or changed setting carries into later
            // tests.
            WyMiddle.removeLoginView();
            SdkConfig.splAppId = "";
            SdkConfig.splEnabled = false;
            SdkConfig.switchAccountOnLogout = false;
        }
    }

    @Test
    public void urlsLeftToTheWebView() {
        MainActivity game = AppTestSupport.launchGame();
        CenterMagnetView.openUrl("http://127.0.0.1/centre");
        WebView web = centre(game);
        // the popup web view is opened by WyMiddle.analysisUrl and the page still loads
        assertFalse(load(web, str("wy_click_popup_web_view") + "//open?url=" + Uri.encode("http://127.0.0.1/event")));
        // The popup is the newest dialog, and its own WebView loads the decoded url parameter.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1/event", shadowOf(find(popup.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        popup.dismiss();
        // An ordinary page URL is not handled by the SDK, so the WebView loads it itself.
        assertFalse(load(web, "http://127.0.0.1/centre/gifts"));
        // cancelling the switch-account dialog keeps the centre and the session
        assertTrue(load(web, str("wy_switch_account_url")));
        // Cancel leaves the centre open, which is checked next.
        click(ShadowDialog.getLatestDialog(), str("wy_game_cancel"));
        assertNotNull(centre(game));
        // The centre is closed, so it does not stay over the game after this test.
        CenterMagnetView.close();
    }

    @Test
    public void notificationAndPermissionDialog() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        NotificationUtils notifications = new NotificationUtils(game);
        notifications.showNotification("Reward", "Your daily reward is ready",
                BitmapFactory.decodeResource(game.getResources(), ResourceUtils.getResId("wy_iv_user_center", "drawable")));
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // showNotification posts one notification with id 1, and tapping it opens MainActivity.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // the permission dialog only while the system says notifications are off
        Object service = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
        try {
            Dialog before = ShadowDialog.getLatestDialog();
            // While the system reports notifications on, no dialog appears: the newest dialog is
            // still the same object as before.
            systemSaysNotificationsOn(service, true);
            NotificationUtils.showNotificationDialog(game);
            assertTrue(before == ShadowDialog.getLatestDialog());
            systemSaysNotificationsOn(service, false);
            app().clearNextStartedActivities();
            // Activities were cleared first, so the settings intent read after the confirm is the
            // one this dialog started.
            NotificationUtils.showNotificationDialog(game);
        } finally {
            // The original service goes back into the static field even if the checks fail, since
            // later tests read the same field.
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", service);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog, str("wy_game_confirm"));
        assertFalse(dialog.isShowing());
        Intent settings = app().getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Confirming opens this app's details page in system settings, addressed by a package:
        // URI.
        assertEquals("package:" + game.getPackageName(), settings.getDataString());

        // a check that cannot run reads as on from API 26 (no dialog) and as off below it
        Context broken = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        // The broken context returns null for every service; at the default API level the check
        // then reads as on.
        assertTrue(NotificationUtils.areNotificationsEnabled(broken));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so the value is restored in the finally block; at 25 the same
        // broken context reads as off.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertFalse(NotificationUtils.areNotificationsEnabled(broken));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** NotificationUtils asks the system service by reflection; Robolectric's stand-in answers false. */
    private static void systemSaysNotificationsOn(Object real, boolean on) throws ClassNotFoundException {
        // The interface is loaded by name because the code does not compile against it.
        Class<?> service = Class.forName("android.app.INotificationManager");
        // The proxy answers only the per-package enabled check with the given value; every other
        // call is forwarded to the real service.
        Object answer = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> method.getName().equals("areNotificationsEnabledForPackage") ? on : method.invoke(real, args));
        // NotificationManager keeps the service in this static field, so replacing it changes what
        // every later lookup gets.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", answer);
    }

    @Test
    public void testOverlayAndAdLoading() {
        MainActivity game = AppTestSupport.launchGame();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The overlay is a shared instance; attaching to the game puts its frame under the content
        // view, and show makes it visible.
        TestEnvOverlay overlay = TestEnvOverlay.getInstance().attachToActivity(game).show();
        TestFrameLy mark = find(content, TestFrameLy.class);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(str("wy_test_env_mark"), find(mark, TextView.class).getText().toString());
        // hide only makes the frame GONE; it stays attached.
        overlay.hide();
        assertEquals(View.GONE, mark.getVisibility());
        // Moved to a container that is not in a window, after the container was cleared; removed from there too.
        FrameLayout other = new FrameLayout(game);
        // A null container is accepted, and the next call moves the frame into a FrameLayout that
        // is not attached to any window.
        overlay.attachToContainer(null).attachToContainer(other);
        assertSame(other, mark.getParent());
        overlay.remove();
        // remove takes effect through later looper work, so the test waits up to 2000 ms for the
        // frame to lose its parent.
        AppTestSupport.idleUntil(() -> mark.getParent() == null, 2000);
        assertNull(find(content, TestFrameLy.class));
        // The removed frame's children are cleared as well, leaving it empty.
        assertEquals(0, mark.getChildCount());
        // The shared overlay ends the test with no container.
        overlay.attachToContainer(null);

        // showAd shows a loading dialog at once, and hideAd dismisses it.
        AdShowHelper.getInstance().showAd(game, "reward");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        AdShowHelper.getInstance().hideAd();
        assertFalse(loading.isShowing());
    }

    @Test
    public void marqueeAndReaders() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        MarqueTextView marquee = new MarqueTextView(game);
        marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // The view reports focus without ever taking it; a MARQUEE TextView scrolls only while it
        // is focused or selected.
        assertTrue(marquee.isFocused());

        File file = File.createTempFile("wy-read", ".txt");
        Files.write(file.toPath(), "a\nb".getBytes(StandardCharsets.UTF_8));
        // Each line is returned with "\n" after it, so a file without a final newline gains one; a
        // directory path reads as "".
        assertEquals("a\nb\n", MarqueTextView.readFile(file.getPath()));
        assertEquals("", MarqueTextView.readFile(file.getParent()));
        assertTrue(MarqueTextView.readUserAgreement().startsWith("User Agreement"));
        assertEquals("Sample text of the SDK raw resource.\n", MarqueTextView.readRawResource("wy_raw_sample"));

        EditText edit = new EditText(game);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(edit);
        MarqueTextView.bindFocusHideKeyboard(edit);
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The focus listener is called directly: losing focus hides the soft keyboard.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void httpGetAndDownloadSecureOnLoopback() throws Exception {
        // Port 0 on loopback gets a free local port with a backlog of 5, so nothing outside the
        // machine can connect.
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        serve(plain, "plain page");
        assertEquals("plain page", MarqueTextView.httpGet("http://127.0.0.1:" + plain.getLocalPort() + "/a"));

        // a self-signed loopback certificate, trusted through TlsSocketFactory
        File store = new File(Files.createTempDirectory("wy").toFile(), "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "tls", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // Exit code 0 means the keystore exists before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // The server presents the keystore's key; the null arguments take the default trust and
        // random source.
        server.init(keys.getKeyManagers(), null, null);
        ServerSocket secure = server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        serve(secure, "secure page");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust built from the same store accepts exactly this self-signed certificate.
        trust.init(keyStore);
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is shared by every HttpsURLConnection, so the old one is saved first
        // and restored in the finally block.
        HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory((X509TrustManager) trust.getTrustManagers()[0]));
        try {
            String url = "https://127.0.0.1:" + secure.getLocalPort() + "/b";
            // Both readers return the whole body, although the server sends it in two parts.
            assertEquals("secure page", MarqueTextView.downloadSecure(url));
            assertEquals("secure page", MarqueTextView.httpGet(url));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
        // downloadSecure takes https only: a plain URL gives the error text, not the page
        assertFalse("plain page".equals(MarqueTextView.downloadSecure("http://127.0.0.1:" + plain.getLocalPort() + "/a")));
        // Closing the sockets ends both server loops, since accept then fails and isClosed becomes
        // true.
        plain.close();
        secure.close();
    }

    /** Answers every connection with a 200 and the body in two parts, until the socket is closed. */
    private static void serve(final ServerSocket socket, final String body) {
        Thread thread = new Thread(() -> {
            // One connection at a time until the socket is closed; the try-with-resources closes
            // each client after its answer.
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    InputStream in = client.getInputStream();
                    // matched counts how much of the blank line ending the headers has been read;
                    // a '\r' that breaks a match starts a new one, so "\r\n\r\r\n\r\n" gives 1, 2,
                    // 3, then 1, 2, 3, 4.
                    int matched = 0;
                    while (matched < 4) {
                        int b = in.read();
                        if (b < 0) {
                            break;
                        }
                        matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
                    }
                    // Content-Length counts the UTF-8 bytes, not the characters, and Connection:
                    // close tells the client not to reuse the socket.
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // the body comes in two parts, as a slow network delivers it
                    out.write(bytes, 0, bytes.length / 2);
                    // The first half is flushed before the pause so the client really gets it 200
                    // ms before the rest.
                    out.flush();
                    Thread.sleep(200);
                    // The second part is length - length / 2, so odd lengths split unevenly:
                    // "secure page" is 11 bytes and goes as 5 then 6.
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                    out.flush();
                } catch (Exception ignored) {
                    // closed by the test, or a client that gave up
                }
            }
        });
        // A daemon thread does not keep the JVM alive if a socket is never closed.
        thread.setDaemon(true);
        thread.start();
    }
}
