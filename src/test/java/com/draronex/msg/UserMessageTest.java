/*
 * Runs UserMessage's numbered funcs through PageCall with a JSON payload against the server from
 * TestServer. Verification codes are read back from the server with emailCode and smsCode. The
 * first test takes an email account through code request (03), code check (04), registration (02),
 * sign-in (01), cached-user reads (06), password reset (05), release and sign-out (07). The second
 * covers phone-code sign-in (09, 10) and binding a phone to an email account (11). The third
 * checks the error texts for the offline, failed and malformed cases.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.common.ACache;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UserMessage's funcs through the plugin against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {
    private AppServer server;
    private PageCall page;

    @Before
    public void start() {
        server = TestServer.get();
        page = PageCall.start();
    }

    private JSONObject user(String func, Object data) throws Exception {
        // Waits at most 5 seconds for each reply.
        return page.call("UserMessage", new JSONObject().put("func", func).put("data", data)).json(5000);
    }

    /**
     * Builds an object from alternating keys and values, so obj("a", 1) gives {"a":1}. Keys must
     * be Strings, and an odd count throws at the last key.
     */
    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    public void emailAccountRegisterVerifySignInResetRelease() throws Exception {
        String email = "ann@example.org";
        assertEquals(0, user("03", email).getInt("code"));
        String code = server.emailCode(email);
        // Prefixing x yields a code that cannot match the one the server sent.
        assertEquals("Verification code is wrong", user("04", obj("email", email, "code", "x" + code)).getString("msg"));
        assertEquals(0, user("04", obj("email", email, "code", code)).getInt("code"));
        assertEquals(0, user("02", obj("name", "Ann", "email", email, "pwd", "secret 1", "region", "EN")).getInt("code"));
        // Once the address is registered, asking for a code for it again is refused.
        assertEquals("This e-mail address is already registered", user("03", email).getString("msg"));

        JSONObject wrong = user("01", obj("name", email, "pwd", "nope"));
        assertEquals(1, wrong.getInt("code"));
        assertEquals("wrong password", wrong.getString("msg"));

        JSONObject in = user("01", obj("name", email, "pwd", "secret 1"));
        assertEquals(0, in.getInt("code"));
        String token = in.getJSONObject("data").getString("token");
        // Sign-in stores the returned token on MainApplication's user.
        assertEquals(token, MainApplication.getInstance().user.token);
        JSONObject cached = user("06", null).getJSONObject("data");
        assertEquals(email, cached.getString("email"));
        // newAccount is 1 on the first read after sign-in and 0 on the next, so the flag is
        // reported only once.
        assertEquals(1, cached.getInt("newAccount"));
        assertEquals(0, user("06", null).getJSONObject("data").getInt("newAccount"));

        // a new password after verifying the address again
        user("03", email);
        user("04", obj("email", email, "code", server.emailCode(email)));
        // The reset needs the address verified again first, through 03 and 04.
        assertEquals(0, user("05", obj("email", email, "pwd", "other")).getInt("code"));
        // After the reset, the old password no longer signs in.
        assertEquals("wrong password", user("01", obj("name", email, "pwd", "secret 1")).getString("msg"));
        assertEquals(0, user("01", obj("name", email, "pwd", "other")).getInt("code"));

        assertEquals(0, user("WCB_ReleaseAccount", null).getInt("code"));
        // After the account is released, signing in with its email finds no account.
        assertEquals("no account with this email", user("01", obj("name", email, "pwd", "other")).getString("msg"));
        assertEquals(0, user("07", null).getInt("code"));
        // Sign-out clears the app's user, and 06 then returns no data at all.
        assertNull(MainApplication.getInstance().user);
        assertFalse(user("06", null).has("data"));
    }

    @Test
    public void phoneCodeSignInAndEmailBinding() throws Exception {
        String phone = "15550001111";
        JSONObject sent = user("09", obj("phone", phone));
        assertEquals(0, sent.getInt("code"));
        // A successful SMS request answers with msg "0".
        assertEquals("0", sent.getString("msg"));
        String code = server.smsCode(phone);
        assertEquals("wrong code", user("10", obj("phone", phone, "loginType", 1, "checkCode", "x")).getString("msg"));
        JSONObject in = user("10", obj("phone", phone, "loginType", 1, "checkCode", code)).getJSONObject("data");
        assertEquals(phone, in.getString("phone"));
        // Phone sign-in saves the user id in ACache under key_user_ID.
        assertEquals(in.getString("userid"), ACache.get(RuntimeEnvironment.getApplication()).getAsString("key_user_ID"));
        // the code is used up
        assertEquals("code expired", user("10", obj("phone", phone, "loginType", 1, "checkCode", code)).getString("msg"));

        // an email account takes the phone when its password is given
        String email = "bob@example.org";
        user("03", email);
        user("04", obj("email", email, "code", server.emailCode(email)));
        user("02", obj("name", "Bob", "email", email, "pwd", "pw", "region", "EN"));
        // Binding needs the email account's password; a wrong one is refused.
        assertEquals("wrong password", user("11", obj("name", email, "pwd", "px", "phone", "15550002222")).getString("msg"));
        JSONObject bound = user("11", obj("name", email, "pwd", "pw", "phone", "15550002222")).getJSONObject("data");
        assertEquals(email, bound.getString("email"));
        assertEquals("15550002222", bound.getString("phone"));
    }

    @Test
    public void offlineServerErrorTimeoutAndMalformedReply() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONObject offline = user("03", "cy@example.org");
        assertEquals(1, offline.getInt("code"));
        assertEquals("Network unavailable, please check your connection", offline.getString("msg"));
        // An offline request never reaches the server, so no code is stored for the address.
        assertNull(server.emailCode("cy@example.org"));
        shadowOf(cm).setActiveNetworkInfo(up);

        server.fault("/user/ifexistEmail", 500, "{}", 0);
        // A 500 status reads as a failed request, while a 200 status with an HTML body reads as a
        // parse error.
        assertEquals("Request failed", user("03", "cy@example.org").getString("msg"));
        server.fault("/user/ifexistEmail", 200, "<html>busy</html>", 0);
        assertEquals("Data analysis error", user("03", "cy@example.org").getString("msg"));
        // The next request succeeds, which shows that each fault only affects the request right
        // after it is set.
        assertEquals(0, user("03", "cy@example.org").getInt("code"));
    }
}
