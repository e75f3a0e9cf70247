/*
 * Reads trouble codes, MIL state, freeze frame, readiness and mode 6 from a connected vehicle
 * through ObdPage, then clears them. Before each test, connect() starts the test server and
 * connects the page to the vehicle. data() sends one command and fails the test unless the reply's
 * code is 0. Name-ascending order runs a_ through f_ before z_. The e_ and f_ tests switch the
 * ignition off and restore it in finally, so the tests after them still find a vehicle that
 * answers.
 */
package com.draronex.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.R;
import com.draronex.msg.BluetoothPage;

import java.util.HashSet;
import java.util.Set;

import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trouble codes, MIL, freeze frame, readiness and mode 6 of the vehicle, then the clear. The
 * vehicle keeps its state for the whole test run, so the clear comes last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TroubleCodeTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    @Before
    public void connect() throws Exception {
        TestServer.get();
        ObdPage.connect(bt, true);
    }

    /**
     * The assert message carries the command and the whole reply. opt returns null when the reply
     * has no "data".
     */
    private Object data(String cmd, JSONObject parameter) throws Exception {
        JSONObject r = ObdPage.cmd(bt.page, cmd, parameter);
        assertEquals(cmd + ": " + r, 0, r.getInt("code"));
        return r.opt("data");
    }

    /**
     * A null array gives an empty set. As a set, the result ignores order and duplicates.
     */
    private static Set<String> codes(JSONArray a) throws Exception {
        Set<String> s = new HashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            s.add(a.getString(i));
        }
        return s;
    }

    private Set<String> stored() throws Exception {
        // faultcode's stored codes are in the "second" array of its data.
        return codes(((JSONObject) data("faultcode", null)).getJSONArray("second"));
    }

    /** Stored codes (faultcode, warncode), all modes (scan lists), MIL and the smog check agree. */
    @Test
    public void a_troubleCodesAndLight() throws Exception {
        Set<String> stored = stored();
        assertFalse(stored.isEmpty());
        // warncode with type 0 returns one object per code. The set of their "code" fields must
        // equal the stored set.
        JSONArray warn = (JSONArray) data("warncode", new JSONObject().put("type", 0));
        Set<String> described = new HashSet<>();
        for (int i = 0; i < warn.length(); i++) {
            described.add(warn.getJSONObject(i).getString("code"));
        }
        assertEquals(stored, described);

        JSONObject all = (JSONObject) data("getScanCodeList", new JSONObject().put("type", 0));
        // The all-modes list may hold more than the stored codes, but it must contain each of
        // them, and its count must equal its length.
        assertTrue(codes(all.getJSONArray("codes")).containsAll(stored));
        assertEquals(all.getJSONArray("codes").length(), all.getInt("count"));
        assertFalse(((JSONObject) data("getScanCodeListBefore", null)).getBoolean("protocol"));
        JSONObject after = (JSONObject) data("getScanCodeListAfter", new JSONObject().put("type", 0));
        // The list read after the scan must hold the same set of codes as the first full list.
        assertEquals(codes(all.getJSONArray("codes")), codes(after.getJSONArray("codes")));

        // Sent without "data"; the page's list must have one entry per stored code.
        JSONObject page = bt.page.call("VehicleMessage", new JSONObject().put("func", "getScanCodeList")).json(5000);
        assertEquals(stored.size(), page.getJSONArray("data").length());

        assertEquals(true, data("mil_status", null));
        JSONObject smog = (JSONObject) data("smoketest", null);
        assertTrue(smog.getBoolean("milstate"));
        assertTrue(smog.getBoolean("errorcode"));
    }

    /** The freeze frame's items and their stored (not live) values. */
    @Test
    public void b_freezeFrame() throws Exception {
        JSONArray frame = (JSONArray) data("fframe", null);
        assertTrue(frame.length() > 0);
        String rpm = null;
        for (int i = 0; i < frame.length(); i++) {
            // Picks the frame entry with this exact index string. If it is missing, rpm stays null
            // and fframe_item is asked with a null Index.
            if (frame.getJSONObject(i).getString("index").equals("0xF4,0x0C,0x00,0x00")) {
                rpm = frame.getJSONObject(i).getString("index");
            }
        }
        JSONObject index = new JSONObject().put("Index", rpm);
        String first = (String) data("fframe_item", index);
        // A read 1.5 s later must return exactly the same text as the first read.
        Thread.sleep(1500);
        assertTrue(Double.parseDouble(first) > 0);
        assertEquals(first, data("fframe_item", index));
    }

    /** Readiness in the common I/M group and the engine group. */
    @Test
    public void c_readiness() throws Exception {
        JSONArray groups = (JSONArray) data("readystate", null);
        // Exactly two groups, in this order: common I/M monitors first, then the engine items.
        assertEquals(2, groups.length());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_common_im_monitor), groups.getJSONObject(0).getString("title"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_engine_items), groups.getJSONObject(1).getString("title"));
        for (int g = 0; g < 2; g++) {
            JSONArray items = groups.getJSONObject(g).getJSONArray("data");
            assertTrue(items.length() > 0);
            for (int i = 0; i < items.length(); i++) {
                // Every item in both groups must have its flag set to true.
                assertTrue(items.getJSONObject(i).getBoolean("flag"));
            }
        }
        // a monitor that has not run yet (NO) reads 0
        assertTrue(groups.toString().contains("\"value\":\"0\""));
    }

    /** Mode 6: the monitor test results. */
    @Test
    public void d_mode6() throws Exception {
        JSONArray tests = ((JSONObject) data("mode6", null)).getJSONArray("values");
        assertTrue(tests.length() > 0);
        // Each mode 6 test keeps its fields under "nameValuePairs"; the first test must have a
        // name and at least one value.
        JSONObject first = tests.getJSONObject(0).getJSONObject("nameValuePairs");
        assertFalse(first.getString("name").isEmpty());
        assertTrue(first.getJSONObject("data").getJSONArray("values").length() > 0);
    }

    /** No vehicle answer: the ignition is off, so the scan on connect finds no protocol and reads come back empty. */
    @Test
    public void e_noVehicleAnswer() throws Exception {
        try {
            ObdPage.ignition(false);
            Thread.sleep(1100); // the page's "05" calls are at least 1 s apart
            bt.call("05", null);
            // Waits up to 30 s for the status push from the scan. With no vehicle answer, it
            // reports type "05" with connect false.
            JSONObject push = bt.status.json(30000).getJSONObject("data");
            assertEquals("05", push.getString("type"));
            assertFalse(push.getBoolean("connect"));
            // With no protocol found, the reads still give code 0 but return empty text and a MIL
            // of false.
            assertEquals("", data("vin", null));
            assertEquals("", data("rev", null));
            assertEquals(false, data("mil_status", null));
        } finally {
            ObdPage.ignition(true);
        }
    }

    /** The clear gets no answer (ignition off): refused, and the codes stay. */
    @Test
    public void f_clearRefused() throws Exception {
        Set<String> before = stored();
        try {
            ObdPage.ignition(false);
            // The clear gets no answer, so it reports false.
            assertEquals(false, data("clearCode", null));
        } finally {
            ObdPage.ignition(true);
        }
        // The stored codes must match those read before the refused clear.
        assertEquals(before, stored());
    }

    /** The clear removes stored codes, MIL, freeze frame and the since-clear counters. */
    @Test
    public void z_clearCodes() throws Exception {
        // Only this test clears successfully. Afterwards there are no stored codes, the MIL is
        // off, and the cleared-mileage counter is 0.
        assertEquals(true, data("clearCode", null));
        assertTrue(stored().isEmpty());
        assertEquals(false, data("mil_status", null));
        assertEquals(0, data("mil_cleardMileage", null));
        assertEquals(0, ((JSONArray) data("fframe", null)).length());
        JSONObject smog = (JSONObject) data("smoketest", null);
        assertFalse(smog.getBoolean("errorcode"));
        assertFalse(smog.getBoolean("pendingdtc"));
        JSONObject page = bt.page.call("VehicleMessage", new JSONObject().put("func", "getScanCodeList")).json(5000);
        // With no codes left, the page's getScanCodeList answers code 1 instead of 0.
        assertEquals(1, page.getInt("code"));
    }
}
