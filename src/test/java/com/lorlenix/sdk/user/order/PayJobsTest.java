/*
 * Drives the game's OpenPay message through the SDK checkout under Robolectric and checks each pay
 * route against the requests SdkServer recorded and what the game's pay listener heard. Each test
 * starts signed in with a new account registered from the first-login screen. openPay wraps the
 * game's listener so every outcome lands in results before being passed on. payScreen waits for
 * the checkout to start WyPayActivity and builds that activity itself, and payWith then picks a
 * method row and presses continue. Button presses go through tap, which sleeps past the SDK's
 * fast-click guard, so presses within a test are spaced in real time.
 */
package com.lorlenix.sdk.user.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adjust.sdk.Adjust;
import com.game.AppTestSupport;
import com.game.MainActivity;
import com.ld.sdk.LDSdkManager;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.fusion.FusionManager2;
import com.lorlenix.sdk.fusion.LeidianChannel;
import com.lorlenix.sdk.user.login.first.FirstLoginFragment;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountRegisterOrLoginFragment;
import com.lorlenix.sdk.user.order.local.LocalPayFragment;
import com.lorlenix.sdk.user.order.spl.CheckPayStatusFragment;
import com.lorlenix.sdk.user.order.spl.SplPayFragment;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.xiaomi.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.engine.Engine;
import stubs.server.SdkServer;

