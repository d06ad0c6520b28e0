/*
 * Robolectric tests that start the game activity through AppTestSupport and drive the SDK the way
 * the game does. They send JSON messages whose "key" names a job to jniPlatformMessage, or call
 * SDK classes directly. Results are checked in three places: the messages the game received, the
 * request paths logged by the stub SdkServer, and the static fields of SdkConfig and WyMiddle.
 * These statics and the stub server are shared by every test, so a test that changes one sets it
 * back, either in a finally block or before its asserts run.
 */
package com.lorlenix.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;

import com.game.AppTestSupport;
import com.game.MainActivity;
import com.google.gson.Gson;
import com.lorlenix.sdk.api.info.WyPayInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.db.AccountCursor;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.fusion.FusionManager2;
import com.lorlenix.sdk.net.result.ResultInit.ResultInitConfigAdaptionSkin.ResultInitSkinLogin;
import com.lorlenix.sdk.net.result.ResultLogin.ResultLoginBody;
import com.lorlenix.sdk.user.login.LoginViewDialogFrame;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountFragment;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.engine.Engine;
import stubs.server.SdkServer;

/**
 * SDK core jobs from the app's real start: init, logout and switch account, channel
 * info reports, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    @Test
    public void initFillsSdkConfigAndStoresLoginMethods() {
        // launchGame runs init against the stub server, so the values asserted below are whatever
        // that server answers.
        AppTestSupport.launchGame();
        assertEquals("10001", SdkConfig.packageId);
        assertEquals("+1 555 0100", SdkConfig.servicePhone);
        assertEquals("adjusttoken01", SdkConfig.adjustAppToken);
        assertTrue(SdkConfig.loginPermissions.contains("email"));
        // The login methods are stored under "wyLoginMethod", and the first key in
        // allLoginConfig's iteration order must be "guest".
        ResultInitSkinLogin methods = SpUtils.getInstance().getObject("wyLoginMethod", ResultInitSkinLogin.class);
        assertEquals("guest", methods.getAllLoginConfig().keySet().iterator().next());
        // Init also passes the channel to the game as ChannelID=<packageId>.
        AppTestSupport.awaitMessage("ChannelID=10001");
    }

    @Test
    public void initFailureAnswersOnFail() {
        SdkServer server = AppTestSupport.server();
        // The finally block turns the failure off again, so later tests init normally.
        server.setFailInit(true);
        try {
            // startGame is used instead of launchGame, and the error dialog is polled for up to 10
            // seconds of idling.
            MainActivity game = AppTestSupport.startGame();
            AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog text must equal the sdk_init_fail string, which is looked up by resource
            // name.
            assertEquals(game.getString(ResourceUtils.getResId("sdk_init_fail", "string")),
                    Shadows.shadowOf(dialog).getMessage().toString());
        } finally {
            server.setFailInit(false);
        }
    }

    @Test
    public void logoutAndSwitchAccountTellTheGame() {
        MainActivity game = AppTestSupport.launchGame();
        // The saved account is what the OpenLogin step at the end expects to list.
        AccountDao.saveAccount("100900", "saved_player", "pw1", "tk1", "account", "");
        for (String key : new String[]{"Logout", "SwitchAccount"}) {
            // Each round resets uid, the engine's received messages and the logout flag, so both
            // keys are checked from the same starting state.
            SdkConfig.uid = "100900";
            Engine.clear();
            WyMiddle.sIsLogout = false;
            game.jniPlatformMessage("{\"key\":\"" + key + "\"}");
            AppTestSupport.awaitMessage("Logout=true");
            // Both Logout and SwitchAccount must send LoginResponse=false before Logout=true.
            assertLogoutPair();
            assertTrue(WyMiddle.sIsLogout);
            assertEquals("", SdkConfig.uid);
        }
        // the SDK's own switch-account listener sends the same pair
        Engine.clear();
        // Calls the listener directly, without any message from the game.
        WySDK.sSwitchAccountListener.onLogout();
        assertLogoutPair();

        // after a logout the next login shows the saved accounts
        game.jniPlatformMessage("{\"key\":\"OpenLogin\"}");
        // After a logout, OpenLogin must put SwitchLoginAccountFragment into the wy_base_fragment
        // container.
        AppTestSupport.idleUntil(() -> LoginViewDialogFrame.getInstance().isAdded()
                && LoginViewDialogFrame.getInstance().getChildFragmentManager().findFragmentById(
                ResourceUtils.getResId("wy_base_fragment", "id")) instanceof SwitchLoginAccountFragment, 10000);
        // Opening the login view clears the flag that the logout set.
        assertFalse(WyMiddle.sIsLogout);
        WyMiddle.removeLoginView();
    }

    /**
     * indexOf gives -1 for a missing message, so both must be present and in order. For example,
     * [LoginResponse=false, Logout=true] gives 0 < 1 and passes; if Logout=true is missing, the
     * right side is -1 and the assert fails.
     */
    private static void assertLogoutPair() {
        List<String> received = AppTestSupport.received();
        int response = received.indexOf("LoginResponse=false");
        assertTrue(response >= 0 && response < received.indexOf("Logout=true"));
    }

    @Test
    public void channelInfoReachesTheServer() throws Exception {
        MainActivity game = AppTestSupport.launchGame();
        SdkServer server = AppTestSupport.server();
        // The server's request list keeps growing across calls, so only entries after this index
        // are counted.
        int before = server.requests().size();
        // a missing eventType drops the event
        sync(game, new JSONObject().put("eventName", "EnterGame"));
        String[] platform10 = {"SelectServer", "EnterGame", "CreateRole", "LevelUp", "tutorial_done"};
        for (String name : platform10) {
            sync(game, new JSONObject().put("eventType", "Platform10").put("eventName", name)
                    .put("serverId", "s1").put("serverName", "Server 1").put("roleId", "r1")
                    .put("roleName", "Hero").put("roleLevel", "3").put("userId", "100001"));
        }
        sync(game, new JSONObject().put("eventType", "Platform11").put("eventName", "first_pay"));
        // The six reports come from the five Platform10 syncs and the one Platform11 sync.
        AppTestSupport.idleUntil(() -> reports(server, before).size() >= 6, 10000);
        // A zero-timeout idle runs anything still queued, so a seventh report would break the
        // exact count below.
        AppTestSupport.idleUntil(() -> true, 0);
        List<String> reports = reports(server, before);
        assertEquals(6, reports.size());
        // Of the six reports, four go to the role path and two to the event path.
        assertEquals(4, reports.stream().filter("role"::equals).count());
        assertEquals(2, reports.stream().filter("event"::equals).count());
    }

    private static void sync(MainActivity game, JSONObject info) throws Exception {
        game.jniPlatformMessage(new JSONObject().put("key", "SyncChannelInfo").put("value", info.toString()).toString());
    }

    /**
     * Keeps only role and event paths from index from onward; every other path is skipped.
     */
    private static List<String> reports(SdkServer server, int from) {
        List<String> all = server.requests();
        List<String> reports = new ArrayList<>();
        for (String path : all.subList(from, all.size())) {
            if (path.equals("role") || path.equals("event")) {
                reports.add(path);
            }
        }
        return reports;
    }

    @Test
    public void accountDaoKeepsNewestFirstAndUpdatesInPlace() {
        AccountDao.saveAccount("1", "alice", "a1", "t1", "account", "");
        AccountDao.saveAccount("2", "bob", "b1", "t2", "visitor", "");
        assertEquals(Arrays.asList("bob", "alice"), accounts());
        // Saving uid "1" again updates its row instead of adding a second one, and moves it to the
        // front of the newest-first order.
        AccountDao.saveAccount("1", "alice", "a2", "t3", "account", "5550100");
        assertEquals(Arrays.asList("alice", "bob"), accounts());
        AccountCursor cursor = new AccountCursor(AccountDao.queryAccounts());
        cursor.moveToFirst();
        // The first row carries the token and phone from the second save.
        assertEquals("t3", cursor.getUserInfo().getToken());
        assertEquals("5550100", cursor.getUserInfo().getPhone());
        cursor.close();
        // Deletes by account name, not by uid.
        AccountDao.deleteAccount("bob");
        assertEquals(Arrays.asList("alice"), accounts());
    }

    private static List<String> accounts() {
        List<String> names = new ArrayList<>();
        Cursor cursor = AccountDao.queryAccounts();
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow fails loudly if the cursor has no "account" column.
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("account")));
        }
        cursor.close();
        return names;
    }

    @Test
    public void setLoginInfoFillsSdkConfig() {
        // A login reply shaped like the server's; user.id has to fill both uid and userId.
        ResultLoginBody body = new Gson().fromJson("{\"status\":\"ok\",\"user\":{\"id\":\"100321\",\"token\":\"tok\","
                + "\"account\":\"guest100321\",\"mobile_bind\":\"0\"}}", ResultLoginBody.class);
        ResourceUtils.setLoginInfo(body, null);
        assertEquals("100321", SdkConfig.uid);
        assertEquals("100321", SdkConfig.userId);
        assertEquals("tok", SdkConfig.token);
        assertEquals("guest100321", SdkConfig.account);
    }

    @Test
    public void amountsAndFastClicks() {
        assertTrue(ResourceUtils.isNumeric("4.99"));
        assertFalse(ResourceUtils.isNumeric("abc"));
        // The first call arms the guard, so the second call straight after it counts as a fast
        // click.
        ResourceUtils.isFastClick();
        assertTrue(ResourceUtils.isFastClick());
    }

    @Test
    public void fusionPayRejectsIncompleteOrders() {
        final List<String> failures = new ArrayList<>();
        // The pay listener is static; it is set back to null before the asserts, so a failing
        // assert cannot leave it in place.
        WyMiddle.sPayCallbackListener = new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                failures.add("success " + s);
            }

            @Override
            public void onFail(String msg) {
                failures.add(msg);
            }
        };
        WyPayInfo info = new WyPayInfo();
        info.setUid("100001");
        info.setOrderAmount("4.99");
        // This order has no cpBillNo, so it fails with wy_input_completely followed by
        // ",msg:uid:100001". The activity is null, and this check fails before the activity would
        // be needed.
        FusionManager2.getInstance().pay(null, info, "99");
        info.setCpBillNo("A1");
        info.setOrderAmount("abc");
        // The order is now complete, but "abc" is not numeric, so the failure message contains
        // "abnormal:abc".
        FusionManager2.getInstance().pay(null, info, "99");
        WyMiddle.sPayCallbackListener = null;
        String incomplete = ResourceUtils.getString("wy_input_completely");
        assertEquals(2, failures.size());
        assertTrue(failures.get(0).startsWith(incomplete + ",msg:uid:100001"));
        assertTrue(failures.get(1).contains("abnormal:abc"));
    }
}
