/*
 * Exercises FeedbackMessage against the TestServer: submit with and without a log upload, reply,
 * getreply, resolve, get and options. It also covers the automatic diagnostic log uploads, and the
 * replies for no network, a server error and a reply that is not JSON. Each test starts a page and
 * first waits up to about 3 s for the start-up upload tagged 10011, so that this upload does not
 * land among the test's own checks. The server records every upload, and lastLog picks the newest
 * one posted to /feedback/diagnostic.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;
import com.draronex.ad10.PageCall;
import com.draronex.model.SharedPreferencesHelper;
import com.google.gson.JsonObject;

import java.io.File;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FeedbackMessage's funcs and its automatic log upload against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMessageTest {
    private AppServer server;
    private PageCall page;

    @Before
    public void start() throws Exception {
        server = TestServer.get();
        // Uploads already recorded are skipped: startUpload searches only from this index on.
        int before = server.records("uploads").size();
        page = PageCall.start();
        // MainActivity's start uploads the logs with tag 10011
        for (int i = 0; i < 300 && !startUpload(before); i++) {
            // Polls at most 300 times, 10 ms apart, which is about 3 s; after that the test goes
            // on even if no upload has come.
            Thread.sleep(10);
        }
    }

    /**
     * True if any upload from index from on carries tag 10011; records without a tag field are
     * passed over.
     */
    private boolean startUpload(int from) {
        java.util.List<JsonObject> all = server.records("uploads");
        for (JsonObject o : all.subList(from, all.size())) {
            if (o.has("tag") && o.get("tag").getAsString().equals("10011")) {
                return true;
            }
        }
        return false;
    }

    private PageCall.Call feedback(String func, Object data) throws Exception {
        return page.call("FeedbackMessage", new JSONObject().put("func", func).put("data", data));
    }

    /**
     * The last matching record wins, so this is the newest diagnostic upload, or null if there is
     * none.
     */
    private JsonObject lastLog() {
        JsonObject last = null;
        for (JsonObject o : server.records("uploads")) {
            last = o.get("path").getAsString().equals("/feedback/diagnostic") ? o : last;
        }
        return last;
    }

    @Test
    public void submitWithLogsThenReplyResolveAndLists() throws Exception {
        JSONObject user = TestServer.signIn(page, "15550003333");
        // The submit uploads the zipped logs and posts the feedback with the log's URL as its only
        // attachment, as the asserts below check.
        JSONObject sent = feedback("submit", new JSONObject("{type:'1',content:'the adapter drops',attachments:[]}")).json(8000);
        assertEquals(0, sent.getInt("code"));
        assertTrue(sent.has("zone"));
        JSONObject stored = sent.getJSONObject("data");
        String logUrl = stored.getString("logUrl");
        assertEquals(new JSONArray().put(logUrl).toString(), stored.getJSONArray("attachments").toString());
        // the zipped logs arrived as posted, with the user's fields
        JsonObject log = lastLog();
        assertTrue(logUrl.endsWith("/files/uploads/" + log.get("file").getAsString()));
        assertTrue(new File(TestServer.folder(), "uploads/" + log.get("file").getAsString()).isFile());
        assertEquals(user.getString("name"), log.get("username").getAsString());

        String id = stored.getString("id");
        // The reply's data is a JSON string that wraps a further data object, which is why it is
        // parsed a second time.
        JSONObject reply = feedback("reply", new JSONObject().put("pid", id).put("content", "since when?").put("uncheck", true)).json(8000);
        assertEquals(id, new JSONObject(reply.getString("data")).getJSONObject("data").getString("pid"));
        JSONObject replies = feedback("getreply", id).json(5000);
        assertEquals("since when?", replies.getJSONArray("data").getJSONObject(0).getString("content"));
        // resolve answers with the record, now with status 1.
        assertEquals(1, feedback("resolve", id).json(5000).getJSONObject("data").getInt("status"));

        // The list ends with the newest entry, so the one just submitted is read from the last
        // index.
        JSONArray mine = new JSONObject(feedback("get", null).json(5000).getString("data")).getJSONArray("data");
        assertEquals(id, mine.getJSONObject(mine.length() - 1).getString("id"));
        JSONArray options = new JSONObject(feedback("options", null).json(5000).getString("data")).getJSONArray("data");
        assertTrue(options.length() > 0);
    }

    @Test
    public void failedLogUploadStillPostsTheFeedback() throws Exception {
        // Only the log upload fails here; the feedback post still succeeds, and its record has no
        // logUrl.
        server.fault("/feedback/diagnostic", 500, "{}", 0);
        JSONObject sent = feedback("submit", new JSONObject("{type:'2',content:'no log',attachments:[]}")).json(8000);
        assertEquals(0, sent.getInt("code"));
        assertEquals("no log", sent.getJSONObject("data").getString("content"));
        assertFalse(sent.getJSONObject("data").has("logUrl"));
    }

    @Test
    public void logsUploadAtStartAndOnEvent1001() throws Exception {
        // The upload made at start, searched from the first record.
        assertTrue(startUpload(0));
        SharedPreferencesHelper.getInstance().put("SERIALNO", "AD20-7001");
        // Event 1001 carries tag 10017 for the next upload, whose deviceId comes from the SERIALNO
        // set just before.
        EventBusUtils.post(new EventMessage<>(1001, 10017));
        // Waits up to 200 rounds, each 10 ms of looper time plus a 10 ms sleep, for the tagged
        // upload to arrive.
        for (int i = 0; i < 200 && !"10017".equals(lastLog().get("tag").getAsString()); i++) {
            PageCall.idle(10);
            Thread.sleep(10);
        }
        JsonObject o = lastLog();
        assertEquals("10017", o.get("tag").getAsString());
        assertEquals("AD20-7001", o.get("deviceId").getAsString());
        assertTrue(o.has("file"));
    }

    @Test
    public void offlineServerErrorAndMalformedReply() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network, submit answers code 1 with a message, while options answers -100: the
        // two funcs report being offline differently.
        JSONObject submit = feedback("submit", new JSONObject("{content:'x'}")).json(5000);
        assertEquals(1, submit.getInt("code"));
        assertEquals("Network unavailable, please check your connection", submit.getString("msg"));
        assertEquals(-100, feedback("options", null).json(5000).getInt("code"));
        shadowOf(cm).setActiveNetworkInfo(up);

        // A 500 from the server gives code -1 with the msg "Request failed".
        server.fault("/feedback/options", 500, "{}", 0);
        JSONObject failed = feedback("options", null).json(5000);
        assertEquals(-1, failed.getInt("code"));
        assertEquals("Request failed", failed.getString("msg"));
        // A 200 whose body is the plain word resolved, not JSON, gives code 501.
        server.fault("/advancer/resolve/1", 200, "resolved", 0);
        assertEquals(501, feedback("resolve", "1").json(5000).getInt("code"));
    }
}
