/*
 * Checks OssDirectParamMessage's answers: code 1 with no network, code 1 when getOssDirectParam on
 * the server fails, and otherwise a policy whose Base64 decodes to policyText. A second fetch
 * right after a success returns the same signature even with the server faulted, so the cached
 * policy was used.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.ad10.PageCall;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OssDirectParamMessage: the upload policy from the server, then from the cache while it is valid. */
@RunWith(RobolectricTestRunner.class)
public class OssDirectParamMessageTest {

    @Test
    public void policyFetchedThenCached() throws Exception {
        AppServer server = TestServer.get();
        PageCall page = PageCall.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1, page.call("OssDirectParamMessage", new JSONObject()).json(5000).getInt("code"));
        shadowOf(cm).setActiveNetworkInfo(up);

        server.fault("/login/getOssDirectParam", 500, "{}", 0);
        assertEquals(1, page.call("OssDirectParamMessage", new JSONObject()).json(5000).getInt("code"));

        JSONObject p = page.call("OssDirectParamMessage", new JSONObject()).json(5000).getJSONObject("data");
        // policy is the Base64 of policyText's UTF-8 bytes, and its expiration is a UTC time
        // ending in Z.
        String text = new String(Base64.getDecoder().decode(p.getString("policy")), StandardCharsets.UTF_8);
        assertEquals(p.getString("policyText"), text);
        assertTrue(new JSONObject(text).getString("expiration").endsWith("Z"));
        // valid for an hour: the next call does not reach the server
        server.fault("/login/getOssDirectParam", 500, "{}", 0);
        JSONObject again = page.call("OssDirectParamMessage", new JSONObject()).json(5000);
        assertEquals(p.getString("signature"), again.getJSONObject("data").getString("signature"));
        // cancelFault returning true is the check that the fault set above was still pending.
        assertTrue(server.cancelFault("/login/getOssDirectParam"));
    }
}
