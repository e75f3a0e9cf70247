package com.draronex.diagnosis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;


import com.draronex.ad10.PageCall;
import com.liulishuo.filedownloader.FileDownloader;
import com.peldatix.obdbluetooth.BleConnector;
import com.ralmezo.platform.DiagnoseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: the app started, the user signed in, the adapter connected, the stand-in server
 * holding diagnosis packages (AD_OBD, OSTOIL and SIMCAR with the engine library, OSTNOLIB
 * without) and code texts, and the page's diagnosis calls: a run, the screens it gets (each an
 * AppMessage {code, body}), its input and its exit.
 */
final class DiagnosisPage {
    final PageCall page;
    /** The call whose callback gets the screens now: the run, then the last input. */
    PageCall.Call call;

    private DiagnosisPage(PageCall page) {
        this.page = page;
    }

    static DiagnosisPage open() throws Exception {
        serve();
        // The packages are written before the app starts and signs in.
        PageCall page = PageCall.start();
        TestServer.bindDownloader();
        TestServer.signIn(page, "15550009999");
        // Only marks the adapter connected; no link is made.
        BleConnector.getInstance().setBleConnected(true);
        return new DiagnosisPage(page);
    }

    private static boolean served;

    /**
     * Runs once per JVM (synchronized and flagged), but always calls TestServer.get() first so the
     * server is up.
     */
    private static synchronized void serve() throws IOException {
        TestServer.get();
        if (served) {
            return;
        }
        served = true;
        File folder = TestServer.folder();
        zip(new File(folder, "packages/AD_OBD/V1.02.zip"), true);
        zip(new File(folder, "packages/OSTOIL/V1.00.zip"), true);
        zip(new File(folder, "packages/SIMCAR/V2.01.zip"), true);
        zip(new File(folder, "packages/OSTNOLIB/V1.00.zip"), false);
        // Appends, keeping the code texts already in the file; the P0301 text is what the
        // private-protocol run reports.
        try (FileWriter w = new FileWriter(new File(folder, "diagnose/dtc.txt"), true)) {
            w.write("*\tID31\tP0301\tCylinder 1 misfire detected\tCheck coil and plug\n");
            w.write("ABS\tID35\tC0035\tLeft front wheel speed sensor\tCheck the sensor gap\n");
        }
    }

    private static void zip(File file, boolean withEngine) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            // withEngine decides whether the archive holds libscan_x64.so; the content is only
            // filler text.
            z.putNextEntry(new ZipEntry(withEngine ? "libscan_x64.so" : "readme.txt"));
            z.write(("vehicle plug-in of " + file.getParent()).getBytes());
        }
    }

    /** A DiagnosisMessage call, e.g. run("runDiaZero", "{runType:2}"); its callback gets the screens. */
    DiagnosisPage run(String func, String args) throws Exception {
        JSONObject o = new JSONObject(args);
        o.put("func", func);
        call = page.call("DiagnosisMessage", o);
        return this;
    }

    /** The user's answer on screen pt: key and parameters. */
    DiagnosisPage input(int pt, int key, Object... parameters) throws Exception {
        JSONObject o = new JSONObject().put("func", "input").put("pt", pt).put("key", key);
        // No parameters are sent as JSON null, not as an empty array.
        o.put("parameters", parameters.length == 0 ? JSONObject.NULL : new JSONArray(parameters));
        call = page.call("DiagnosisMessage", o);
        return this;
    }

    void exit() throws Exception {
        page.call("DiagnosisMessage", new JSONObject().put("func", "exitDiagnosis"));
    }

    /** The body of the next screen with this code (others are skipped), waiting up to 30 s. */
    JSONObject screen(int code) throws Exception {
        return new JSONObject(reply(code).getString("body"));
    }

    /** The next reply {code, body} with this code; the main looper runs meanwhile. */
    JSONObject reply(int code) throws Exception {
        // Replies with other codes are consumed and dropped, so a screen that arrived before this
        // call is lost.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            PageCall.Reply r = call.next(20);
            if (r == null) {
                // Nothing pending: runs the main looper for 200 ms so the engine's posted
                // callbacks reach the page.
                PageCall.idle(200);
                continue;
            }
            JSONObject o = r.json();
            if (o.optInt("code", -1) == code) {
                return o;
            }
        }
        // The failure message lists everything the call has received.
        fail("no screen " + code + " on " + call.id + ": " + call.all());
        return null;
    }

    /** Ends any run left over and lets the download service go, so the next test starts its own. */
    static void finish() {
        DiagnoseUtils.getInstance().finish();
        FileDownloader.getImpl().unBindService();
    }

    static JSONObject item(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.getJSONObject(i).optString(key))) {
                return a.getJSONObject(i);
            }
        }
        // assertNotNull on null always fails here, with this message.
        assertNotNull(key + "=" + value + " in " + a, null);
        return null;
    }
}
