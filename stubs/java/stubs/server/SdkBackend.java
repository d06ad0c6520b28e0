// Stand-in for the SDK's own backend, part 2 (see SdkServer): the work of each endpoint.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accounts, tokens, phone codes, channel users, orders and verified purchases are kept in
 * memory. Every reply carries "status" ("ok"/"fail") and "errmsg".
 */
final class SdkBackend {

    private static final List<String> PATHS = Arrays.asList("init", "login", "sms/code", "bind/phone",
            "realname", "password/change", "password/reset", "order/create", "order/status", "order/fusion",
            "google/verify", "role", "event", "referrer");
    private static final List<String> ROLE_EVENTS = Arrays.asList("select_server", "enter_game",
            "create_role", "level_up");
    private static final String SESSION_EXPIRED = "token expired, please log in again";
    /** The types the first-login screen knows, with their button text. */
    private static final String[][] LOGIN_METHOD_TEXTS = {{"guest", "Guest"}, {"register", "Account"},
            {"mobile", "Phone"}, {"google", "Google"}, {"facebook", "Facebook"}, {"leidian", "LD"},
            {"huawei", "Huawei"}, {"vk", "VK"}};

    private static final class Account {
        String uid;
        String account;
        String pwd;
        String token;
        String phone = "";
        boolean realName;
    }

    private static final class Order {
        String orderId;
        String amount;
        String item;
        boolean paid;
    }

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    /** channel + "/" + oauth id -> uid */
    private final Map<String, String> oauthUsers = new HashMap<>();
    /** phone -> the last code sent to it, until used */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Set<String> verifiedPurchases = new HashSet<>();
    private int nextUid = 100001;
    private int nextOrder = 1;

    private boolean mobileAction = true;
    private boolean mobileForce;
    private boolean realNameAction;
    private boolean realNameForce;
    private boolean failInit;
    private boolean orderUrls = true;
    private List<String> loginMethods = Arrays.asList("guest", "register", "mobile", "google", "facebook",
            "leidian", "huawei", "vk");

