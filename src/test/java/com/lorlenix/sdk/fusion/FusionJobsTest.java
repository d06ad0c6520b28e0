/*
 * Robolectric tests of the fusion layer, in which third-party libraries are stubs. Each stub lets
 * a test script a user or purchase (setScreenUser, addOwnedPurchase) and record what the SDK sent
 * to it (events()). Login tests send OpenLogin, click a method button by its label, then hand
 * results back to the started activities through receiveResult. Heard wraps a CallBackListener to
 * record outcomes and to poll for them. Server paths are counted with count(), and tracker events
 * are measured from a saved list size with since(). Static listeners on WySDK and WyMiddle are
 * replaced inside the tests.
 */
package com.lorlenix.sdk.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.game.AppTestSupport;
import com.game.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.ld.sdk.LDSdkManager;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.WySDK;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.info.WyUserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.user.login.LoginViewDialogFrame;
import com.lorlenix.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.engine.Engine;

/** Third-party logins, Play billing, trackers and Facebook sharing. */
@RunWith(RobolectricTestRunner.class)
public class FusionJobsTest {

    /** Records what a listener hears: "ok:<value>" or "fail:<message>". */
    private static final class Heard<T> implements CallBackListener<T> {
        /**
         * Synchronized, so events added from another thread stay consistent when last() reads
         * them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The wrapped listener, which may be null; calls are forwarded to it so its own handling
         * still runs.
         */
        final CallBackListener<T> next;

        Heard(CallBackListener<T> next) {
            this.next = next;
        }

        @Override
        public void onSuccess(T value) {
            events.add("ok:" + value);
            if (next != null) next.onSuccess(value);
        }

        @Override
        public void onFail(String msg) {
            events.add("fail:" + msg);
            if (next != null) next.onFail(msg);
        }

        /**
         * Polls for up to 10 seconds until the latest event starts with prefix; earlier events are
         * not checked.
         */
        void await(String prefix) {
            AppTestSupport.idleUntil(() -> last().startsWith(prefix), 10000);
        }

        String last() {
            // Empty gives "", so any startsWith check on a real prefix stays false until an event
            // arrives.
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }
    }

    /**
     * Resource ids are looked up by name through ResourceUtils.
     */
    private static int id(String name) {
        return ResourceUtils.getResId(name, "id");
    }

    private static String str(String name) {
        return ResourceUtils.getString(name);
    }

    /** The game opens the login view; the first-login screen shows (the privacy box starts ticked). */
    private static View openFirstLogin(MainActivity game) throws Exception {
        game.jniPlatformMessage("{\"key\":\"OpenLogin\",\"value\":\"\"}");
        // wy_user_privacy_select_iv marks the first-login screen, so the poll waits for that
        // screen and not just for the dialog view.
        AppTestSupport.idleUntil(() -> LoginViewDialogFrame.getInstance().getView() != null
                && LoginViewDialogFrame.getInstance().getView().findViewById(id("wy_user_privacy_select_iv")) != null, 10000);
        return LoginViewDialogFrame.getInstance().getView();
    }

