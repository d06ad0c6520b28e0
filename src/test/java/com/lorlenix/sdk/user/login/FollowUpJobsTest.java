/*
 * Runs the SDK's after-login flows the way the game drives them, against the SdkServer: binding a
 * phone, the optional and forced bind and real-name prompts, changing a password, and resetting a
 * forgotten one. Each test launches the game and sends platform messages through
 * jniPlatformMessage. It then polls with AppTestSupport.idleUntil until the expected screen
 * appears, finding it by the login dialog's tag and the child fragment in its base container.
 * Accounts are created by posting to the server directly and saving them with AccountDao, so the
 * SDK treats them as left by an earlier session. Results are read from the game's received
 * messages, the saved account rows, SdkConfig and toasts.
 */
package com.lorlenix.sdk.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.game.AppTestSupport;
import com.game.MainActivity;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.api.info.UserInfo;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.db.AccountCursor;
import com.lorlenix.sdk.db.AccountDao;
import com.lorlenix.sdk.user.login.first.FirstLoginFragment;
import com.lorlenix.sdk.user.login.phone.bind.AskBindPhoneFragment;
import com.lorlenix.sdk.user.login.phone.bind.BindPhoneFragment;
import com.lorlenix.sdk.user.login.realname.RealNameFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountFragment;
import com.lorlenix.sdk.user.login.wyaccount.WyForgetPwd.ForgetPwdFragment;
import com.lorlenix.sdk.user.login.wyaccount.changepwd.ChangePwdFragment;
import com.lorlenix.sdk.utils.HttpManager;
import com.lorlenix.sdk.utils.RequestBuilder;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.engine.Engine;
import stubs.server.SdkServer;

