/*
 * Checks the page's WCB_OnlineInquireTroubleCode call sent through CommonMessage. With a title and
 * a url, PolicyDetailActivity starts, shows the title, loads the url in its WebView and closes on
 * the back icon. Without a url, no screen starts and a toast says so. Screens.started drains the
 * recorded activity starts, so each test sees only what its own call launched.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PolicyDetailActivityTest {

    @Test
    public void troubleCodePageOpensShowsAndCloses() throws Exception {
        // The url is built from the local test server's base address, and the activity must load
        // exactly this string.
        String url = TestServer.get().url() + "/dtc/P0100.html";
        PageCall page = PageCall.start();
        page.call("CommonMessage", new JSONObject().put("func", "WCB_OnlineInquireTroubleCode")
                .put("data", new JSONObject().put("title", "P0100").put("url", url)));

        Intent started = Screens.started(PolicyDetailActivity.class);
        PolicyDetailActivity screen = Robolectric.buildActivity(PolicyDetailActivity.class, started).setup().get();
        assertEquals("P0100", ((TextView) screen.findViewById(R.id.lab_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.id_web)).getLastLoadedUrl());

        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void troubleCodeWithoutUrlOpensNothing() throws Exception {
        // The server is started for its side effect only; its result is not used here.
        TestServer.get();
        PageCall page = PageCall.start();
        page.call("CommonMessage", new JSONObject("{func:'WCB_OnlineInquireTroubleCode',data:{title:'P0100'}}"));
        assertNull(Screens.started(PolicyDetailActivity.class));
        assertEquals("url is null", ShadowToast.getTextOfLatestToast());
    }
}
