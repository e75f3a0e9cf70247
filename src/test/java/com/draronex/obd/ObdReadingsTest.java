package com.draronex.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.draronex.ad10.PageCall;
import com.draronex.msg.BluetoothPage;
import com.draronex.utils.PulginUpdate;
import com.draronex.utils.VinUtil;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;

import java.util.List;

import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The page's OBD tasks (ObdMessage.CmdToObd through QueueHelper and TaskManage) on the vehicle behind the adapter. */
@RunWith(RobolectricTestRunner.class)
public class ObdReadingsTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    @Before
    public void server() {
        // Only the call's side effect is needed here. The server is brought up before any task
        // runs, so tasks that reach it find it.
        TestServer.get();
    }

    /**
     * Fails with the task name and the whole reply whenever code is not 0, so a refused task shows
     * its message; the reply is returned for further checks.
     */
    private JSONObject cmd(String cmd, JSONObject parameter) throws Exception {
        JSONObject r = ObdPage.cmd(bt.page, cmd, parameter);
        assertEquals(cmd + ": " + r, 0, r.getInt("code"));
        return r;
    }

    /**
     * The data may come back as a number or as a string, and String.valueOf then parseDouble
     * accepts both. An empty value throws NumberFormatException and fails the test.
     */
    private double number(String cmd) throws Exception {
        return Double.parseDouble(String.valueOf(cmd(cmd, null).get("data")));
    }

    /** "05" after the link: the protocol scan enters the vehicle and pushes it with the new adapter's records. */
    @Test
    public void scanOnConnectPushesTheVehicle() throws Exception {
        JSONObject push = ObdPage.connect(bt, true);
        assertEquals(0, push.getInt("code"));
        JSONObject data = push.getJSONObject("data");
        assertEquals("05", data.getString("type"));
        assertTrue(data.getBoolean("connect"));
        assertTrue(data.getBoolean("isNewVci"));
        assertEquals("CAN11-500K(1)", data.getString("agreement"));
        assertTrue(VinUtil.verify(data.getString("vin")));
        assertFalse(data.getString("serialNo").isEmpty());
        // The vin task must give the same VIN that the scan pushed.
        assertEquals(data.getString("vin"), cmd("vin", null).getString("data"));
    }

    /** Live values and the distance/time counters, read right after the scan (it fills the supported streams). */
    @Test
    public void liveValuesAndCounters() throws Exception {
        ObdPage.connect(bt, true);
        // These only have to parse as numbers; zero is a valid reading for them.
        for (String c : new String[]{"coolant", "speed", "engine_load", "itemp", "ips", "remainl", "forward_V"}) {
            number(c);
        }
        assertTrue(number("rev") > 0);
        assertTrue(number("iflow") > 0);
        assertTrue(number("battery") > 11);
        assertTrue(number("mil_MilOnMileage") >= 0);
        assertTrue(number("mil_milOnDuration") >= 0);
        assertTrue(number("mil_clearedDuration") >= 0);
        // The mileage since the clear and run_distance must agree to within 1.
        assertEquals(number("mil_cleardMileage"), number("run_distance"), 1);
        double running = number("mil_getengineDuration");
        // The wait is over a second, so the engine-run duration read again must have advanced.
        Thread.sleep(1200);
        assertTrue(number("mil_getengineDuration") > running);
    }

    /** The data stream list, then one item of it read on its own. */
    @Test
    public void dataStreamListAndItem() throws Exception {
        ObdPage.connect(bt, true);
        JSONArray list = cmd("queryFlowListItem", new JSONObject().put("refresh", true)).getJSONArray("data");
        JSONObject rpm = null;
        for (int i = 0; i < list.length(); i++) {
            // The index is matched as exact text; if several items match, the last one wins.
            if ("0xF4,0x0C,0x00,0x00".equals(list.getJSONObject(i).getString("index"))) {
                rpm = list.getJSONObject(i);
            }
        }
        // The message carries the whole list, so a missing item shows what was there.
        assertNotNull(list.toString(), rpm);
        JSONObject item = cmd("readFlowItem", rpm).getJSONArray("data").getJSONObject(0);
        assertEquals(rpm.getString("index"), item.getString("index"));
        assertTrue(Double.parseDouble(item.getString("value")) > 0);
    }

    /** A stream the vehicle does not have reads as no value. */
    @Test
    public void unsupportedPidHasNoValue() throws Exception {
        ObdPage.connect(bt, true);
        JSONObject oilTemp = new JSONObject().put("index", "0xF4,0x5C,0x00,0x00");
        // An item the vehicle lacks still answers code 0, with an empty string as its value.
        assertEquals("", cmd("readFlowItem", oilTemp).getJSONArray("data").getJSONObject(0).getString("value"));
        // The same item asked through the VehicleMessage bridge is also empty with code 0.
        JSONObject r = bt.page.call("VehicleMessage", new JSONObject().put("func", "WCB_GetDataStream")
                .put("data", new JSONObject().put("id", "0xF4,0x5C,0x00,0x00"))).json(5000);
        assertEquals(0, r.getInt("code"));
        assertEquals("", r.getString("data"));
    }

    /** avgfuel (twice: its handler is cached), the figures a sample keeps by the car's VIN, no VIN: code 1; an unknown task: an error. */
    @Test
    public void averageFuelTasks() throws Exception {
        String vin = ObdPage.connect(bt, true).getJSONObject("data").getString("vin");
        assertFalse(cmd("avgfuel", null).has("data"));
        // This second call goes through the cached handler and must behave like the first.
        assertFalse(cmd("avgfuel", null).has("data"));
        JSONObject run = new JSONObject();
        // samples until the trip has its figures (the engine may have just started)
        for (int i = 0; i < 40 && !(run.optDouble("run_avgfuel") > 0); i++) {
            Thread.sleep(500);
            run = cmd("RecordTime", null).getJSONObject("data");
        }
        // The figures kept by VIN must match the last sample to within 1e-3.
        assertEquals(run.getDouble("run_avgfuel"), Double.parseDouble(cmd("get_run_avgfuel", new JSONObject().put("vin", vin)).getString("data")), 1e-3);
        assertEquals(run.getDouble("totalDistance"), Double.parseDouble(cmd("get_totalDistance", new JSONObject().put("vin", vin)).getString("data")), 1e-3);
        // A VIN with no records gives "0", not an error.
        assertEquals("0", cmd("get_run_avgfuel", new JSONObject().put("vin", "WVWZZZ1JZXW000001")).getString("data"));
        // Without a vin parameter the task answers code 1.
        assertEquals(1, ObdPage.cmd(bt.page, "get_totalDistance", new JSONObject()).getInt("code"));
        JSONObject unknown = ObdPage.cmd(bt.page, "no_such_task", null);
        assertEquals(1, unknown.getInt("code"));
        assertEquals("no cmd", unknown.getString("msg"));
    }

    /** The timed record on the new adapter: its own figures; the engine stopping uploads the trip, then deletes it from the adapter. */
    @Test
    public void recordTimeFromTheNewAdapter() throws Exception {
        // The adapter's trip count before this drive; after the upload deletes the trip, the count
        // must return to it.
        int kept = ObdPage.connect(bt, true).getJSONObject("data").getInt("travelNum");
        // Signs in before sampling, so the trip upload at engine stop has a signed-in user.
        TestServer.signIn(bt.page, "15550007001");
        JSONObject displace = new JSONObject().put("displace", "2.0");
        JSONObject a = cmd("RecordTime", displace).getJSONObject("data");
        JSONObject b = cmd("RecordTime", displace).getJSONObject("data");
        // A running engine reads carState 1; after the ignition goes off it reads 2.
        assertEquals(1, b.getInt("carState"));
        assertTrue(b.getDouble("rev") > 0);
        assertTrue(b.getDouble("run_avgfuel") > 0);
        // Between two samples the distance never goes down.
        assertTrue(b.getDouble("totalDistance") >= a.getDouble("totalDistance"));
        // The count before the stop; a new upload shows as growth past it.
        int trips = TestServer.get().records("trips").size();
        try {
            ObdPage.ignition(false);
            JSONObject stopped = cmd("RecordTime", displace).getJSONObject("data");
            assertEquals(2, stopped.getInt("carState"));
            assertEquals(0, stopped.getInt("speed"));
            // Up to 50 rounds of 100 ms idle plus 100 ms sleep, about 20 s, for the upload to
            // arrive.
            for (int i = 0; i < 50 && TestServer.get().records("trips").size() == trips; i++) {
                PageCall.idle(100);
                Thread.sleep(100);
            }
        } finally {
            // The vehicle is shared by every test, so the ignition is turned back on even when an
            // assertion fails.
            ObdPage.ignition(true);
        }
        List<com.google.gson.JsonObject> uploaded = TestServer.get().records("trips");
        assertEquals(trips + 1, uploaded.size());
        // The new trip is appended, so it sits at index trips.
        assertTrue(uploaded.get(trips).get("mileage").getAsDouble() > 0);
        PageCall.idle(200); // the server's answer: the adapter deletes the trip
        Thread.sleep(1100); // the page's "05" calls are at least 1 s apart
        bt.call("05", null);
        // The scan push may take up to 30 s.
        assertEquals(kept, bt.status.json(30000).getJSONObject("data").getInt("travelNum"));
    }

    /** The older adapter: the scan by link strings, then the app's own fuel figures from speed, MAF and lambda. */
    @Test
    public void recordTimeFromTheOlderAdapter() throws Exception {
        JSONObject push = ObdPage.connect(bt, false).getJSONObject("data");
        assertTrue(push.getBoolean("connect"));
        assertFalse(push.getBoolean("isNewVci"));
        JSONObject displace = new JSONObject().put("displace", "2.0");
        JSONObject run = new JSONObject();
        // samples until the vehicle has moved (it may be idling at a light)
        for (int i = 0; i < 40 && !(run.optDouble("speed") > 0 && run.optDouble("totalDistance") > 0.001); i++) {
            Thread.sleep(500);
            run = cmd("RecordTime", displace).optJSONObject("data");
        }
        // "ONE" marks the older adapter's path, where the app works out fuel use itself.
        assertEquals("ONE", run.getString("avgOilCMD"));
        double km = run.getDouble("totalDistance");
        double litres = run.getDouble("totalfuelCons");
        assertTrue(km > 0);
        assertTrue(litres > 0);
        // Example: 1 L over 10 km gives 10 L/100 km, and 10 / 1.002222 ≈ 9.978; the reported
        // average must be within 0.05 of that.
        assertEquals(litres / km * 100 / 1.002222, run.getDouble("run_avgfuel"), 0.05);
    }

    /** The new adapter's version check with the shipped image; that version lets diagnosis start and stop on it. */
    @Test
    public void firmwareCheckAllowsDiagnosis() throws Exception {
        ObdPage.connect(bt, true);
        TestServer.signIn(bt.page, "15550007002");
        JSONObject info = cmd("initFirmwareUpdate", null).getJSONObject("data");
        assertEquals("12", info.getString("boxVersion"));
        assertEquals("12", info.getString("binFileVersion"));
        assertTrue(PulginUpdate.isBluthVersionOK());
        assertEquals("", cmd("startDiagnosis", null).getString("data"));
        assertEquals("", cmd("stopDiagnosis", null).getString("data"));
    }

    /** The older adapter: the shipped image's version, then flashing that image with its progress. */
    @Test
    public void olderAdapterFirmwareCheckAndFlash() throws Exception {
        ObdPage.connect(bt, false);
        JSONObject info = ObdPage.cmd(bt.page, "initFirmwareUpdate", null).getJSONObject("data");
        // The older adapter's image version has the form "1.12", while getSoftVer reports "V1.12".
        assertEquals("1.12", info.getString("binFileVersion"));
        try {
            // At least one progress reply must arrive before the final one.
            assertTrue(flash() > 0);
            assertEquals("V1.12", ObdNewManager.getInstance().getObdImplment().getSoftVer(null));
            // the adapter restarts with the new image: tasks wait for it
            assertEquals(1, ObdPage.cmd(bt.page, "battery", null).getInt("code"));
        } finally {
            // one stand-in adapter serves every test: flash its new-type image back
            ReflectionHelpers.setField(ObdNewManager.getInstance(), "isNewVci", true);
            // The restart flag is cleared before the second flash.
            BleConnector.getInstance().setIsRestartVCI(false);
            flash();
            PageCall.idle(100); // the flash's event reaches the page
        }
    }

    /** hardware_update: the progress replies it keeps sending, then its last reply (100); gives the progress count. */
    private int flash() throws Exception {
        // Replies with keep set are progress updates; the first reply without keep is the last
        // one.
        PageCall.Call flash = bt.page.call("ObdMessage", new JSONObject().put("func", "CmdToObd").put("data", "hardware_update"));
        PageCall.Reply reply;
        int progress = 0;
        // next returns null when nothing arrives within 15 s; the loop then ends and assertNotNull
        // fails.
        while ((reply = flash.next(15000)) != null && reply.keep) {
            assertTrue(reply.json().getDouble("data") > 0);
            progress++;
        }
        assertNotNull(reply);
        assertEquals(0, reply.json().getInt("code"));
        assertEquals(100, reply.json().getInt("data"));
        return progress;
    }

    /** ObdMessage's other method: the coolant warning vibrates once. */
    @Test
    public void coolantWarningVibratesOnce() throws Exception {
        // A fresh page is used, because the warning needs no adapter link.
        PageCall page = PageCall.start();
        page.call("ObdMessage", new JSONObject().put("func", "WarningCoolant").put("data", "118"));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is 200, 200, 1000 ms; a repeat of -1 means the pattern plays once.
        assertArrayEquals(new long[]{200, 200, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }
}
