/*
 * Robolectric tests that drive WebViewActivity the way its page does. open() sends SettingMassage
 * "openUrl" through a PageCall, builds the activity from the intent that call started, and fires
 * page-finished by hand. callHandler() then calls native handlers through the bridge's Java
 * interface and reads each answer back from the last JavaScript the WebView evaluated. The tests
 * cover handler answers, common API failures and offline replies, back navigation through page
 * history, and how the file chooser routes by accept type.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.github.lzyzsd.jsbridge.BridgeNoX5WebView;

import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** The page opens the screen through SettingMassage "openUrl"; it shows the url and has loaded. */
    private static WebView open(PageCall page, String url) throws Exception {
        // The "parameter" string is what the getParameter handler later returns, so the first test
        // checks it unchanged as {"id":7}.
        page.call("SettingMassage", new JSONObject().put("func", "openUrl")
                .put("data", new JSONObject().put("openUrl", url).put("parameter", "{\"id\":7}")));
        // Returns the intent the openUrl call started, or null when it started none. The activity
        // is built from that same intent, so it gets whatever openUrl put in it.
        Intent started = Screens.started(WebViewActivity.class);
        ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        WebView web = c.get().findViewById(R.id.myWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView records the URL it was asked to load but never finishes loading
        // it, so the client's page-finished step has to be run here.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return web;
    }

    /** The page calls a handler as WebViewJavascriptBridge.callHandler does and waits for its answer. */
    private static JSONObject callHandler(WebView web, String name, String data, String callbackId) throws Exception {
        ((BridgeNoX5WebView.NativeSide) shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative"))
                .send(name, data, callbackId);
        // Handlers answer asynchronously. The loop waits up to 5000 ms until the evaluated script
        // mentions this callbackId, which shows the answer to this call has been delivered.
        Screens.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(callbackId), 5000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The evaluated script is a call with one string literal. The text between the first '('
        // and the last ')' is that literal with its quotes and escapes, for example
        // "{\"responseId\":\"cb_1\"}".
        String quoted = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
        // Wrapping the literal as {"m": literal} lets JSONObject undo the escaping. getString("m")
        // then yields the plain message text, which is parsed as the answer object.
        return new JSONObject(new JSONObject("{\"m\":" + quoted + "}").getString("m"));
    }

    @Test
    public void openUrlShowsPageWhoseHandlersAnswer() throws Exception {
        String base = TestServer.get().url();
        PageCall page = PageCall.start();
        WebView web = open(page, base + "/help.html");
        Activity screen = (Activity) web.getContext();

        assertEquals("{\"id\":7}", callHandler(web, "getParameter", null, "cb_1").getString("responseData"));

        // The answer is nested three times: responseData is text holding the app's model, and the
        // model's "data" is text holding the server reply, whose data.id the test expects to be
        // 999.
        JSONObject answer = callHandler(web, "WCB_CommonAPI", "{\"url\":\"/terminal/lastVersion\",\"methodType\":1}", "cb_2");
        JSONObject model = new JSONObject(answer.getString("responseData"));
        assertEquals(0, model.getInt("code"));
        assertEquals(999, new JSONObject(model.getString("data")).getJSONObject("data").getInt("id"));

        ((BridgeNoX5WebView.NativeSide) shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative"))
                .send("pageFinish", null, "");
        // pageFinish is sent with an empty callbackId, so no answer comes back. The test waits up
        // to 2 s for the screen to start finishing instead.
        Screens.until(screen::isFinishing, 2000);

        // the page asks for no url: nothing opens
        page.call("SettingMassage", new JSONObject("{func:'openUrl',data:{openUrl:''}}"));
        // An empty openUrl starts no activity, so started() returns null.
        assertNull(Screens.started(WebViewActivity.class));
    }

    @Test
    public void commonApiFailuresReachPage() throws Exception {
        // This path on the server now fails with status 500. The bridge must turn that into code
        // -1.
        TestServer.get().fault("/terminal/lastVersion", 500, "down", 0);
        PageCall page = PageCall.start();
        WebView web = open(page, TestServer.get().url() + "/help.html");

        JSONObject failed = new JSONObject(callHandler(web, "WCB_CommonAPI",
                "{\"url\":\"/terminal/lastVersion\",\"methodType\":1}", "cb_1").getString("responseData"));
        assertEquals(-1, failed.getInt("code"));

        ConnectivityManager cm = (ConnectivityManager) web.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same call answers -100, which tells the page the device is
        // offline rather than that the server failed (-1).
        shadowOf(cm).setActiveNetworkInfo(null);
        JSONObject offline = new JSONObject(callHandler(web, "WCB_CommonAPI",
                "{\"url\":\"/terminal/lastVersion\",\"methodType\":1}", "cb_2").getString("responseData"));
        assertEquals(-100, offline.getInt("code"));
    }

    @Test
    public void backGoesBackInPageThenCloses() throws Exception {
        TestServer.get();
        WebView web = open(PageCall.start(), "https://localhost/a.html");
        Activity screen = (Activity) web.getContext();
        // Two history entries make goBack possible once: the first back press returns to a.html,
        // and the second has nothing to go back to, so the screen finishes.
        shadowOf(web).pushEntryToHistory("https://localhost/a.html");
        shadowOf(web).pushEntryToHistory("https://localhost/b.html"); // the page went on to b

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        assertEquals("https://localhost/a.html", web.getUrl());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /** The page's file input: image → camera, video → video camera, anything else → gallery. */
    @Test
    public void fileChooserTakesPhotoVideoOrPicture() throws Exception {
        TestServer.get();
        WebView web = open(PageCall.start(), "https://localhost/a.html");
        WebViewActivity screen = (WebViewActivity) web.getContext();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A one-element array lets the lambdas store the chooser's answer while the captured
        // variable stays effectively final.
        Uri[][] got = new Uri[1][];

        // FileProvider keeps the folders of the first test that used it; each test has new ones here
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        chrome.onShowFileChooser(web, v -> got[0] = v, params("image/*"));
        Intent camera = Screens.started(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera wrote the full photo there and hands back no thumbnail
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // The file handed to the page lies in an "hh" folder and is named IMG_, then 8 digits, an
        // underscore, 6 digits and ".jpg".
        assertTrue(got[0][0].getPath().matches(".*/hh/IMG_\\d{8}_\\d{6}\\.jpg"));
        // Only the last path segment is compared, because the capture target and the URI given to
        // the page are compared by file name rather than by full path.
        assertTrue(photo.getPath().endsWith(got[0][0].getLastPathSegment()));

        chrome.onShowFileChooser(web, v -> got[0] = v, params("video/*"));
        Intent video = Screens.started(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri clip = Uri.parse("content://media/external/video/media/5");
        // For video, the data URI of the result is handed to the page unchanged.
        shadowOf(screen).receiveResult(video, Activity.RESULT_OK, new Intent().setData(clip));
        assertEquals(clip, got[0][0]);

        // An empty accept type falls through to the gallery (ACTION_PICK).
        chrome.onShowFileChooser(web, v -> got[0] = v, params(""));
        Intent pick = Screens.started(Intent.ACTION_PICK);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // got[0] still held the video clip before this step. Null therefore proves the callback
        // ran with null on cancel, not that it was skipped.
        assertNull(got[0]);
    }

    /**
     * Builds a single-file chooser request whose only varying part is the accept type. The other
     * getters return fixed values, and createIntent returns null.
     */
    private static WebChromeClient.FileChooserParams params(String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{accept};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }
}
