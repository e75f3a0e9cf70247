/*
 * Runs HttpRequestUtils' server calls against the local AppServer, with a user whose token is set
 * before each test. The blocking calls return a BaseModel whose code is 0 for a hit and 1 where
 * the server has nothing. getPTZooHttpInfo answers through a callback instead; zoo turns that
 * callback into a returned string by running the main looper until an answer arrives. The second
 * test makes the pin call fail with an HTTP 500 and then with no active network, and both must
 * come back through onError.
 */
package com.draronex.clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.common.Constants;
import com.draronex.common.HttpConnectUtil;
import com.draronex.model.BaseModel;
import com.draronex.model.User;
import com.draronex.msg.DiagnosisMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The diagnosis engine's server calls (packages, grants, VIN match, DTC texts, PT_ZOO proxy and pin). */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilsTest {
    /**
     * The shared local server; the second test sets a fault on one of its paths.
     */
    private AppServer server;

    @Before
    public void start() {
        server = TestServer.get();
        PageCall.start();
        // Sets MainApplication's user to one with the token diagnosis before the calls are made.
        User user = new User();
        user.token = "diagnosis";
        MainApplication.getInstance().user = user;
    }

    /** getPTZooHttpInfo's answer: the reply text, or "error:" when onError came. */
    private static String zoo(String url, Map<String, ?> params) throws InterruptedException {
        // A one-element array lets the anonymous callback hand back its result; null means no
        // answer yet.
        String[] got = new String[1];
        HttpRequestUtils.getPTZooHttpInfo(url, params, new HttpConnectUtil.onHttpResultCallback() {
            @Override
            public void onSuccess(String result, int tag) {
                got[0] = result;
            }

            @Override
            public void onError(String errMsg, int tag) {
                got[0] = "error:" + errMsg;
            }
        });
        // Waits at most 500 rounds of 10 ms looper time plus a 10 ms sleep, and returns null if no
        // answer came.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            PageCall.idle(10);
            Thread.sleep(10);
        }
        return got[0];
    }

    @Test
    public void packagesGrantsMatchAndTexts() throws Exception {
        // Two package ids are asked for, but only AD_OBD comes back.
        BaseModel<HttpMessage.DiagnosisInfo[]> packages = HttpRequestUtils.getDiagnosePackage("AD_OBD,NONE", "EN");
        assertEquals(0, packages.code);
        assertEquals(1, packages.data.length);
        assertEquals("AD_OBD", packages.data[0].packid);

        BaseModel<HttpMessage.GrantFile[]> grant = HttpRequestUtils.grantfile("BMW", "ENG");
        assertEquals("ENG.bin", grant.data[0].filename);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // DowGrantFile fetches each listed grant file into the given directory; the written bytes
        // are checked next.
        assertTrue(new DiagnosisMessage().DowGrantFile(grant.data, dir.getPath()));
        assertEquals("granted ENG", new String(Files.readAllBytes(new File(dir, "ENG.bin").toPath()), StandardCharsets.UTF_8));
        // A grant the server has no file for answers code 1.
        assertEquals(1, HttpRequestUtils.grantfile("BMW", "GEAR").code);

        HttpMessage.RequestVinMatch match = new HttpMessage.RequestVinMatch();
        match.model_id = 12;
        match.vin = "WBA3A5C50CF256985";
        assertEquals("BMW,ENG.bin", HttpRequestUtils.vinMatch(match).data.filename);
        // The same VIN with another model id gives no match and code 1.
        match.model_id = 13;
        assertEquals(1, HttpRequestUtils.vinMatch(match).code);

        HttpMessage.RequestFaultCode fault = new HttpMessage.RequestFaultCode();
        fault.folder = "BMW";
        // Two codes are joined by ';' but only one description returns, since only P0100 is known.
        fault.dtc_value = "P0100;P1234";
        HttpMessage.DTCInfo[] texts = HttpRequestUtils.getdtc(fault).data;
        assertEquals(1, texts.length);
        assertEquals("Mass air flow circuit", texts[0].desc);

        Map<String, Object> proxy = new HashMap<>();
        proxy.put("serviceName", "BMW");
        proxy.put("invoke", "dtc");
        proxy.put("content", "ID01");
        proxy.put("contentType", "text");
        JSONObject answer = new JSONObject(zoo(Constants.getDTCInfo, proxy));
        assertEquals("P0100", answer.getJSONArray("data").getJSONObject(0).getString("dtc_code"));

        Map<String, Object> pin = new HashMap<>();
        pin.put("vin", "WBA3A5C50CF256985");
        pin.put("algNo", "3");
        // The seed goes out Base64-encoded, and the key comes back Base64 too, here decoding to 4
        // bytes.
        pin.put("seed", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4}));
        pin.put("RandomCode", "7");
        pin.put("checkCode", "-1");
        byte[] key = Base64.getDecoder().decode(new JSONObject(zoo(Constants.getPinCode, pin)).getString("data"));
        assertEquals(4, key.length);
        // An empty seed is answered through onSuccess with code 1, not through onError.
        pin.put("seed", "");
        assertEquals(1, new JSONObject(zoo(Constants.getPinCode, pin)).getInt("code"));
    }

    @Test
    public void zooReportsNoNetworkAndServerErrorsAsErrors() throws Exception {
        Map<String, Object> pin = new HashMap<>();
        pin.put("seed", "AQID");
        // A 500 on the pin path must reach onError with an empty message, not onSuccess with the
        // body.
        server.fault("/diagnose/pin", 500, "{}", 0);
        assertEquals("error:", zoo(Constants.getPinCode, pin));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the call also ends in onError with an empty message.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("error:", zoo(Constants.getPinCode, pin));
    }
}