    /** Clicks the login method whose button reads text. */
    private static void clickMethod(View root, String text) throws Exception {
        Thread.sleep(600); // past the fast-click guard
        // Assumes the method list's first child is the ViewGroup that holds one row per login
        // method.
        ViewGroup list = (ViewGroup) ((ViewGroup) root.findViewById(id("wy_login_method_rv"))).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id("wy_login_method_tv"));
            if (label != null && text.contentEquals(label.getText())) {
                // The click goes to the row's icon; the label is used only to find the row.
                list.getChildAt(i).findViewById(id("wy_login_method_iv")).performClick();
                return;
            }
        }
        throw new AssertionError("no login method " + text);
    }

    /** Google from the first-login screen: GoogleLoginActivity, its sign-in screen, the fusion login. */
    private static void googleLogin(MainActivity game, String userId) throws Exception {
        // The stub sign-in screen returns this user and token when it finishes.
        GoogleSignIn.setScreenUser(userId, "id-token-" + userId);
        clickMethod(openFirstLogin(game), "Google");
        // The click starts GoogleLoginActivity for a result from the game activity.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(GoogleLoginActivity.class.getName(), started.getComponent().getClassName());
        // Builds the activity from the captured intent, so it gets the same extras.
        GoogleLoginActivity google = Robolectric.buildActivity(GoogleLoginActivity.class, started).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(google).getNextStartedActivityForResult();
        assertEquals(GoogleLoginActivity.REQUEST_CODE_SIGN_IN, signIn.requestCode);
        // RESULT_OK with an empty intent; the account comes from the stub user set above.
        shadowOf(google).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertTrue(google.isFinishing());
        // The game hears LoginResponse=true only after the fusion login completes.
        AppTestSupport.awaitMessage("LoginResponse=true");
    }

    @Test
    public void googleLogin() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        googleLogin(game, "g-user-22");
        assertEquals("g-user-22", GoogleSignIn.getLastSignedInAccount().getId());
        // The game must also receive a LoginExtData message.
        assertTrue(AppTestSupport.received().toString().contains("LoginExtData="));
    }

    @Test
    public void facebookLogin() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        LoginManager.setScreenUser("fb-user-22", "fb-token-22");
        clickMethod(openFirstLogin(game), "Facebook");
        // The login screen was opened from the first-login fragment; its result comes back there.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        // The started screen must be the stub's LOGIN_SCREEN.
        assertEquals(LoginManager.LOGIN_SCREEN, login.intent.getComponent().getClassName());
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        AppTestSupport.awaitMessage("LoginResponse=true");
        assertEquals("fb-user-22", AccessToken.getCurrentAccessToken().getUserId());
    }

    @Test
    public void leidianLogin_andHuaweiVkHaveNoService() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        View root = openFirstLogin(game);
        // Wraps the current login listener, so the SDK still gets its callbacks while each outcome
        // is recorded.
        Heard<WyUserInfo> heard = new Heard<>(WyMiddle.sLoginCallbackListener);
        WyMiddle.sLoginCallbackListener = heard;
        clickMethod(root, "Huawei");
        heard.await("fail:");
        // Huawei fails with wy_login_fail.
        assertTrue(heard.last(), heard.last().startsWith("fail:" + str("wy_login_fail")));
        clickMethod(root, "VK");
        // Waits for a second event: awaiting "fail:" would pass at once on Huawei's event.
        AppTestSupport.idleUntil(() -> heard.events.size() == 2, 5000);
        assertTrue(heard.last(), heard.last().startsWith("fail:" + str("wy_login_fail")));

        LDSdkManager.setScreenUser("ld-user-22", "ld-token-22");
        // The LD login must succeed through the listener and also reach the game.
        clickMethod(root, "LD");
        heard.await("ok:");
        AppTestSupport.awaitMessage("LoginResponse=true");
    }

    @Test
    public void playBilling() throws Exception {
        // A purchase paid in an earlier session and never consumed: verified when billing connects.
        Heard<String> check = new Heard<>(null);
        // Receives the result of verifying purchases found when billing connects.
        WySDK.sCallBackListenerCheckGoogleOrder = check;
        // A purchase that is owned but not consumed, as if left over from an earlier session.
        BillingClient.addOwnedPurchase("com.nslm.th.game", "gem_300", "WY-old-order",
                "{\"price\":\"$4.99\",\"currency\":\"USD\"}");
        // Baseline count, since server requests build up across tests.
        int verified = count("google/verify");
        MainActivity game = AppTestSupport.launchGame();
        check.await("ok:");
        // The connect at launch verifies the leftover purchase exactly once.
        assertEquals(verified + 1, count("google/verify"));
        // The verified purchase is then consumed.
        AppTestSupport.idleUntil(() -> BillingClient.ownedPurchases().isEmpty(), 5000);

        googleLogin(game, "g-user-23");
        Heard<String> pay = new Heard<>(null);
        startGooglePay(game, pay, "gem_60", "0.99");
        // completePurchase is true only when a purchase flow was open for that product.
        assertTrue(BillingClient.completePurchase("gem_60"));
        pay.await("ok:");
        assertEquals("ok:" + str("wy_pay_success"), pay.last());
        // The second verification, followed by consumption.
        AppTestSupport.idleUntil(() -> count("google/verify") == verified + 2 && BillingClient.ownedPurchases().isEmpty(), 10000);

        startGooglePay(game, pay, "gem_980", "14.99");
        // A cancelled flow reports wy_already_cancel_pay and sends no verification.
        assertTrue(BillingClient.cancelPurchase());
        pay.await("fail:");
        assertEquals("fail:" + str("wy_already_cancel_pay"), pay.last());
        assertEquals(verified + 2, count("google/verify"));

        // Back in the game: a purchase left unconsumed is restored, verified and consumed.
        BillingClient.addOwnedPurchase("com.nslm.th.game", "gem_60", "WY-restored-order",
                "{\"price\":\"$0.99\",\"currency\":\"USD\"}");
        game.onRestart(); // the return from the cancelled flow only clears its in-progress mark
        assertEquals(verified + 2, count("google/verify"));
        // The second restart restores the unconsumed purchase, verifies it once more and consumes
        // it.
        game.onRestart();
        AppTestSupport.idleUntil(() -> count("google/verify") == verified + 3 && BillingClient.ownedPurchases().isEmpty(), 10000);
    }

    /**
     * Counts every logged request with this exact path.
     */
    private static int count(String path) {
        return Collections.frequency(AppTestSupport.server().requests(), path);
    }

    /** The pay screen picked Google for this order: FusionManager2 creates the order, Play opens. */
    private static void startGooglePay(MainActivity game, Heard<String> pay, String productId, String amount) {
        WyMiddle.sPayCallbackListener = pay;
        WyPayInfo info = new WyPayInfo();
        info.setCpBillNo("cp-" + productId);
        info.setOrderAmount(amount);
        info.setUid(SdkConfig.uid);
        info.setItem(productId);
        info.setItemId(productId);
        // payType and the third argument both select Google for this order.
        FusionManager2.getInstance().payType = "google";
        FusionManager2.getInstance().pay(game, info, "google");
        // The flow is open once the order exists and Play has the product.
        AppTestSupport.idleUntil(() -> productId.equals(BillingClient.openFlowProduct()), 10000);
    }

    @Test
    public void trackers() throws Exception {
        // The stub referrer is read at launch and reported once to the server's referrer path.
        InstallReferrerClient.setReferrer(new ReferrerDetails("utm_source=fusion_test", 1700000000L, 1700000100L, "1.0", false));
        int referrers = count("referrer");
        // Baselines, since each stub's event list keeps entries from earlier tests.
        int af = AppsFlyerLib.events().size();
        int adjust = Adjust.events().size();
        int firebase = FirebaseAnalytics.events().size();
        int fb = AppEventsLogger.events().size();
        MainActivity game = AppTestSupport.launchGame();
        AppTestSupport.idleUntil(() -> count("referrer") == referrers + 1, 10000);
        // Cleared so later launches do not report it again.
        InstallReferrerClient.setReferrer(null);
        assertTrue(since(AppsFlyerLib.events(), af).contains("start af-dev-key"));
        assertTrue(since(AppsFlyerLib.events(), af).contains("af_start null"));
        assertTrue(since(Adjust.events(), adjust).contains("ev_init {}"));
        assertTrue(since(FirebaseAnalytics.events(), firebase).toString().contains("app_start"));

        // The login must produce registration and login events that carry the userId.
        googleLogin(game, "g-user-25");
        String uid = SdkConfig.userId;
        assertTrue(since(AppsFlyerLib.events(), af).toString().contains("af_complete_registration"));
        assertTrue(since(AppsFlyerLib.events(), af).toString().contains("af_login {af_customer_user_id=" + uid + "}"));
        assertTrue(since(Adjust.events(), adjust).toString().contains("ev_register {registerType="));
        assertTrue(since(Adjust.events(), adjust).contains("ev_login {uid=" + uid + "}"));
        assertTrue(since(FirebaseAnalytics.events(), firebase).toString().contains("sign_up"));
        assertTrue(since(FirebaseAnalytics.events(), firebase).toString().contains("login Bundle[{uid=" + uid + "}]"));

        // Starting a Google pay already reports these events, before the purchase completes.
        startGooglePay(game, new Heard<String>(null), "gem_60", "1.5");
        assertTrue(since(AppsFlyerLib.events(), af).toString().contains("af_level"));
        assertTrue(since(Adjust.events(), adjust).toString().contains("ev_tutorial {uid=" + uid + "}"));
        assertTrue(since(FirebaseAnalytics.events(), firebase).toString().contains("level_up"));
        assertTrue(since(AppEventsLogger.events(), fb).toString().contains("fb_mobile_add_to_cart"));
        BillingClient.completePurchase("gem_60");
        // Revenue is reported asynchronously after the purchase, so the test waits on Adjust first
        // and only then reads the order id.
        AppTestSupport.idleUntil(() -> since(Adjust.events(), adjust).toString().contains("revenue=1.5 USD"), 10000);
        // The order id that the revenue events must carry.
        String order = FusionManager2.reportOrderId;
        assertTrue(since(Adjust.events(), adjust).toString().contains("revenue=1.5 USD order=" + order));
        assertTrue(since(AppsFlyerLib.events(), af).toString().contains("af_order_id=" + order));
        assertTrue(since(FirebaseAnalytics.events(), firebase).toString().contains("orderId=" + order));
        assertTrue(since(AppEventsLogger.events(), fb).toString().contains("fb_mobile_purchase 1.5 USD"));

        // Clears the logs, so the search only sees lines written for this message.
        ShadowLog.clear();
        Map<String, String> data = new HashMap<>();
        data.put("gift", "1");
        // A push message with data and a notification body; the service must log the body under
        // the WySDK tag.
        Robolectric.setupService(WyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, "Daily gift"));
        assertTrue(ShadowLog.getLogsForTag("WySDK").toString().contains("Message Notification Body: Daily gift"));

        // The game's Logout is reported with the account that was logged in.
        int afOut = AppsFlyerLib.events().size();
        int adjustOut = Adjust.events().size();
        int firebaseOut = FirebaseAnalytics.events().size();
        game.jniPlatformMessage("{\"key\":\"Logout\"}");
        AppTestSupport.awaitMessage("Logout=true");
        // Logout reports the login events again, with the uid that was logged in.
        assertTrue(since(AppsFlyerLib.events(), afOut).contains("af_login {af_customer_user_id=" + uid + "}"));
        assertTrue(since(Adjust.events(), adjustOut).contains("ev_retention {uid=" + uid + "}"));
        assertTrue(since(FirebaseAnalytics.events(), firebaseOut).toString().contains("login Bundle[{uid=" + uid + "}]"));

        // After an LD login the game's Logout signs the LD user out too, and the game hears it once;
        // a logout from the LD SDK itself still logs the game out, each time.
        SdkConfig.forceFirstLogin = true;
        try {
            // Round 0 logs out from the game; rounds 1 and 2 sign out from the LD SDK, which shows
            // that path works more than once.
            for (int round = 0; round < 3; round++) {
                LDSdkManager.setScreenUser("ld-user-25", "ld-token-25");
                Engine.clear();
                clickMethod(openFirstLogin(game), "LD");
                AppTestSupport.awaitMessage("LoginResponse=true");
                Engine.clear();
                if (round == 0) {
                    game.jniPlatformMessage("{\"key\":\"Logout\"}");
                } else {
                    LDSdkManager.getInstance().signOut();
                }
                AppTestSupport.awaitMessage("Logout=true");
                assertNull(LDSdkManager.signedInUser());
                // Engine.clear before the logout makes each count cover one round only.
                assertEquals(1, Collections.frequency(AppTestSupport.received(), "LoginResponse=false"));
                assertEquals(1, Collections.frequency(AppTestSupport.received(), "Logout=true"));
            }
        } finally {
            SdkConfig.forceFirstLogin = false;
        }
    }

    private static List<String> since(List<String> events, int from) {
        // A view from the baseline index to the end of the list.
        return events.subList(from, events.size());
    }

    @Test
    public void facebookSharing() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        // Registers both Facebook packages with the package manager, so the share and fallback
        // paths can find them.
        install("com.facebook.katana", 400000000);
        install("com.facebook.orca", 1);
        Heard<String> share = new Heard<>(null);
        WySDK.sCallBackListenerFbShare = share;

        // Link: the share screen opens for a result that comes back through the game activity.
        FacebookHelper.getInstance().shareLink(game, "Join me", "https://example.org/game", "");
        ShadowActivity.IntentForResult link = awaitStartedForResult(game);
        assertEquals("https://example.org/game", link.intent.getStringExtra("link"));
        // RESULT_OK with a post_id gives wy_fb_share_success.
        shadowOf(game).receiveResult(link.intent, Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        share.await("ok:");
        assertEquals("ok:" + str("wy_fb_share_success"), share.last());

        // Photo: downloaded off the main thread, then shared; here the user cancels.
        File png = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file URI is passed as the image, with empty text and link.
        FacebookHelper.getInstance().shareLink(game, "", "", png.toURI().toString());
        ShadowActivity.IntentForResult photo = awaitStartedForResult(game);
        // A cancel with no data gives wy_fb_share_cancel.
        shadowOf(game).receiveResult(photo.intent, Activity.RESULT_CANCELED, null);
        share.await("fail:");
        assertEquals("fail:" + str("wy_fb_share_cancel"), share.last());

        // Invite without a Facebook user: the dialog throws and the one-time fallback messages friends.
        ReflectionHelpers.setStaticField(FacebookHelper.class, "fallbackPending", true);
        // With no access token the invite dialog throws, and the fallback runs instead.
        AccessToken.setCurrentAccessToken(null);
        Heard<String> invite = new Heard<>(null);
        WySDK.sCallBackListenerFbInvite = invite;
        FacebookHelper.getInstance().inviteFriends(game);
        Intent fallback = shadowOf(game).getNextStartedActivity();
        assertEquals("com.facebook.orca", fallback.getPackage());
        // A second invite must start nothing new, which is checked by comparing the next intent by
        // identity.
        Intent last = shadowOf(game).peekNextStartedActivity();
        FacebookHelper.getInstance().inviteFriends(game);
        assertTrue(last == shadowOf(game).peekNextStartedActivity());
        // With a signed-in user the friend finder opens and reports back.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "100000000000001", "fb-user-26"));
        FacebookHelper.getInstance().inviteFriends(game);
        ShadowActivity.IntentForResult finder = awaitStartedForResult(game);
        // With a token, inviteFriends starts the friend finder for a result.
        assertEquals("friend_finder", finder.intent.getAction());
        shadowOf(game).receiveResult(finder.intent, Activity.RESULT_OK, new Intent());
        invite.await("ok:");

        FacebookHelper.getInstance().openPage(game, "https://example.org/page");
        assertEquals("fb://facewebmodal/f?href=https://example.org/page", shadowOf(game).getNextStartedActivity().getDataString());
        FacebookHelper.getInstance().shareToApp(game, "0", "Come play");
        Intent toApp = shadowOf(game).getNextStartedActivity();
        // Text is shared straight to the Facebook app package.
        assertEquals("com.facebook.katana", toApp.getPackage());
        assertEquals("Come play", toApp.getStringExtra(Intent.EXTRA_TEXT));
        FacebookHelper.getInstance().sendSms(game, "+15550100", "Come play");
        Intent sms = shadowOf(game).getNextStartedActivity();
        // The SMS goes through an smsto: URI, with the text in sms_body.
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals("Come play", sms.getStringExtra("sms_body"));
    }

    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Installs the package into the shadow package manager.
        shadowOf(ResourceUtils.getContext().getPackageManager()).installPackage(info);
    }

    private static ShadowActivity.IntentForResult awaitStartedForResult(MainActivity game) {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda hand back what it found; polling is needed because
        // some shares start their screen later, such as after the photo download.
        AppTestSupport.idleUntil(() -> (found[0] = shadowOf(game).getNextStartedActivityForResult()) != null, 10000);
        assertNotNull(found[0]);
        return found[0];
    }
}
