/*
 * Tests CommonMessage's two pass-through funcs against the local test server. WCB_CommonAPI takes
 * a path on the app's server, and WCB_CommonRequests takes a whole URL. Each test gets the server
 * and a fresh page from start(). common() puts func, url, methodType and data side by side at the
 * top level and waits up to 5 s for the reply. body() checks code 0 and parses the server reply
 * that arrives as text.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.ad10.PageCall;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CommonMessage's pass-through requests: the page names the path (or the whole URL). */
@RunWith(RobolectricTestRunner.class)
public class CommonMessageTest {
    private AppServer server;
    private PageCall page;

    @Before
    public void start() {
        server = TestServer.get();
        page = PageCall.start();
    }

    /**
     * Unlike other messages, url and methodType sit next to func, not inside data.
     */
    private JSONObject common(String func, String url, int methodType, JSONObject data) throws Exception {
        JSONObject arg = new JSONObject().put("func", func).put("url", url).put("methodType", methodType).put("data", data);
        return page.call("CommonMessage", arg).json(5000);
    }

    /** The server's reply that CommonMessage hands on as text. */
    private static JSONObject body(JSONObject r) throws Exception {
        // Asserting the code first makes a failed request stop here instead of failing later while
        // parsing "data".
        assertEquals(0, r.getInt("code"));
        return new JSONObject(r.getString("data"));
    }

    @Test
    public void profileChangeThroughCommonApiAndAbsoluteRequest() throws Exception {
        // The page is signed in with this phone number before the profile calls. The /user/info
        // read afterwards must show the nickname that /user/update just set.
        TestServer.signIn(page, "15550004444");
        JSONObject changed = body(common("WCB_CommonAPI", "/user/update", 2,
                new JSONObject().put("nickname", "Dee").put("psw", "new").put("oldPsw", "")));
        assertEquals("Dee", changed.getJSONObject("data").getString("nickname"));
        assertEquals("Dee", body(common("WCB_CommonAPI", "/user/info", 1, null)).getJSONObject("data").getString("nickname"));
        // the page's own URL, here the server's options
        JSONObject options = body(common("WCB_CommonRequests", server.url() + "/feedback/options", 1, null));
        assertEquals(0, options.getInt("code"));
    }

    @Test
    public void offlineAndServerError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline checks.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, both funcs answer -100, whether the page gave a relative path or a full URL.
        assertEquals(-100, common("WCB_CommonAPI", "/user/info", 1, null).getInt("code"));
        assertEquals(-100, common("WCB_CommonRequests", server.url() + "/user/info", 1, null).getInt("code"));
        shadowOf(cm).setActiveNetworkInfo(up);
        // With the network back, a URL that cannot be used gives -1 rather than -100.
        assertEquals(-1, common("WCB_CommonRequests", "no address", 1, null).getInt("code"));

        server.fault("/user/info", 500, "{}", 0);
        JSONObject failed = common("WCB_CommonAPI", "/user/info", 1, null);
        assertEquals(-1, failed.getInt("code"));
        // A 500 from the server is reported with code -1 and the message "Time out".
        assertEquals("Time out", failed.getString("msg"));
    }
}
