/*
 * Checks HttpManager, SpUtils and RequestBuilder directly, without launching the game: setUp only
 * initialises ResourceUtils and starts the SdkServer. Each HTTP test collects the listener's
 * answer into a one-slot array and waits on it.
 */
package com.lorlenix.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.game.AppTestSupport;
import com.lorlenix.sdk.api.listener.CallBackListener;
import com.lorlenix.sdk.base.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rules of the core utils that the SDK jobs rest on: how HttpManager answers, order info that is
 * never null, and common request params that the request's own params override.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    @Before
    public void setUp() {
        // ResourceUtils must be set up before any id or string lookup; server() is called only for
        // its side effect, and its return value is not kept.
        ResourceUtils.init(RuntimeEnvironment.getApplication());
        AppTestSupport.server();
    }

    @Test
    public void postAnswersErrmsgOrNetworkError() throws Exception {
        // A server refusal gives its errmsg
        final String[] result = new String[1];
        // buildParams takes alternating keys and values; an unknown account makes the server
        // refuse, and the refusal's errmsg reaches onFail.
        HttpManager.getInstance().post("login", RequestBuilder.getInstance().buildParams(
                "login_type", "account", "account", "nobody-here", "pwd", "x"), listener(result));
        AppTestSupport.idleUntil(() -> result[0] != null, 10000);
        assertEquals("fail:account does not exist", result[0]);

        // A server that can't be reached gives "net work on error"
        String baseUrl = System.getProperty("wy.base.url");
        int freePort;
        // Binding port 0 gets a free port, and the try-with-resources closes it again, so nothing
        // listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // HttpManager reads the base URL from this property at request time, so changing it
        // redirects the next request; the finally block puts the old value back.
        System.setProperty("wy.base.url", "http://127.0.0.1:" + freePort + "/");
        try {
            result[0] = null;
            HttpManager.getInstance().post("init", RequestBuilder.getInstance().buildParams("app_id", "a"),
                    listener(result));
            AppTestSupport.idleUntil(() -> result[0] != null, 10000);
            assertEquals("fail:net work on error", result[0]);
        } finally {
            System.setProperty("wy.base.url", baseUrl);
        }
    }

    @Test
    public void orderInfoIsNeverNullAndRoundTrips() {
        SpUtils sp = SpUtils.getInstance();
        // An unknown order id gives an empty map, not null, so callers can read it without a
        // check.
        assertNotNull(sp.getOrderInfo("no-such-order"));
        assertTrue(sp.getOrderInfo("no-such-order").isEmpty());

        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("price", "$4.99");
        info.put("price_currency_code", "USD");
        sp.saveOrderInfo("order-1", info);
        // Map equality compares the entries, so the saved and the loaded info match entry for
        // entry.
        assertEquals(info, sp.getOrderInfo("order-1"));

        sp.removeOrderInfo("order-1");
        assertTrue(sp.getOrderInfo("order-1").isEmpty());
    }

    @Test
    public void givenParamsOverrideCommonOnes() {
        // Both values are static SdkConfig state shared by the whole run; the assertions below
        // read them back through the common params.
        SdkConfig.uid = "100";
        SdkConfig.token = "session-token";
        Map<String, String> params = RequestBuilder.getInstance().buildParams("uid", "200", "phone", "5550100");
        // The caller's uid of "200" wins over the session's "100", while token and package_name
        // still come from the common params.
        assertEquals("200", params.get("uid"));
        assertEquals("session-token", params.get("token"));
        assertEquals("5550100", params.get("phone"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), params.get("package_name"));

        // An empty uid stands for the session's
        Map<String, String> login = RequestBuilder.getInstance().buildLoginParams("", "bob", "pw",
                "account", "", "", "", "", "", null);
        assertEquals("100", login.get("uid"));
        assertEquals("account", login.get("login_type"));
        assertEquals("bob", login.get("account"));
    }

    /**
     * An array slot lets the anonymous listener write its result; the prefix tells success from
     * failure, and a test sets the slot back to null before reusing it.
     */
    private static CallBackListener<String> listener(final String[] result) {
        return new CallBackListener<String>() {
            @Override
            public void onSuccess(String json) {
                result[0] = "ok:" + json;
            }

            @Override
            public void onFail(String msg) {
                result[0] = "fail:" + msg;
            }
        };
    }
}
