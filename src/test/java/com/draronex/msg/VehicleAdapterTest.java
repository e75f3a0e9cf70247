/*
 * Tests VehicleMessage's adapter and vehicle funcs against a connected adapter and the local test
 * server. The BluetoothPage rule resets the app's Bluetooth singletons for each test. connect()
 * must run first in every test: it starts the server, plugs in the adapter from StandInVci, opens
 * the page, signs in, and connects with BluetoothMessage "03". Each test signs in with its own
 * phone number. The tests cover binding and unbinding, firmware versions, protocol detection
 * updating the current vehicle's standard, and trip sync with month queries.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;
import com.draronex.common.ObdProtocol;
import com.draronex.model.SharedPreferencesHelper;
import com.google.gson.JsonObject;
import com.peldatix.obdcore.ObdNewManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.server.AppServer;
import local.server.TestServer;
import local.vci.StandInVci;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleAdapterTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    private AppServer server;
    private PageCall page;

    /**
     * Order matters: the server and the plugged-in adapter must exist before bt.start() opens the
     * page, and sign-in must come before the "03" connect call.
     */
    private void connect(String phone) throws Exception {
        server = TestServer.get();
        StandInVci.plugIn(false);
        page = bt.start().page;
        TestServer.signIn(page, phone);
        assertEquals(0, bt.call("03", StandInVci.MAC).json(5000).getInt("code"));
    }

    private JSONObject vehicle(String func, Object data) throws Exception {
        // Waits up to 8 s for a reply, because these funcs can need both the adapter and the
        // server.
        return page.call("VehicleMessage", new JSONObject().put("func", func).put("data", data)).json(8000);
    }

    private String deviceId() throws Exception {
        JSONObject id = vehicle("WCB_GetDeviceId", null);
        assertEquals(0, id.getInt("code"));
        return id.getString("data");
    }

    /**
     * addCar's data is text holding the server reply, and the new vehicle id is at data.id.
     */
    private long addVehicle() throws Exception {
        return new JSONObject(vehicle("addCar", new JSONObject("{brand:'BMW',model:'320i'}")).getString("data"))
                .getJSONObject("data").getLong("id");
    }

    @Test
    public void bindTheAdapterToAVehicleThenRelease() throws Exception {
        connect("15550006666");
        String deviceId = deviceId();
        long id = addVehicle();
        JSONObject bound = vehicle("WCB_bindingVCIAndCar", new JSONObject().put("vehicleId", id).put("deviceId", deviceId));
        assertEquals(0, bound.getInt("code"));
        assertEquals(id, new JSONObject(bound.getString("data")).getLong("data"));
        // After binding, the adapter's bind code is the vehicle id.
        assertEquals(id, ObdNewManager.getInstance().getObdImplment().GetBindCode());
        JsonObject device = null;
        // Keeps the last device record whose deviceId matches. If none matches, device stays null
        // and the next assert fails with an exception.
        for (JsonObject d : server.records("devices")) {
            device = d.get("deviceId").getAsString().equals(deviceId) ? d : device;
        }
        assertEquals(id, device.get("vehicleId").getAsLong());

        JSONObject state = new JSONObject().put("deviceId", deviceId).put("code", "" + id);
        // While the adapter is bound to this vehicle, searchVCIState answers -1. After unbinding
        // it answers 0, and the bind code returns to 0.
        assertEquals(-1, vehicle("WCB_searchVCIState", state).getInt("code"));
        vehicle("WCB_unBindingVCIAndCar", new JSONObject().put("vehicleId", id).put("deviceId", deviceId));

        assertEquals(0, vehicle("WCB_searchVCIState", state).getInt("code"));
        assertEquals(0, ObdNewManager.getInstance().getObdImplment().GetBindCode());
        // the server refuses a query without the adapter's id
        assertEquals(-1, vehicle("WCB_searchVCIState", new JSONObject().put("deviceId", "")).getInt("code"));
    }

    @Test
    public void firmwareVersionFromTheServerForTheAdapter() throws Exception {
        connect("15550009998");
        // A 13.bin file in the server's firmware folder makes 13 the newest firmware the server
        // offers. The finally block deletes it so other tests do not see it.
        File newer = new File(TestServer.folder(), "firmware/13.bin");
        Files.write(newer.toPath(), "firmware 13".getBytes(StandardCharsets.UTF_8));
        try {
            // PLUGIN_MODEL is emptied so the loop below can tell when getPluginVersion has stored
            // a fresh value.
            SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "");
            page.call("VehicleMessage", new JSONObject().put("func", "WCB_getPluginVersion").put("data", ""));
            // Polls at most 300 rounds of 10 ms idle plus 10 ms sleep, about 6 s, until
            // PLUGIN_MODEL is non-empty.
            for (int i = 0; i < 300 && String.valueOf(SharedPreferencesHelper.getInstance().get("PLUGIN_MODEL", "")).isEmpty(); i++) {
                PageCall.idle(10);
                Thread.sleep(10);
            }
            JSONObject info = page.call("AboutMessage", new JSONObject().put("func", "readBoxInfo")).json(8000).getJSONObject("data");
            // boxVersion is what the connected adapter reports ("12"). binFileVersion comes from
            // the server's newest file ("13").
            assertEquals("12", info.getString("boxVersion"));
            assertEquals("13", info.getString("binFileVersion"));
        } finally {
            newer.delete();
        }
    }

    @Test
    public void protocolFoundUpdatesTheCurrentVehiclesStandard() throws Exception {
        connect("15550009999");
        // The new vehicle's standard is set to "none", so a later match with the found protocol
        // can only come from the update this test expects.
        JSONObject car = new JSONObject(vehicle("addCar", new JSONObject("{brand:'BMW',model:'320i'}")).getString("data"))
                .getJSONObject("data").put("standard", "none");
        vehicle("setCurrentCar", car);
        // Takes the next pending status push off the channel, so the wait after "05" gets the push
        // that follows the scan.
        bt.push();
        bt.call("05", null);
        bt.status.json(30000);
        String found = ObdProtocol.getProtocolByIndex(ObdNewManager.getInstance().getObdTypeCurrent());
        assertTrue(found.startsWith("ISO"));
        String standard = null;
        // Polls the server's vehicle records for up to 300 rounds, about 6 s, until this vehicle's
        // standard equals the detected protocol's name.
        for (int i = 0; i < 300 && !found.equals(standard); i++) {
            PageCall.idle(10);
            Thread.sleep(10);
            for (JsonObject v : server.records("vehicles")) {
                standard = v.get("id").getAsLong() == car.getLong("id") ? v.get("standard").getAsString() : standard;
            }
        }
        assertEquals(found, standard);
    }

    @Test
    public void tripsSyncFromTheAdapterThenMonthQueries() throws Exception {
        connect("15550007777");
        // the engine stops and starts again: the adapter closes a trip
        try {
            // Reading trip info once with the ignition property off makes the adapter close a
            // trip. The finally block clears the property, so later reads see the engine running.
            System.setProperty("obdcore.ignition", "off");
            ObdNewManager.getInstance().getObdImplment().ReadTripRecordInfo();
        } finally {
            System.clearProperty("obdcore.ignition");
        }
        int onAdapter = ObdNewManager.getInstance().getObdImplment().ReadTripRecordInfo().iQuantity;
        assertTrue(onAdapter > 0);

        String deviceId = deviceId();
        long id = addVehicle();
        JSONObject sync = new JSONObject().put("travelType", 2).put("deviceId", deviceId).put("vehicleId", "" + id);
        assertEquals(0, vehicle("WCB_syncTravel", sync).getInt("code"));
        // After a successful sync, the adapter holds no trips.
        assertEquals(0, ObdNewManager.getInstance().getObdImplment().ReadTripRecordInfo().iQuantity);

        JSONArray months = new JSONObject(vehicle("WCB_getTravelAnalysis", null).getString("data")).getJSONArray("data");
        int trips = 0;
        for (int i = 0; i < months.length(); i++) {
            trips += months.getJSONObject(i).getInt("count");
        }
        // The sum of the monthly counts from the server must equal the number of trips the adapter
        // held, so no trip was lost or sent twice.
        assertEquals(onAdapter, trips);
        JSONObject month = months.getJSONObject(0);
        JSONObject query = new JSONObject().put("limit", 10).put("page", 1).put("month", month.getString("month"));
        JSONArray records = new JSONObject(vehicle("WCB_syncTravelByMonth", query).getString("data")).getJSONObject("data")
                .getJSONArray("records");
        // Page 1 with a limit of 10 returns the whole first month only while its count is at most
        // 10.
        assertEquals(month.getInt("count"), records.length());
        JSONObject trip = records.getJSONObject(0);
        assertEquals(deviceId, trip.getString("deviceId"));
        assertEquals("" + id, trip.getString("vehicleId"));
        JSONObject detail = new JSONObject(vehicle("WCB_getTravelDetail", new JSONObject().put("id", trip.get("id"))).getString("data"));
        // The detail fetched by the record's id must carry the same startTime as the listed
        // record.
        assertEquals(trip.getLong("startTime"), detail.getJSONObject("data").getLong("startTime"));
    }
}