/** OpenPay from the game, the SDK checkout and its pay routes, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    /**
     * requests() lists the paths the server has answered in order; tests search all of it, or a
     * slice taken from a count saved before the call.
     */
    private SdkServer server;
    private MainActivity game;
    /** What the game's pay listener was told: "ok:<text>" or "fail:<text>". */
    private final List<String> results = new ArrayList<>();

    /**
     * Every test starts from the same point: logged in through the account form, with the login
     * view removed and the main looper run one second further.
     */
    @Before
    public void setUp() throws InterruptedException {
        server = AppTestSupport.server();
        game = AppTestSupport.launchGame();
        // Both flags are static on WyMiddle, so they are cleared before OpenLogin rather than
        // assumed false.
        WyMiddle.sIsLogout = false;
        WyMiddle.sIsDeleteAccount = false;
        game.jniPlatformMessage("{\"key\":\"OpenLogin\"}");
        register();
        // The login view is removed only after the game hears LoginResponse=true, so a pay test
        // never starts with the login screen still over the game.
        AppTestSupport.awaitMessage("LoginResponse=true");
        WyMiddle.removeLoginView();
        idle(Duration.ofSeconds(1));
    }

    /**
     * WyPayActivity is closed after every test, whether or not the test reached it, so a checkout
     * left open cannot answer the next test's OpenPay.
     */
    @After
    public void tearDown() {
        WyPayActivity.close();
        AppTestSupport.idleUntil(() -> true, 0);
    }

    /**
     * Moves the paused main looper's clock forward and runs the tasks due within that span; no
     * real time passes.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Registers a new account from the first-login screen's account method. */
    private void register() throws InterruptedException {
        // Waits up to 5000 ms for the first-login fragment to be resumed, since screen() is null
        // until the SDK frame is added.
        AppTestSupport.idleUntil(() -> screen() instanceof FirstLoginFragment && screen().isResumed(), 5000);
        // The method row is a wrapper whose first child is the RecyclerView, so the wait covers
        // both that child appearing and the adapter binding at least one item.
        ViewGroup row = (ViewGroup) view(screen(), "wy_login_method_rv");
        AppTestSupport.idleUntil(() -> row.getChildCount() > 0 && ((RecyclerView) row.getChildAt(0)).getChildCount() > 0, 5000);
        RecyclerView recycler = (RecyclerView) row.getChildAt(0);
        // Every item labelled "Account" is tapped and the loop does not stop at the first; if none
        // matches, nothing is tapped and the next wait runs to its 5000 ms limit.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View item = recycler.getChildAt(i);
            if ("Account".equals(((TextView) item.findViewById(ResourceUtils.getResId("wy_login_method_tv", "id"))).getText().toString())) {
                tap(item.findViewById(ResourceUtils.getResId("wy_login_method_iv", "id")));
            }
        }
        AppTestSupport.idleUntil(() -> screen() instanceof WyAccountRegisterOrLoginFragment && screen().isResumed(), 5000);
        Fragment f = screen();
        // performClick is true only when a click listener ran, so this fails if the switch link
        // has no handler; the account name that follows takes up to six digits of nanoTime, e.g.
        // 123456789012 gives "payer789012", so repeated runs rarely reuse a name.
        assertTrue(view(f, "wy_account_switch_tv").performClick());
        ((TextView) view(f, "wy_account_et")).setText("payer" + System.nanoTime() % 1000000);
        ((TextView) view(f, "wy_pwd_et")).setText("secret12");
        tap(view(f, "wy_account_submit_btn"));
    }

    /**
     * Returns the fragment in the frame's wy_base_fragment container, or null while the frame
     * tagged "0" is missing or not added, which lets the wait lambdas poll before the login UI
     * exists.
     */
    private Fragment screen() {
        Fragment frame = game.getFragmentManager().findFragmentByTag("0");
        return frame == null || !frame.isAdded() ? null
                : frame.getChildFragmentManager().findFragmentById(ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    /** The game's OpenPay value as Channel.openPay reads it, without the named field. */
    private static String order(String without) throws Exception {
        // userID is read from SdkConfig.uid at call time, so it is the account set up in setUp;
        // orderID takes nanoTime so each call is a new order.
        JSONObject o = new JSONObject().put("userID", SdkConfig.uid).put("serverID", "s1").put("serverName", "Server 1")
                .put("roleId", "r1").put("roleName", "Hero").put("level", "3").put("vipLevel", "0")
                .put("orderID", "CP" + System.nanoTime()).put("productId", "p1").put("channelId", "gem_60")
                .put("productName", "60 Gems").put("money", "4.99").put("productDesc", "Gems")
                .put("pointRate", "10").put("pointName", "gem").put("gameData", "{}");
        // JSONObject.remove on a name the object does not hold changes nothing, which is how
        // callers ask for a complete order.
        o.remove(without);
        return o.toString();
    }

    /** Sends OpenPay and records what the game's pay listener hears from then on. */
    private void openPay(String value) throws Exception {
        // The game's listener is read only after the message has been handled, so the wrapper
        // wraps whatever listener this OpenPay installed, and outcomes are recorded only from this
        // point on.
        game.jniPlatformMessage(new JSONObject().put("key", "OpenPay").put("value", value).toString());
        final CallBackListener<String> gameListener = WyMiddle.sPayCallbackListener;
        WyMiddle.sPayCallbackListener = new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                // Each outcome is recorded and then forwarded, so the game still receives it as it
                // would without the wrapper.
                results.add("ok:" + s);
                gameListener.onSuccess(s);
            }

            @Override
            public void onFail(String msg) {
                results.add("fail:" + msg);
                gameListener.onFail(msg);
            }
        };
    }

    /** Opens the pay screen the checkout started and returns its method list. */
    private WyPayActivity payScreen() {
        // Robolectric only records a started activity; peek waits up to 10000 ms without consuming
        // the intent, then get consumes it and setup runs the activity through create, start and
        // resume.
        AppTestSupport.idleUntil(() -> {
            Intent next = shadowOf(game).peekNextStartedActivity();
            return next != null && WyPayActivity.class.getName().equals(next.getComponent().getClassName());
        }, 10000);
        return Robolectric.buildActivity(WyPayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * The fragment the pay activity currently shows in its wy_base_fragment container.
     */
    private static Fragment shown(WyPayActivity pay) {
        return pay.getFragmentManager().findFragmentById(ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    /**
     * The id is looked up by name at run time; the fragment must already have its view, or
     * getView() is null.
     */
    private static View view(Fragment f, String id) {
        return f.getView().findViewById(ResourceUtils.getResId(id, "id"));
    }

    /** Picks the row with this title and taps continue. */
    private static void payWith(WyPayActivity pay, String title) throws InterruptedException {
        // The list's adapter items are maps, and the method's title sits under
        // "wy_pay_info_type_title".
        Fragment list = shown(pay);
        ListView listView = (ListView) view(list, "wy_pay_list_view");
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Map<?, ?>) adapter.getItem(i)).get("wy_pay_info_type_title"))) {
                // The row's own view must take the click, because the ListView's item click is not
                // used; an unknown title reaches the AssertionError below.
                assertTrue(adapter.getView(i, null, listView).performClick());
                tap(view(list, "wy_continue_pay_btn"));
                return;
            }
        }
        throw new AssertionError("no pay method " + title);
    }

    /** Taps a button the SDK guards with ResourceUtils.isFastClick (500 ms of real time). */
    private static void tap(View v) throws InterruptedException {
        // isFastClick compares real clock time, so the 600 ms sleep clears its 500 ms window with
        // a margin; the looper clock would not.
        Thread.sleep(600);
        assertTrue(v.performClick());
        AppTestSupport.idleUntil(() -> true, 0);
    }

    /**
     * Waits up to 10000 ms for the first outcome; tests then compare the whole list, so a second,
     * unexpected outcome would also show.
     */
    private void awaitResult() {
        AppTestSupport.idleUntil(() -> !results.isEmpty(), 10000);
    }

    @Test
    public void orderReachesServer_methodListShowsServersMethods_missingFieldPaysNothing() throws Exception {
        // setUp already made requests, so only the paths answered after this count are checked for
        // the incomplete order.
        int before = server.requests().size();
        openPay(order("money"));
        idle(Duration.ofSeconds(1));
        // Without "money", no order reaches the server and no pay screen starts.
        assertFalse(server.requests().subList(before, server.requests().size()).contains("order/create"));
        assertNull(shadowOf(game).peekNextStartedActivity());

        // The next order/create answer leaves out the order URLs; the finally block restores them
        // even when payScreen fails.
        server.setOrderUrls(false);
        WyPayActivity pay;
        try {
            openPay(order(""));
            pay = payScreen();
        } finally {
            server.setOrderUrls(true);
        }
        assertTrue(server.requests().contains("order/create"));
        assertTrue(shown(pay) instanceof LocalPayFragment);
        ListView list = (ListView) view(shown(pay), "wy_pay_list_view");
        ListAdapter adapter = list.getAdapter();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Map<?, ?>) adapter.getItem(i)).get("wy_pay_info_type_title"));
        }
        // The list shows the server's methods in the server's order, with nothing added or
        // dropped.
        assertEquals("[Google Play, Mi Pay, LD Pay, Huawei Pay, Web Pay, Pay in Browser]", titles.toString());
        // A row recycled from Web Pay's three note lines keeps none of them for a one-line note
        View row = adapter.getView(5, adapter.getView(4, null, list), list);
        assertEquals("Opens your browser", ((TextView) row.findViewById(ResourceUtils.getResId("wy_pay_info_type_extend1", "id"))).getText().toString());
        assertEquals("", ((TextView) row.findViewById(ResourceUtils.getResId("wy_pay_info_type_extend2", "id"))).getText().toString());

        // A web pay method that came without its order URL is a configuration error
        payWith(pay, "Web Pay");
        // The bad method only shows a toast: the list stays and the game's listener hears nothing,
        // so the user can still choose another method.
        assertEquals(ResourceUtils.getString("wy_pay_configuration_error"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(pay) instanceof LocalPayFragment);
        assertTrue(results.isEmpty());
    }

    @Test
    public void h5OrderReportedPaidAfterServerMarksIt() throws Exception {
        openPay(order(""));
        WyPayActivity pay = payScreen();
        payWith(pay, "Web Pay");
        // Waits up to 5000 ms for the web pay page that replaces the method list.
        AppTestSupport.idleUntil(() -> shown(pay) instanceof SplPayFragment, 5000);
        SplPayFragment page = (SplPayFragment) shown(pay);
        String url = shadowOf((WebView) view(page, "wy_spl_web_view")).getLastLoadedUrl();
        // The order id is the text after "order_id=", which is 9 characters long: a URL ending in
        // "?order_id=W42" gives "W42"; this holds only when order_id is the URL's last parameter.
        String orderId = url.substring(url.indexOf("order_id=") + 9);
        assertEquals(View.VISIBLE, view(page, "wy_spl_back_iv").getVisibility());

        // The order is marked paid before the page is closed, so the status check that closing
        // triggers finds it paid and reports the order id.
        server.markPaid(orderId);
        assertTrue(view(page, "wy_spl_close_iv").performClick());
        awaitResult();
        assertEquals("[ok:" + orderId + "]", results.toString());
        assertTrue(server.requests().contains("order/status"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void browserPayNotPaid_andClosedListReportedAsCancel() throws Exception {
        openPay(order(""));
        WyPayActivity pay = payScreen();
        payWith(pay, "Pay in Browser");
        // In-browser pay switches the screen to the status check and starts an ACTION_VIEW intent
        // from the application context.
        AppTestSupport.idleUntil(() -> shown(pay) instanceof CheckPayStatusFragment, 5000);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The order was never marked paid, so checking its status reports the cancel message, not
        // a failure.
        assertTrue(view(shown(pay), "wy_check_pay_status_btn").performClick());
        awaitResult();
        assertEquals("[fail:" + ResourceUtils.getString("wy_already_cancel_pay") + "]", results.toString());

        results.clear();
        openPay(order(""));
        WyPayActivity second = payScreen();
        // Closing the method list reports cancel within tap's own looper run, which is why no
        // awaitResult comes before the check.
        tap(view(shown(second), "wy_close_pay_iv"));
        assertEquals("[fail:" + ResourceUtils.getString("wy_already_cancel_pay") + "]", results.toString());
        assertTrue(second.isFinishing());
    }

    @Test
    public void leidianPendingPayReplayedAfterLogin() throws Exception {
        // The test starts signed out of LD, so the LD Pay route has to run LD's login first.
        LDSdkManager.getInstance().signOut();
        // The user closes the LD login the order needs: the order fails, and a later login charges nothing.
        LDSdkManager.setScreenUser(null, null);
        openPay(order(""));
        payWith(payScreen(), "LD Pay");
        awaitResult();
        // The failure carries the LD login's own message after the SDK's pay-failure text.
        assertEquals("[fail:" + ResourceUtils.getString("wy_pay_fail") + ",msg:login view closed]", results.toString());
        // A user is now set up for LD's screen, so the login that follows succeeds.
        LDSdkManager.setScreenUser("ld-" + System.nanoTime(), "ld-token");
        Engine.clear();
        LeidianChannel.getInstance().login(game);
        AppTestSupport.awaitMessage("LoginResponse=true");
        idle(Duration.ofSeconds(1));
        // completeCharge is false: the order that failed at login was dropped, and the later login
        // charged nothing.
        assertFalse(LDSdkManager.completeCharge());
        // Signing out of both leaves the second part in the same signed-out state as the first.
        LeidianChannel.getInstance().logout();
        idle(Duration.ofSeconds(1));
        results.clear();

        LDSdkManager.getInstance().signOut();
        AppTestSupport.received();
        openPay(order(""));
        WyPayActivity pay = payScreen();
        payWith(pay, "LD Pay");
        // Not signed in to LD: the order is kept, LD login runs, then the same order is charged.
        AppTestSupport.idleUntil(LDSdkManager::completeCharge, 10000);
        // The success arrives only after the replayed charge completes, and the fusion order
        // request shows it went through the server.
        awaitResult();
        assertEquals("[ok:" + ResourceUtils.getString("wy_pay_success") + "]", results.toString());
        assertTrue(server.requests().contains("order/fusion"));
    }

    @Test
    public void miPayPaidOrCancelledOnlyByTheUser() throws Exception {
        // Adjust events are counted first so that only this purchase's reports are searched.
        int adjust = Adjust.events().size();
        openPay(order(""));
        payWith(payScreen(), "Mi Pay");
        // Polled until the purchase completes; the listener has heard nothing at that point, so
        // success comes from later looper work and not from the completing call.
        AppTestSupport.idleUntil(BillingClient::completePurchase, 10000);
        assertTrue(results.isEmpty());
        awaitResult();
        assertEquals("[ok:" + ResourceUtils.getString("wy_pay_success") + "]", results.toString());
        // consumed, and the amount reported for the order id the checkout was launched with
        AppTestSupport.idleUntil(() -> BillingClient.ownedPurchases().isEmpty(), 5000);
        // The events are also the assert's message, so a failure shows what was actually reported.
        String reported = Adjust.events().subList(adjust, Adjust.events().size()).toString();
        assertTrue(reported, reported.contains("order=" + FusionManager2.reportOrderId));

        results.clear();
        openPay(order(""));
        payWith(payScreen(), "Mi Pay");
        // The second order is cancelled instead; the cancel is reported as a failure whose message
        // comes from the billing side.
        AppTestSupport.idleUntil(BillingClient::cancelPurchase, 10000);
        awaitResult();
        assertEquals("[fail:" + ResourceUtils.getString("wy_pay_fail") + ",msg:MiPay cancel payment]", results.toString());
        // After the cancel there is no purchase left to complete.
        assertFalse(BillingClient.completePurchase());
    }

    @Test
    public void huaweiAnswersNoService() throws Exception {
        openPay(order(""));
        WyPayActivity pay = payScreen();
        // Without Huawei services the route fails at once: the listener hears the failure and the
        // pay activity finishes.
        payWith(pay, "Huawei Pay");
        awaitResult();
        assertEquals("[fail:" + ResourceUtils.getString("wy_pay_fail") + ",msg:There is no huawei service!]", results.toString());
        assertTrue(pay.isFinishing());
    }
}
