/*
 * Drives AboutMessage through PageCall with a func code and its data against the server from
 * TestServer, then checks the JSON reply. Func 01 is the version check and 03 posts feedback.
 * server.fault sets how a later request to a path is answered (status, body and delay), which lets
 * the tests reach the offline, failed, dropped, malformed and slow cases and check the code and
 * msg each one yields.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.draronex.ad10.PageCall;
import com.google.gson.JsonObject;

import java.util.List;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AboutMessage's version check and feedback against the stand-in server, and its error texts. */
@RunWith(RobolectricTestRunner.class)
public class AboutMessageTest {
    private AppServer server;
    private PageCall page;

    @Before
    public void start() {
        server = TestServer.get();
        page = PageCall.start();
    }

    private JSONObject about(String func, Object data) throws Exception {
        // Each call waits up to 40 seconds for a reply, longer than the 31-second delay set in
        // timeout.
        return page.call("AboutMessage", new JSONObject().put("func", func).put("data", data)).json(40000);
    }

    @Test
    public void versionCheckAndFeedback() throws Exception {
        JSONObject check = about("01", "1");
        assertEquals(0, check.getInt("code"));
        JSONObject v = check.getJSONObject("data");
        // The reply carries both Code and SCode, and the values the server gives show up unchanged
        // in the data.
        assertEquals(170, v.getInt("Code"));
        assertEquals(999, v.getInt("SCode"));
        assertEquals("9.9.9", v.getString("SVName"));
        assertEquals("notes 9.9.9", v.getString("ModifyContent"));

        assertEquals(0, about("03", new JSONObject("{content:'screen stays dark',email:'d@example.org'}")).getInt("code"));
        // Takes the last feedback record the server stored, so records left by earlier calls do
        // not matter.
        List<JsonObject> all = server.records("feedback");
        JsonObject f = all.get(all.size() - 1);
        assertEquals("screen stays dark", f.get("content").getAsString());
        // The feedback also carries the device brand, which the app adds itself.
        assertEquals(Build.BRAND, f.get("phonebrand").getAsString());
    }

    @Test
    public void offlineServerErrorDroppedConnectionAndMalformedReply() throws Exception {
        // The active network is saved and then cleared so the app sees no connection; it is
        // restored before the server faults are tried.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONObject offline = about("01", "0");
        assertEquals(406, offline.getInt("code"));
        // Even the offline reply still returns data holding an SCode.
        assertEquals(170, offline.getJSONObject("data").getInt("SCode"));
        // Feedback sent while offline fails with code 1.
        assertEquals(1, about("03", new JSONObject("{content:'x'}")).getInt("code"));
        shadowOf(cm).setActiveNetworkInfo(up);

        server.fault("/terminal/lastVersion", 500, "{}", 0);
        JSONObject failed = about("01", "0");
        assertEquals(501, failed.getInt("code"));
        assertEquals(170, failed.getJSONObject("data").getInt("SCode"));
        // setHttpError: an answered request and a dropped one both read as a failed request
        server.fault("/feedback/add", 500, "{}", 0);
        assertEquals("Request failed", about("03", new JSONObject("{content:'x'}")).getString("msg"));
        server.fault("/feedback/add", -1, "", 0);
        assertEquals("Request failed", about("03", new JSONObject("{content:'x'}")).getString("msg"));
        // A 200 reply whose body is not valid JSON gives code 501 rather than the failed-request
        // text.
        server.fault("/feedback/add", 200, "{code:", 0);
        assertEquals(501, about("03", new JSONObject("{content:'x'}")).getInt("code"));
    }

    @Test
    public void timeout() throws Exception {
        // A 31-second delay on the feedback path makes the app give up with code 1 and the message
        // Time out.
        server.fault("/feedback/add", 0, "", 31000);
        JSONObject r = about("03", new JSONObject("{content:'slow'}"));
        assertEquals(1, r.getInt("code"));
        assertEquals("Time out", r.getString("msg"));
    }
}
