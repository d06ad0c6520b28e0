/*
 * Walks the game's OpenLogin through the login screens: first login with its method row, agreement
 * and privacy gate, guest, account register and login, phone code login, and the saved-account
 * list. The game is launched per test and driven with platform messages. Screens are found as the
 * child fragment of the tag-"0" login dialog and awaited until resumed. Method buttons are found
 * by their label in the first-login RecyclerView and tapped apart to clear the fast-click window.
 * Login is confirmed by the "LoginResponse=true" message, and the account is read back from
 * SdkConfig.
 */
package com.lorlenix.sdk.user.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.game.AppTestSupport;
import com.game.MainActivity;
import com.lorlenix.sdk.api.WyMiddle;
import com.lorlenix.sdk.base.SdkConfig;
import com.lorlenix.sdk.user.login.first.FirstLoginFragment;
import com.lorlenix.sdk.user.login.phone.PhoneLoginFragment;
import com.lorlenix.sdk.user.login.phone.bind.AskBindPhoneFragment;
import com.lorlenix.sdk.user.login.second.select.SwitchLoginAccountFragment;
import com.lorlenix.sdk.user.login.visitor.VisitorRegisterFragment;
import com.lorlenix.sdk.user.login.wyaccount.UserAgreementFragment;
import com.lorlenix.sdk.user.login.wyaccount.WyAccountRegisterOrLoginFragment;
import com.lorlenix.sdk.utils.MarqueTextView;
import com.lorlenix.sdk.utils.ResourceUtils;
import com.lorlenix.sdk.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.Engine;
import stubs.server.SdkServer;