    SdkBackend(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    boolean handles(String path) {
        return PATHS.contains(path);
    }

    synchronized JsonObject handle(String path, Map<String, String> p) {
        switch (path) {
            case "init":
                return value(p, "app_id").isEmpty() ? fail("app_id missing") : init();
            case "login":
                return login(p);
            case "sms/code":
                return smsCode(p);
            case "bind/phone":
                return bindPhone(p);
            case "realname":
                return realName(p);
            case "password/change":
                return changePassword(p);
            case "password/reset":
                return resetPassword(p);
            case "order/create":
            case "order/fusion":
                return createOrder(p);
            case "order/status":
                return orderStatus(p);
            case "google/verify":
                return googleVerify(p);
            case "role":
                return ROLE_EVENTS.contains(value(p, "event")) ? ok() : fail("unknown role event: " + value(p, "event"));
            case "event":
                return value(p, "name").isEmpty() ? fail("event name missing") : ok();
            default:
                // referrer
                return value(p, "referrer_url").isEmpty() ? fail("referrer missing") : ok();
        }
    }

    synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order != null) {
            order.paid = true;
        }
    }

    synchronized void setMobileAction(boolean on, boolean force) {
        mobileAction = on;
        mobileForce = force;
    }

    synchronized void setRealNameAction(boolean on, boolean force) {
        realNameAction = on;
        realNameForce = force;
    }

    synchronized void setFailInit(boolean fail) {
        failInit = fail;
    }

    synchronized void setOrderUrls(boolean on) {
        orderUrls = on;
    }

    synchronized void setLoginMethods(String... types) {
        loginMethods = new ArrayList<>(Arrays.asList(types));
    }

    /** The H5 pay page of an order. */
    synchronized String payPage(String orderId) {
        Order order = orderId == null ? null : orders.get(orderId);
        if (order == null) {
            return "<html><body><p>No such order.</p></body></html>";
        }
        return "<html><head><title>Pay</title></head><body>"
                + "<p>Order " + order.orderId + "</p>"
                + "<p>" + escape(order.item) + " " + order.amount + " USD</p>"
                + "<p>" + (order.paid ? "Paid" : "Waiting for payment") + "</p>"
                + "</body></html>";
    }

    private JsonObject init() {
        if (failInit) {
            return fail("init failed");
        }
        JsonObject methods = new JsonObject();
        for (String type : loginMethods) {
            JsonObject method = new JsonObject();
            method.addProperty("type", type);
            method.addProperty("text", textOf(type));
            method.addProperty("image", "");
            method.addProperty("color", "");
            methods.add(type, method);
        }
        JsonObject loginMethod = new JsonObject();
        loginMethod.add("allLoginConfig", methods);

        // Named after the SdkConfig fields they fill
        JsonObject config = new JsonObject();
        config.addProperty("autoGuestLoginEnabled", false);
        config.addProperty("autoSelectSingleLoginMethod", false);
        config.addProperty("forceFirstLogin", false);
        config.addProperty("switchAccountOnLogout", true);
        config.addProperty("removeLoginView", true);
        config.addProperty("skipReferrerDetails", false);
        config.addProperty("fbEnabled", true);
        config.addProperty("firebaseEnabled", true);
        config.addProperty("appsFlyerEnabled", true);
        config.addProperty("adjustEnabled", true);
        config.addProperty("splEnabled", false);
        config.addProperty("splAppId", "");
        config.addProperty("appsFlyerDevKey", "af-dev-key");
        config.addProperty("appsFlyerStartEventName", "af_start");
        config.addProperty("appsFlyerUserEventName", "af_level");
        config.addProperty("appsFlyerPurchaseEventName", "af_purchase");
        config.addProperty("firebaseStartEventName", "app_start");
        config.addProperty("firebaseUserEventName", "level_up");
        config.addProperty("firebasePurchaseEventName", "purchase");
        config.addProperty("adjustAppToken", "adjusttoken01");
        config.addProperty("adjustAppSecret", "(1,11,22,33,44)");
        config.addProperty("initEventToken", "ev_init");
        config.addProperty("loginEventToken", "ev_login");
        config.addProperty("registerEventToken", "ev_register");
        config.addProperty("revenueEventToken", "ev_revenue");
        config.addProperty("retentionEventToken", "ev_retention");
        config.addProperty("milestoneEventToken", "ev_milestone");
        config.addProperty("tutorialEventToken", "ev_tutorial");
        config.addProperty("purchaseReportKey", "fb_mobile_purchase");
        config.addProperty("facebookPageUrl", "");
        config.addProperty("xiaoMiPayNotifyUrl", baseUrl + "pay/notify/mipay");
        JsonArray permissions = new JsonArray();
        permissions.add("public_profile");
        permissions.add("email");
        config.add("loginPermissions", permissions);

        JsonObject reply = ok();
        reply.addProperty("package_id", "10001");
        reply.addProperty("service_phone", "+1 555 0100");
        reply.addProperty("logo_url", "");
        reply.add("login_method", loginMethod);
        reply.add("config", config);
        return reply;
    }

    private JsonObject login(Map<String, String> p) {
        String type = value(p, "login_type");
        Account account;
        switch (type) {
            case "visitor":
                account = newAccount(null, randomText(8));
                break;
            case "check_token":
                account = session(p);
                if (account == null) {
                    return fail(SESSION_EXPIRED);
                }
                break;
            case "account":
                account = accountsByName.get(value(p, "account"));
                if (account == null) {
                    return fail("account does not exist");
                }
                if (!account.pwd.equals(value(p, "pwd"))) {
                    return fail("wrong password");
                }
                break;
            case "register":
                if (value(p, "account").isEmpty() || value(p, "pwd").isEmpty()) {
                    return fail("account and password are required");
                }
                if (accountsByName.containsKey(value(p, "account"))) {
                    return fail("account already exists");
                }
                account = newAccount(value(p, "account"), value(p, "pwd"));
                break;
            case "phone":
                String codeError = useCode(value(p, "phone"), value(p, "code"));
                if (codeError != null) {
                    return fail(codeError);
                }
                account = accountByPhone(value(p, "phone"));
                if (account == null) {
                    account = newAccount(accountsByName.containsKey(value(p, "phone")) ? null : value(p, "phone"), "");
                    account.phone = value(p, "phone");
                }
                break;
            case "oauth":
                String channel = value(p, "channel");
                String oauthId = value(p, "oauth_id");
                if (channel.isEmpty() || oauthId.isEmpty()) {
                    return fail("channel user missing");
                }
                String uid = oauthUsers.get(channel + "/" + oauthId);
                if (uid == null) {
                    account = newAccount(null, "");
                    oauthUsers.put(channel + "/" + oauthId, account.uid);
                } else {
                    account = accountsByUid.get(uid);
                }
                break;
            default:
                return fail("unknown login type: " + type);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", account.uid);
        user.addProperty("token", account.token);
        user.addProperty("account", account.account);
        user.addProperty("pwd", account.pwd);
        user.addProperty("mobile", account.phone);
        user.addProperty("mobile_bind", account.phone.isEmpty() ? "0" : "1");
        // What the account still owes
        JsonArray actions = new JsonArray();
        if (mobileAction && account.phone.isEmpty()) {
            actions.add(action("mobile", mobileForce));
        }
        if (realNameAction && !account.realName) {
            actions.add(action("real_name", realNameForce));
        }
        JsonObject reply = ok();
        reply.add("user", user);
        reply.add("actions", actions);
        return reply;
    }

    private JsonObject smsCode(Map<String, String> p) {
        String phone = value(p, "phone");
        if (!phone.matches("\\+?[0-9]{5,15}")) {
            return fail("invalid phone number");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        lastCodes.put(phone, code);
        // No text message is sent: the code only goes to standard output and to lastCode, for a
        // test to read.
        System.out.println("SdkServer: code for " + phone + " is " + code);
        return ok();
    }

    private JsonObject bindPhone(Map<String, String> p) {
        Account account = session(p);
        if (account == null) {
            return fail(SESSION_EXPIRED);
        }
        String phone = value(p, "phone");
        Account owner = accountByPhone(phone);
        if (owner != null && owner != account) {
            return fail("this phone is bound to another account");
        }
        String codeError = useCode(phone, value(p, "code"));
        if (codeError != null) {
            return fail(codeError);
        }
        account.phone = phone;
        return ok();
    }

    private JsonObject realName(Map<String, String> p) {
        Account account = session(p);
        if (account == null) {
            return fail(SESSION_EXPIRED);
        }
        if (value(p, "name").isEmpty() || value(p, "id_number").isEmpty()) {
            return fail("name and id number are required");
        }
        account.realName = true;
        return ok();
    }

    private JsonObject changePassword(Map<String, String> p) {
        Account account = session(p);
        if (account == null) {
            return fail(SESSION_EXPIRED);
        }
        if (!account.pwd.equals(value(p, "old_pwd"))) {
            return fail("wrong password");
        }
        if (value(p, "new_pwd").isEmpty()) {
            return fail("new password is required");
        }
        account.pwd = value(p, "new_pwd");
        return ok();
    }

    private JsonObject resetPassword(Map<String, String> p) {
        Account account = accountByPhone(value(p, "phone"));
        if (account == null) {
            return fail("no account is bound to this phone");
        }
        if (value(p, "new_pwd").isEmpty()) {
            return fail("new password is required");
        }
        String codeError = useCode(value(p, "phone"), value(p, "code"));
        if (codeError != null) {
            return fail(codeError);
        }
        account.pwd = value(p, "new_pwd");
        JsonObject reply = ok();
        reply.addProperty("account", account.account);
        return reply;
    }

    private JsonObject createOrder(Map<String, String> p) {
        Account account = session(p);
        if (account == null) {
            return fail(SESSION_EXPIRED);
        }
        String amount = value(p, "amount");
        if (!amount.matches("\\d+(\\.\\d+)?") || new BigDecimal(amount).signum() <= 0) {
            return fail("invalid amount: " + amount);
        }
        Order order = new Order();
        order.orderId = "WY" + (1000000 + nextOrder++);
        order.amount = amount;
        order.item = value(p, "item");
        orders.put(order.orderId, order);

        String orderUrl = orderUrls ? baseUrl + "pay/h5?order_id=" + order.orderId : null;
        JsonArray methods = new JsonArray();
        methods.add(payMethod("google", "Google Play", "", "", "0", "0"));
        methods.add(payMethod("mipay", "Mi Pay", "", "", "0", "0"));
        methods.add(payMethod("leidian", "LD Pay", "", "", "0", "0"));
        methods.add(payMethod("huawei", "Huawei Pay", "", "", "0", "0"));
        methods.add(payMethod("h5", "Web Pay", "Save <b>5%</b> on the web", orderUrl, "0", "1"));
        methods.add(payMethod("h5_browser", "Pay in Browser", "Opens your browser", orderUrl, "1", "0"));
        JsonObject body = new JsonObject();
        body.addProperty("order_id", order.orderId);
        body.addProperty("amount", amount);
        body.addProperty("currency", "USD");
        body.add("pay_method", methods);
        JsonObject reply = ok();
        reply.add("order", body);
        return reply;
    }

    private JsonObject orderStatus(Map<String, String> p) {
        Order order = orders.get(value(p, "order_id"));
        if (order == null) {
            return fail("no such order");
        }
        JsonObject reply = ok();
        reply.addProperty("paid", order.paid ? "1" : "0");
        return reply;
    }

    private JsonObject googleVerify(Map<String, String> p) {
        String purchaseToken = value(p, "purchase_token");
        if (purchaseToken.isEmpty()) {
            return fail("purchase token missing");
        }
        // Google Play is not asked, as server-side purchase verification would do: any non-empty
        // token passes once, and the same token fails after that.
        if (!verifiedPurchases.add(purchaseToken)) {
            return fail("purchase already verified");
        }
        Order order = orders.get(value(p, "order_id"));
        if (order != null) {
            order.paid = true;
        }
        return ok();
    }

    /** A new account; a null name gives "guest" + uid. */
    private Account newAccount(String name, String pwd) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.account = name != null ? name : "guest" + account.uid;
        account.pwd = pwd;
        account.token = randomText(32);
        accountsByName.put(account.account, account);
        accountsByUid.put(account.uid, account);
        return account;
    }

    /** The account of the request's uid and token, null when they don't match. */
    private Account session(Map<String, String> p) {
        Account account = accountsByUid.get(value(p, "uid"));
        if (account == null || !account.token.equals(value(p, "token"))) {
            return null;
        }
        return account;
    }

    private Account accountByPhone(String phone) {
        if (phone.isEmpty()) {
            return null;
        }
        for (Account account : accountsByUid.values()) {
            if (phone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    /** Uses up the code sent to the phone; the error text, or null when it matches. */
    private String useCode(String phone, String code) {
        String sent = codes.get(phone);
        if (sent == null || code.isEmpty()) {
            return "please get a verification code first";
        }
        if (!sent.equals(code)) {
            return "wrong verification code";
        }
        codes.remove(phone);
        return null;
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        return text.toString();
    }

    private static JsonObject action(String type, boolean force) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        action.addProperty("force", force ? "1" : "0");
        return action;
    }

    private static JsonObject payMethod(String type, String name, String note, String orderUrl,
                                        String popup, String showBack) {
        JsonObject method = new JsonObject();
        method.addProperty("type", type);
        method.addProperty("name", name);
        method.addProperty("note", note);
        method.addProperty("logo", "");
        method.addProperty("order_url", orderUrl);
        method.addProperty("popup", popup);
        method.addProperty("is_show_back", showBack);
        return method;
    }

    private static String textOf(String type) {
        for (String[] typeText : LOGIN_METHOD_TEXTS) {
            if (typeText[0].equals(type)) {
                return typeText[1];
            }
        }
        return type;
    }

    private static String value(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("errmsg", "");
        return reply;
    }

    private static JsonObject fail(String errmsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "fail");
        reply.addProperty("errmsg", errmsg);
        return reply;
    }
}
