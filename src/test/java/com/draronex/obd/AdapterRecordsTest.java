package com.draronex.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;
import com.draronex.msg.BluetoothPage;

import java.util.TimeZone;

import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VehicleMessage's calls that read or write the new-type adapter through ObdNewManager. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRecordsTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    @Before
    public void server() {
        TestServer.get();
    }

    private JSONObject vehicle(String func, JSONObject data) throws Exception {
        JSONObject arg = new JSONObject().put("func", func);
        // No data key is sent when data is null.
        if (data != null) {
            arg.put("data", data);
        }
        return bt.page.call("VehicleMessage", arg).json(8000);
    }

    /** The mileage the page sets comes back in the vehicle data, with the fuel level and odometer. */
    @Test
    public void mileageAndVehicleData() throws Exception {
        ObdPage.connect(bt, true);
        assertEquals(0, vehicle("WCB_SetMileage", new JSONObject().put("mileage", 50000)).getInt("code"));
        JSONObject data = vehicle("WCB_GetCarInfo", null).getJSONObject("data");
        long total = data.getLong("record_total_mileager");
        // Accepts at most 9 units over the set 50000, read back from the adapter.
        assertTrue(String.valueOf(total), total >= 50000 && total < 50010);
        assertTrue(data.getLong("obd_data_odometer") > 0);
        int fuel = data.getInt("percentage_of_remaining_oil");
        assertTrue(fuel > 0 && fuel <= 100);
    }

    /** The refuel log; cleared, a new one starts now on the adapter clock the app set (UTC) at connect. */
    @Test
    public void fuelRecordsAndClock() throws Exception {
        ObdPage.connect(bt, true);
        assertTrue(vehicle("WCB_GetRefuel", null).getJSONArray("data").length() > 0);
        assertEquals(0, vehicle("WCB_ClearFuelRecord", null).getInt("code"));
        JSONArray log = vehicle("WCB_GetRefuel", null).getJSONArray("data");
        assertEquals(1, log.length());
        long now = System.currentTimeMillis();
        // The expected value is current local wall time taken as UTC seconds. In a UTC+2 zone it
        // is 7200 s below the epoch seconds; in UTC they match. The delta is 60 s.
        long utc = (now - TimeZone.getDefault().getOffset(now)) / 1000;
        assertEquals(utc, log.getJSONObject(0).getLong("time"), 60);
    }

    /** Lowest cranking voltage, battery detection setting and the serial number. */
    @Test
    public void voltageBatteryDetectionAndSerial() throws Exception {
        String serial = ObdPage.connect(bt, true).getJSONObject("data").getString("serialNo");
        int mv = vehicle("WCB_GetMinVoltage", null).getInt("data");
        assertTrue(String.valueOf(mv), mv > 8000 && mv < 12600);
        assertEquals(0, vehicle("WCB_SetBatDetection", new JSONObject().put("id", 30)).getInt("code"));
        JSONObject sn = vehicle("WCB_GetDeviceId", null);
        assertEquals(0, sn.getInt("code"));
        // The device id is the serial number that the connect status reported.
        assertEquals(serial, sn.getString("data"));
    }

    /** The diagnosis catalogue: systems with their subsystems, and the code count per subsystem. */
    @Test
    public void systemsAndSubsystemCounts() throws Exception {
        // A plain page with no adapter connection: the catalogue is read from the phone alone.
        PageCall page = PageCall.start();
        JSONArray systems = page.call("VehicleMessage", new JSONObject().put("func", "getSystems")).json(5000).getJSONArray("data");
        assertTrue(systems.length() > 0);
        assertTrue(systems.getJSONObject(0).getJSONArray("infoList").length() > 0);
        JSONArray counts = page.call("VehicleMessage", new JSONObject().put("func", "getSubsystemCount")).json(5000).getJSONArray("data");
        assertTrue(counts.length() > 0);
        assertTrue(counts.getJSONObject(0).getInt("codeCount") > 0);
    }
}