/**
 * BindAccount from the game, the follow-up screens after a login and the forgot-password
 * screen, each from the game's start against the SDK server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowUpJobsTest {
    /**
     * Static, so it keeps rising across every test in the JVM; it is appended to generated account
     * names and phone numbers so they differ from ones already on the shared server.
     */
    private static int counter = 0;
    private SdkServer server;
    private MainActivity game;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        game = AppTestSupport.launchGame();
        // These are static fields, so a value set by an earlier test would otherwise carry into
        // this one.
        WyMiddle.sIsLogout = false;
        WyMiddle.sIsDeleteAccount = false;
    }

    @After
    public void tearDown() {
        WyMiddle.removeLoginView();
        // An always-true condition with zero timeout, used throughout after an action so the work
        // it queued is processed before the next step.
        AppTestSupport.idleUntil(() -> true, 0);
        // The server outlives each test, so the mobile action goes back to (true, false) and real
        // name to (false, false) whatever the test set.
        server.setMobileAction(true, false);
        server.setRealNameAction(false, false);
    }

    private void send(String key, String value) throws Exception {
        // The message is a JSON object with "key" and "value", e.g.
        // {"key":"BindAccount","value":""}.
        game.jniPlatformMessage(new JSONObject().put("key", key).put("value", value).toString());
        AppTestSupport.idleUntil(() -> true, 0);
    }

    /** A server call made by the test itself (an earlier session); fails unless the status is ok. */
    private static JSONObject call(String path, Map<String, String> params) throws Exception {
        // Stays null until one of the two callbacks runs, which is what the wait below polls for.
        AtomicReference<String> reply = new AtomicReference<>();
        HttpManager.getInstance().post(path, params, new CallBackListener<String>() {
            @Override
            public void onSuccess(String s) {
                reply.set(s);
            }

            @Override
            public void onFail(String msg) {
                // A failure is turned into a reply with status "fail", so the status assertion
                // below fails and shows the message.
                reply.set("{\"status\":\"fail\",\"errmsg\":\"" + msg + "\"}");
            }
        });
        AppTestSupport.idleUntil(() -> reply.get() != null, 5000);
        JSONObject json = new JSONObject(reply.get());
        // The path and the server's errmsg form the failure message, e.g. "login: wrong password".
        assertEquals(path + ": " + json.optString("errmsg"), "ok", json.getString("status"));
        return json;
    }

    private static JSONObject accountLogin(String account, String pwd, String type) throws Exception {
        // The type chooses the server action ("register" creates the account, "account" logs in).
        // Only the "user" object is returned, which carries the id and token the callers read.
        return call("login", RequestBuilder.getInstance().buildLoginParams("", account, pwd, type,
                "", "", "", "", "", null)).getJSONObject("user");
    }

    /** An account made on the server and saved on this device by an earlier session. */
    private String savedAccount(String pwd) throws Exception {
        // For example, nanoTime 123456789012 gives 123456789012 % 1000000 = 789012, and with
        // counter at 3 the name is "follow7890123". The counter then becomes 4.
        String account = "follow" + System.nanoTime() % 1000000 + (counter++);
        JSONObject user = accountLogin(account, pwd, "register");
        // Saving the id, name, password and token makes the next OpenLogin find this account on
        // the device, as if it had logged in before.
        AccountDao.saveAccount(user.getString("id"), account, pwd, user.getString("token"), "", "");
        return account;
    }

    /** The screen shown in the login view opened with this login type, or null. */
    private Fragment screen(String loginType) {
        Fragment frame = game.getFragmentManager().findFragmentByTag(loginType);
        // Null covers a missing tag, a fragment of another type, and a frame not yet added or
        // already removed, so callers can keep polling.
        if (!(frame instanceof LoginViewDialogFrame) || !frame.isAdded()) {
            return null;
        }
        // Each login dialog hosts its current screen in the "wy_base_fragment" container of its
        // child fragment manager.
        return frame.getChildFragmentManager().findFragmentById(ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    private <F extends Fragment> F awaitScreen(String loginType, Class<F> type) {
        // Waits until the fragment is of the wanted type and its view exists, because view() reads
        // getView() and would fail on a screen that is still being created.
        AppTestSupport.idleUntil(() -> type.isInstance(screen(loginType)) && screen(loginType).getView() != null, 5000);
        return type.cast(screen(loginType));
    }

    private void awaitClosed(String loginType) {
        // Closed means the tagged fragment is gone from the activity's manager, not just hidden.
        AppTestSupport.idleUntil(() -> game.getFragmentManager().findFragmentByTag(loginType) == null, 5000);
    }

    private static View view(Fragment f, String id) {
        return f.getView().findViewById(ResourceUtils.getResId(id, "id"));
    }

    private static void type(Fragment f, String id, String text) {
        ((TextView) view(f, id)).setText(text);
    }

    private void click(Fragment f, String id) {
        // performClick returns false when no click listener is set, so this also catches a button
        // that does nothing.
        assertTrue(view(f, id).performClick());
        AppTestSupport.idleUntil(() -> true, 0);
    }

    private void awaitLogin() {
        AppTestSupport.awaitMessage("LoginResponse=true");
    }

    /** Requests a code on the bind screen, then binds with the code the server sent. */
    private void bind(BindPhoneFragment f, String phone) {
        type(f, "wy_bind_phone_et", phone);
        click(f, "wy_bind_phone_send_code_btn");
        // Waits until the server has recorded a code for this phone, so the code typed next is the
        // one it issued.
        AppTestSupport.idleUntil(() -> server.lastCode(phone) != null, 5000);
        type(f, "wy_bind_phone_code_et", server.lastCode(phone));
        click(f, "wy_bind_phone_confirm_btn");
    }

    private static UserInfo saved(String account) {
        // Scans every saved row and returns the first one whose account matches, or null. The
        // finally block closes the cursor on both return paths.
        AccountCursor cursor = new AccountCursor(AccountDao.queryAccounts());
        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (account.equals(cursor.getUserInfo().getAccount())) {
                    return cursor.getUserInfo();
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void bindAccountFromTheGame_boundThenLeft() throws Exception {
        // With (false, false) the login brings up no bind prompt, so the login view closes on its
        // own after the token login.
        server.setMobileAction(false, false);
        String account = savedAccount("pw111111");
        send("OpenLogin", "");
        awaitLogin();
        awaitClosed("0");

        // The login said mobile_bind "0": BindAccount opens the bind page; binding answers true
        send("BindAccount", "");
        BindPhoneFragment bindScreen = awaitScreen("3", BindPhoneFragment.class);
        // Built from counter so each test binds a phone the server has not seen, e.g. counter 5
        // gives "15500001005".
        String phone = "1550000" + (1000 + counter);
        bind(bindScreen, phone);
        AppTestSupport.awaitMessage("HasBindAccount=true");
        awaitClosed("3");
        // Binding also updates SdkConfig and the saved row, and it keeps the stored password
        // unchanged.
        assertEquals("1", SdkConfig.mobileBind);
        assertEquals(phone, saved(account).getPhone());
        assertEquals("pw111111", saved(account).getPwd());

        // Leaving the bind page without binding answers false
        Engine.clear();
        send("BindAccount", "");
        BindPhoneFragment again = awaitScreen("3", BindPhoneFragment.class);
        click(again, "wy_bind_phone_close_tv");
        AppTestSupport.awaitMessage("HasBindAccount=false");
        awaitClosed("3");
        assertFalse(AppTestSupport.received().contains("HasBindAccount=true"));
    }

    @Test
    public void mobileActionAsksToBind_laterStartsTheNoRemindWindow() throws Exception {
        // (true, false) asks the user to bind but allows "later".
        server.setMobileAction(true, false);
        savedAccount("pw222222");
        send("OpenLogin", "");
        awaitLogin();
        AskBindPhoneFragment ask = awaitScreen("0", AskBindPhoneFragment.class);
        assertEquals(View.VISIBLE, view(ask, "wy_ask_bind_phone_later_btn").getVisibility());
        // Taken before the click, so the stored time must be at least this value.
        long before = System.currentTimeMillis();
        click(ask, "wy_ask_bind_phone_later_btn");
        awaitClosed("0");
        String noRemindKey = ResourceUtils.getString("wy_key_no_remind_again");
        assertTrue(SpUtils.getInstance().getBoolean(noRemindKey, false));
        assertTrue(SpUtils.getInstance().getLong("key_no_remind_again_time") >= before);

        // Inside the 24 h window the optional prompt is skipped and the login view closes
        Engine.clear();
        send("OpenLogin", "");
        awaitLogin();
        awaitClosed("0");

        // After the window the prompt is back; binding from it closes the login view
        SpUtils.getInstance().putLong("key_no_remind_again_time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Engine.clear();
        send("OpenLogin", "");
        awaitLogin();
        click(awaitScreen("0", AskBindPhoneFragment.class), "wy_ask_bind_phone_bind_btn");
        bind(awaitScreen("0", BindPhoneFragment.class), "1560000" + (1000 + counter));
        awaitClosed("0");
        assertEquals("1", SdkConfig.mobileBind);
    }

    @Test
    public void forcedFollowUps_cannotBeSkipped() throws Exception {
        // Forced phone binding: no "later"; the bind page then leads to forced real name
        server.setMobileAction(true, true);
        server.setRealNameAction(true, true);
        savedAccount("pw333333");
        send("OpenLogin", "");
        awaitLogin();
        AskBindPhoneFragment ask = awaitScreen("0", AskBindPhoneFragment.class);
        assertEquals(View.GONE, view(ask, "wy_ask_bind_phone_later_btn").getVisibility());
        // The click result is not asserted here; the check is that the screen stays on the bind
        // prompt.
        view(ask, "wy_ask_bind_phone_later_btn").performClick();
        AppTestSupport.idleUntil(() -> true, 0);
        assertTrue(screen("0") instanceof AskBindPhoneFragment);

        click(ask, "wy_ask_bind_phone_bind_btn");
        bind(awaitScreen("0", BindPhoneFragment.class), "1570000" + (1000 + counter));
        RealNameFragment realName = awaitScreen("0", RealNameFragment.class);
        assertEquals(View.GONE, view(realName, "wy_real_name_skip_tv").getVisibility());
        // As above, a hidden skip must leave the real-name screen in place.
        view(realName, "wy_real_name_skip_tv").performClick();
        AppTestSupport.idleUntil(() -> true, 0);
        assertTrue(screen("0") instanceof RealNameFragment);

        type(realName, "wy_real_name_name_et", "Ann Lee");
        type(realName, "wy_real_name_id_et", "110101199001011234");
        click(realName, "wy_real_name_confirm_btn");
        awaitClosed("0");
        // requests() lists the paths the server handled, which shows that the real-name form was
        // actually submitted.
        assertTrue(server.requests().contains("realname"));
    }

    @Test
    public void changePasswordThenReloginWithTheNewOne() throws Exception {
        server.setMobileAction(false, false);
        String account = savedAccount("pw444444");
        send("OpenLogin", "");
        awaitLogin();
        awaitClosed("0");

        // The user centre's change-password link opens login type 2
        WyMiddle.showChangePwdFragment();
        ChangePwdFragment change = awaitScreen("2", ChangePwdFragment.class);
        assertEquals(account, ((TextView) view(change, "wy_change_pwd_account_tv")).getText().toString());
        type(change, "wy_change_pwd_old_et", "wrong-old");
        type(change, "wy_change_pwd_new_et", "pw555555");
        click(change, "wy_change_pwd_confirm_btn");
        // The wrong old password leaves the dialog open and the saved password unchanged.
        AppTestSupport.idleUntil(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNotNull(screen("2"));
        assertEquals("pw444444", saved(account).getPwd());

        type(change, "wy_change_pwd_old_et", "pw444444");
        click(change, "wy_change_pwd_confirm_btn");
        awaitClosed("2");
        // Only a successful change writes the new password into the saved account row.
        assertEquals("pw555555", saved(account).getPwd());

        // Switch account, then log in again from the saved list: the account login sends the new password
        send("SwitchAccount", "");
        AppTestSupport.awaitMessage("Logout=true");
        Engine.clear();
        send("OpenLogin", "");
        // After logout with a saved account, OpenLogin shows the saved-account list instead of the
        // first-login screen.
        SwitchLoginAccountFragment list = awaitScreen("0", SwitchLoginAccountFragment.class);
        click(list, "wy_switch_account_login_btn");
        awaitLogin();
        awaitClosed("0");
        assertEquals(account, SdkConfig.account);
    }

    @Test
    public void forgotPassword_resetWithAPhoneCode_backToFirstLogin() throws Exception {
        // An account with a bound phone, not saved on this device
        String account = "follow" + System.nanoTime() % 1000000 + (counter++);
        // Registered on the server only, so until the reset there is no saved row for it on the
        // device.
        JSONObject user = accountLogin(account, "pw666666", "register");
        String phone = "1580000" + (1000 + counter);
        // The server records the code for this phone, and bind/phone then sends it back with the
        // uid and token.
        call("sms/code", RequestBuilder.getInstance().buildParams("phone", phone));
        call("bind/phone", RequestBuilder.getInstance().buildParams("uid", user.getString("id"),
                "token", user.getString("token"), "phone", phone, "code", server.lastCode(phone)));

        send("OpenLogin", "");
        FirstLoginFragment first = awaitScreen("0", FirstLoginFragment.class);
        // On the first-login screen the "wy_contact_customer_tv" link is what leads to
        // forgot-password.
        click(first, "wy_contact_customer_tv");
        ForgetPwdFragment forget = awaitScreen("0", ForgetPwdFragment.class);
        type(forget, "wy_forget_pwd_phone_et", phone);
        click(forget, "wy_forget_pwd_send_code_btn");
        String sent = ResourceUtils.getString("wy_bind_phone_code_sent");
        // Waits for the "code sent" toast, which confirms the request went out before lastCode is
        // read.
        AppTestSupport.idleUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 5000);
        type(forget, "wy_forget_pwd_code_et", server.lastCode(phone));
        type(forget, "wy_forget_pwd_new_et", "pw777777");
        click(forget, "wy_forget_pwd_confirm_btn");
        awaitScreen("0", FirstLoginFragment.class);
        // The reset saves the account on the device with the new password.
        assertEquals("pw777777", saved(account).getPwd());
        // The server accepts the new password for the same account id.
        assertEquals(user.getString("id"), accountLogin(account, "pw777777", "account").getString("id"));
    }
}