/** OpenLogin from the game through the login screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Static, so generated names keep changing across tests that share the server.
     */
    private static int counter = 0;
    private SdkServer server;
    private MainActivity game;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        // No bind prompt and only three methods, so logins end without follow-up screens and the
        // method row is known.
        server.setMobileAction(false, false);
        server.setLoginMethods("mobile", "guest", "register");
        game = AppTestSupport.launchGame();
        WyMiddle.sIsLogout = false;
        WyMiddle.sIsDeleteAccount = false;
    }

    @After
    public void tearDown() {
        WyMiddle.removeLoginView();
        AppTestSupport.idleUntil(() -> true, 0);
        server.setMobileAction(true, false);
        // The server is shared, so its full list of login methods is put back.
        server.setLoginMethods("guest", "register", "mobile", "google", "facebook", "leidian", "huawei", "vk");
    }

    private void send(String key) {
        // Only a "key" is sent, with no "value" field, e.g. {"key":"Logout"}.
        game.jniPlatformMessage("{\"key\":\"" + key + "\"}");
        AppTestSupport.idleUntil(() -> true, 0);
    }

    /** The screen in the login view, or null. */
    private Fragment screen() {
        Fragment frame = game.getFragmentManager().findFragmentByTag("0");
        return frame == null || !frame.isAdded() ? null
                : frame.getChildFragmentManager().findFragmentById(ResourceUtils.getResId("wy_base_fragment", "id"));
    }

    private <F extends Fragment> F await(Class<F> type) {
        // Resumed rather than just added, so the view exists and the screen is the one being
        // shown.
        AppTestSupport.idleUntil(() -> type.isInstance(screen()) && screen().isResumed(), 5000);
        return type.cast(screen());
    }

    private static View view(Fragment f, String id) {
        return f.getView().findViewById(ResourceUtils.getResId(id, "id"));
    }

    private static String text(Fragment f, String id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    private static void click(View v) {
        assertTrue(v.performClick());
        AppTestSupport.idleUntil(() -> true, 0);
    }

    private static void type(Fragment f, String id, String text) {
        ((TextView) view(f, id)).setText(text);
    }

    /** The method buttons of the first-login screen: their texts, in screen order. */
    private static List<View> methods(FirstLoginFragment f) {
        // The row's first child is the RecyclerView that holds one item per method.
        ViewGroup row = (ViewGroup) view(f, "wy_login_method_rv");
        // Waits until the adapter has laid out at least one item, so the list returned is not
        // empty just because it was read too early.
        AppTestSupport.idleUntil(() -> row.getChildCount() > 0 && ((RecyclerView) row.getChildAt(0)).getChildCount() > 0, 5000);
        RecyclerView recycler = (RecyclerView) row.getChildAt(0);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            items.add(recycler.getChildAt(i));
        }
        return items;
    }

    /** Taps are kept apart by more than the 500 ms fast-click window. */
    private static void tapMethod(FirstLoginFragment f, String label) {
        try {
            // Sleeps on the test thread, so real time passes between taps and not just looper
            // time.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (View item : methods(f)) {
            // Matches the item by its label text, then clicks its icon, the view that carries the
            // click listener.
            if (label.equals(((TextView) item.findViewById(ResourceUtils.getResId("wy_login_method_tv", "id"))).getText().toString())) {
                click(item.findViewById(ResourceUtils.getResId("wy_login_method_iv", "id")));
                return;
            }
        }
        // A label that is not in the row fails the test instead of silently doing nothing.
        throw new AssertionError("no method " + label);
    }

    private void awaitLogin() {
        AppTestSupport.awaitMessage("LoginResponse=true");
    }

    /** Guest login from the first-login screen, through the 3 s countdown. */
    private String guestLogin() {
        tapMethod(await(FirstLoginFragment.class), "Guest");
        VisitorRegisterFragment visitor = await(VisitorRegisterFragment.class);
        // The account name arrives from the server, so the wait is on the text becoming non-empty.
        AppTestSupport.idleUntil(() -> !text(visitor, "xx_account_tv").isEmpty(), 5000);
        String account = text(visitor, "xx_account_tv");
        // Moves the main looper 4 s ahead, past the 3 s countdown that completes the guest login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitLogin();
        return account;
    }

    /** Registers an account on the account screen, opened from the first-login screen. */
    private String register(String pwd) {
        tapMethod(await(FirstLoginFragment.class), "Account");
        WyAccountRegisterOrLoginFragment f = await(WyAccountRegisterOrLoginFragment.class);
        // The screen opens in login mode; the switch turns it to register, which the button text
        // confirms.
        click(view(f, "wy_account_switch_tv"));
        assertEquals(ResourceUtils.getString("wy_register"), text(f, "wy_account_submit_btn"));
        // For example, counter 2 and nanoTime ending 45678 give "player245678".
        String account = "player" + (counter++) + System.nanoTime() % 100000;
        type(f, "wy_account_et", account);
        type(f, "wy_pwd_et", pwd);
        click(view(f, "wy_account_submit_btn"));
        awaitLogin();
        return account;
    }

    private void logoutAndOpen() {
        // Logs out, clears the game's received messages, then opens login again so later waits see
        // only new messages.
        send("Logout");
        Engine.clear();
        send("OpenLogin");
    }

    @Test
    public void openLogin_gameGetsLoginExtDataThenLoginResponse() {
        send("OpenLogin");
        guestLogin();
        List<String> got = AppTestSupport.received();
        // Ends as the index of the last "LoginExtData=" message, or -1 if there was none.
        int ext = -1;
        for (int i = 0; i < got.size(); i++) {
            if (got.get(i).startsWith("LoginExtData=")) {
                ext = i;
                assertTrue(got.get(i).contains(SdkConfig.uid) && got.get(i).contains(SdkConfig.token));
            }
        }
        // Requires the extra data to exist and to arrive before the login response; indexOf
        // returns -1 if the response is missing, which fails the check.
        assertTrue(ext >= 0 && ext < got.indexOf("LoginResponse=true"));
        AppTestSupport.idleUntil(() -> game.getFragmentManager().findFragmentByTag("0") == null, 5000);
    }

    @Test
    public void firstLogin_methodsAgreementAndPrivacyGate() {
        // With no login methods stored the screen still opens, with an empty method row.
        String stored = SpUtils.getInstance().getString("wyLoginMethod");
        // The stored value is kept so it can be put back for the rest of the test.
        SpUtils.getInstance().putString("wyLoginMethod", "");
        send("OpenLogin");
        ViewGroup row = (ViewGroup) view(await(FirstLoginFragment.class), "wy_login_method_rv");
        AppTestSupport.idleUntil(() -> true, 0);
        // Zero items, which shows that an empty method list still opens the screen.
        assertEquals(0, ((RecyclerView) row.getChildAt(0)).getChildCount());
        WyMiddle.removeLoginView();
        SpUtils.getInstance().putString("wyLoginMethod", stored);

        send("OpenLogin");
        FirstLoginFragment first = await(FirstLoginFragment.class);
        // The configured types, in the order WyLoginAdapter.allLoginTypes gives them
        List<String> labels = new ArrayList<>();
        for (View item : methods(first)) {
            labels.add(((TextView) item.findViewById(ResourceUtils.getResId("wy_login_method_tv", "id"))).getText().toString());
        }
        // The order comes from the adapter, not from the order the server was given.
        assertEquals("[Account, Guest, Phone]", labels.toString());

        click(view(first, "wy_user_agreement_select_tv"));
        assertEquals(MarqueTextView.readUserAgreement(), text(await(UserAgreementFragment.class), "wy_agreement_content_tv"));
        click(view(screen(), "wy_back_tv"));
        click(view(await(FirstLoginFragment.class), "wy_user_privacy_select_tv"));
        assertEquals(ResourceUtils.getString("wy_privacy_text"), text(await(UserAgreementFragment.class), "wy_agreement_content_tv"));
        click(view(screen(), "wy_back_tv"));

        // Unticked: a method only toasts and stays on this screen
        first = await(FirstLoginFragment.class);
        // This toggle unticks the privacy box; the second click below ticks it again.
        click(view(first, "wy_user_privacy_select_iv"));
        tapMethod(first, "Guest");
        assertEquals(ResourceUtils.getString("wy_please_check_agreement"), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FirstLoginFragment);
        click(view(first, "wy_user_privacy_select_iv"));
        tapMethod(first, "Guest");
        await(VisitorRegisterFragment.class);
    }

    @Test
    public void guest_accountShownThenFollowUpThenSavedVisitorGoesToList() {
        // Turns the bind prompt back on, so the guest login ends on AskBindPhoneFragment.
        server.setMobileAction(true, false);
        send("OpenLogin");
        String account = guestLogin();
        await(AskBindPhoneFragment.class);
        WyMiddle.removeLoginView();

        logoutAndOpen();
        SwitchLoginAccountFragment list = await(SwitchLoginAccountFragment.class);
        click(view(list, "wy_switch_account_other_tv"));
        tapMethod(await(FirstLoginFragment.class), "Guest");
        // A second guest login on this device reuses the saved visitor and shows it in the
        // saved-account list rather than creating another account.
        assertEquals(account, text(await(SwitchLoginAccountFragment.class), "wy_switch_account_tv"));
    }

    @Test
    public void accountRegisterLoginAndWrongPassword() {
        send("OpenLogin");
        String account = register("secret1");
        logoutAndOpen();
        click(view(await(SwitchLoginAccountFragment.class), "wy_switch_account_other_tv"));
        tapMethod(await(FirstLoginFragment.class), "Account");
        WyAccountRegisterOrLoginFragment f = await(WyAccountRegisterOrLoginFragment.class);
        // With an account already saved, the account screen opens in login mode.
        assertEquals(ResourceUtils.getString("wy_login"), text(f, "wy_account_submit_btn"));
        type(f, "wy_account_et", account);
        type(f, "wy_pwd_et", "nope");
        click(view(f, "wy_account_submit_btn"));
        // A wrong password is reported as a toast and leaves the form in place for a retry.
        AppTestSupport.idleUntil(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()), 5000);
        type(f, "wy_pwd_et", "secret1");
        click(view(f, "wy_account_submit_btn"));
        awaitLogin();
        assertEquals(account, SdkConfig.account);
    }

    @Test
    public void phoneLoginWithTheServersCode() {
        send("OpenLogin");
        tapMethod(await(FirstLoginFragment.class), "Phone");
        PhoneLoginFragment f = await(PhoneLoginFragment.class);
        // For example, counter 7 gives "15551000007".
        String phone = "1555" + (1000000 + counter++);
        type(f, "wy_phone_et", phone);
        click(view(f, "wy_get_code_btn"));
        AppTestSupport.idleUntil(() -> server.lastCode(phone) != null, 5000);
        type(f, "wy_code_et", server.lastCode(phone));
        click(view(f, "wy_phone_login_btn"));
        awaitLogin();
        // A phone login uses the phone number as the account name.
        assertEquals(phone, SdkConfig.account);
    }

    @Test
    public void savedAccounts_tokenAutoLoginDeleteRelogin() {
        send("OpenLogin");
        String guest = guestLogin();
        logoutAndOpen();
        click(view(await(SwitchLoginAccountFragment.class), "wy_switch_account_other_tv"));
        String account = register("secret2");

        // A second OpenLogin logs in by token, no screen
        Engine.clear();
        send("OpenLogin");
        awaitLogin();
        assertEquals(account, SdkConfig.account);

        logoutAndOpen();
        SwitchLoginAccountFragment list = await(SwitchLoginAccountFragment.class);
        ViewGroup rows = (ViewGroup) view(list, "wy_switch_account_list_ll");
        // One row each for the guest and the registered account.
        assertEquals(2, rows.getChildCount());
        // Deleting the first row leaves the guest as the only saved account and as the one
        // selected.
        click(rows.getChildAt(0).findViewById(ResourceUtils.getResId("wy_switch_account_item_del_tv", "id")));
        assertEquals(1, rows.getChildCount());
        assertEquals(guest, text(list, "wy_switch_account_tv"));
        click(view(list, "wy_switch_account_login_btn"));
        awaitLogin();
        assertEquals(guest, SdkConfig.account);
    }
}
