/*
 * Checks that a failed page request is reported to the server as an "ApiError" event. A help page
 * is opened through "SettingMassage" openUrl, and the resulting WebViewActivity is built from its
 * start intent. The server is set to answer /driveRecord/analysis with 500, and the request is
 * sent through the web view's native bridge object. The server's "events" records are then polled
 * for an event naming that URL, and its event name, HTTP code and app version are checked.
 */
package com.draronex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;
import com.draronex.ad10.WebViewActivity;
import com.github.lzyzsd.jsbridge.BridgeNoX5WebView;
import com.google.gson.JsonObject;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Statistics: a page request that fails is reported to the server as an "ApiError" event. */
@RunWith(RobolectricTestRunner.class)
public class UMManagerTest {

    @Test
    public void failedPageRequestIsCollected() throws Exception {
        // Gets the server first so the app's server setting is in place before the page starts.
        AppServer server = TestServer.get();
        PageCall page = PageCall.start();
        page.call("SettingMassage", new JSONObject().put("func", "openUrl")
                .put("data", new JSONObject().put("openUrl", server.url() + "/help.html").put("parameter", "{}")));
        // Other activities may be started before the web page, so started intents are drained
        // until the WebViewActivity one turns up.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!WebViewActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Building the activity from the captured intent gives it the same extras, including the
        // help page URL.
        WebView web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get().findViewById(R.id.myWebView);
        // From here on, this path answers with status 500 and a body of {}.
        server.fault("/driveRecord/analysis", 500, "{}", 0);
        ((BridgeNoX5WebView.NativeSide) shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative"))
                .send("WCB_CommonAPI", "{\"url\":\"/driveRecord/analysis\",\"methodType\":1}", "cb_1");

        // Polls up to 500 rounds of 10 ms idle plus 10 ms sleep. On each round the whole record
        // list is rescanned, and the last matching event wins.
        JsonObject event = null;
        for (int i = 0; i < 500 && event == null; i++) {
            PageCall.idle(10);
            Thread.sleep(10);
            for (JsonObject e : server.records("events")) {
                event = e.has("url") && e.get("url").getAsString().contains("/driveRecord/analysis") ? e : event;
            }
        }
        assertNotNull(event);
        assertEquals("ApiError", event.get("event").getAsString());
        assertEquals("500", event.get("httpCode").getAsString());
        // The event must carry the app version "1.7.0".
        assertEquals("1.7.0", event.get("app").getAsString());
    }
}
