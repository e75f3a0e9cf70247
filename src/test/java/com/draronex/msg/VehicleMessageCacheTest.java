/*
 * Tests VehicleMessage funcs that work from the phone's own stores rather than the server. These
 * are the per-user car cache, the fault-code catalogue and the "travelNew" trip table written
 * through DBManage. Setup obtains TestServer before starting the page, and teardown signs the user
 * out. Each call waits up to 5 s for its JSON reply. The upload test seeds rows directly in the
 * table, fires "upLoadTravel" without waiting for a reply, and polls the table until the signed-in
 * user's pending rows are gone.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;
import com.draronex.common.db.DBManage;
import com.draronex.manager.Drive;
import com.draronex.utils.MapUtil;
import com.peldatix.memcache.MyVehiclesCache;
import com.peldatix.obdcore.WCBTravelModel;

import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VehicleMessage's funcs over the phone's own stores: the car cache, the fault-code catalogue, the adapter's trip table. */
@RunWith(RobolectricTestRunner.class)
public class VehicleMessageCacheTest {
    private PageCall page;

    @Before
    public void start() {
        TestServer.get();
        page = PageCall.start();
    }

    @After
    public void signOut() {
        Drive.user(null, null);
    }

    private JSONObject vehicle(String func, Object data) throws Exception {
        return page.call("VehicleMessage", new JSONObject().put("func", func).put("data", data)).json(5000);
    }

    @Test
    public void currentCarFromTheCacheAndSwitchingCars() throws Exception {
        // Signed out, getCurrentCar answers code 1 with an empty data object.
        Drive.user(null, null);
        JSONObject none = vehicle("getCurrentCar", null);
        assertEquals(1, none.getInt("code"));
        assertEquals(0, none.getJSONObject("data").length());

        Drive.user("u-cars", null);
        // Both the current car and the "m-audi" entry are removed first, so earlier runs in the
        // same process cannot leave a current car behind.
        MyVehiclesCache.getInstance().delCurrentVehicle("u-cars");
        MyVehiclesCache.getInstance().delCar("u-cars", "m-audi");
        JSONObject empty = vehicle("getCurrentCar", null);
        // A signed-in user with no cached car gets code 1 and no "data" key at all, unlike the
        // signed-out case.
        assertEquals(1, empty.getInt("code"));
        assertFalse(empty.has("data"));

        // an edited car is cached before the server hears of it; the first cached car becomes current
        vehicle("updateCar", new JSONObject("{myuuid:'m-audi',userid:'u-cars',brand:'Audi'}"));
        JSONObject current = vehicle("getCurrentCar", null);
        assertEquals(0, current.getInt("code"));
        assertEquals("Audi", current.getJSONObject("data").getString("brand"));

        // setCurrentCar accepts a car that was never cached and makes it current at once.
        assertEquals(0, vehicle("setCurrentCar", new JSONObject("{myuuid:'m-volvo',brand:'Volvo'}")).getInt("code"));
        assertEquals("Volvo", vehicle("getCurrentCar", null).getJSONObject("data").getString("brand"));
        assertEquals(0, vehicle("delCar", new JSONObject("{myuuid:'m-volvo'}")).getInt("code"));

        // updateCar with no data answers code 1.
        assertEquals(1, vehicle("updateCar", null).getInt("code"));
    }

    @Test
    public void faultCodeCatalogue() throws Exception {
        JSONArray systems = vehicle("getSystems", null).getJSONArray("data");
        // The catalogue has four systems, and the first is Powertrain, whose infoList names its
        // subsystems.
        assertEquals(4, systems.length());
        JSONObject powertrain = systems.getJSONObject(0);
        assertEquals("Powertrain", powertrain.getString("name"));
        assertTrue(powertrain.getJSONArray("infoList").toString().contains("Ignition System or Misfire"));

        // The func name is spelled as the handler expects. Its data is a bare subsystem name
        // string, not an object.
        JSONArray misfire = vehicle("getRecordsBySubSytem", "Ignition System or Misfire").getJSONArray("data");
        JSONObject p0300 = misfire.getJSONObject(0);
        assertEquals("P0300", p0300.getString("code"));
        assertEquals("Random/Multiple Cylinder Misfire Detected", p0300.getString("content"));

        JSONArray counts = vehicle("getSubsystemCount", null).getJSONArray("data");
        // The flag makes the test fail if no "Network Communication" entry exists; otherwise the
        // loop would pass without checking anything.
        boolean seen = false;
        for (int i = 0; i < counts.length(); i++) {
            JSONObject c = counts.getJSONObject(i);
            if (c.getString("subsystemName").equals("Network Communication")) {
                assertEquals("Network", c.getString("systemName"));
                assertEquals(7, c.getInt("codeCount"));
                seen = true;
            }
        }
        assertTrue(seen);
    }

    /**
     * Each row's start time is offset by its unit id so rows differ. An upload value of 0 marks a
     * row as pending and 1 as already uploaded.
     */
    private static WCBTravelModel.RecordsDTO record(String user, int unit, int upload) {
        WCBTravelModel.RecordsDTO r = new WCBTravelModel.RecordsDTO();
        r.setUnitId(unit);
        r.setStartTime(1709971200000L + unit);
        r.setEndTime(1709974800000L);
        r.setMileage(12.5f);
        r.setConsumption(1.1f);
        r.setVelocity(1800);
        r.setRaw("{}");
        r.setUserid(user);
        r.setDeviceId("AD20-1");
        r.setVehicleId("77");
        r.setMonth("2024-03");
        r.setUpload(upload);
        return r;
    }

    @Test
    public void adapterTripsNotYetUploadedAreSentAndDropped() throws Exception {
        Drive.user("u-upload", null);
        DBManage db = new DBManage();
        db.insert("travelNew", MapUtil.getTravelMap(record("u-upload", 1, 0)));
        db.insert("travelNew", MapUtil.getTravelMap(record("u-upload", 2, 0)));
        db.insert("travelNew", MapUtil.getTravelMap(record("u-upload", 3, 1)));
        db.insert("travelNew", MapUtil.getTravelMap(record("u-else", 4, 0)));
        // Of the four rows, two are pending for "u-upload". Unit 3 is already uploaded and unit 4
        // belongs to another user.
        assertEquals(2, db.queryNewTravel("travelNew", "userid=? and isUpload=? ", new String[]{"u-upload", "0"}).size());

        // The reply is not awaited; the loop below polls the table instead, up to 500 rounds of
        // page idling and a 10 ms sleep.
        page.call("VehicleMessage", new JSONObject("{func:'upLoadTravel'}"));
        String[] pending = {"u-upload", "0"};
        for (int i = 0; i < 500 && db.isHaveRecord("travelNew", "userid=? and isUpload=? ", pending, null); i++) {
            PageCall.idle(10);
            Thread.sleep(10);
        }
        // Only the signed-in user's pending rows are removed. Uploaded unit 3 stays, and so does
        // "u-else"'s pending row.
        assertFalse(db.isHaveRecord("travelNew", "userid=? and isUpload=? ", pending, null));
        assertTrue(db.isHaveRecord("travelNew", "userid=? and unitId=?", new String[]{"u-upload", "3"}, null));
        assertTrue(db.isHaveRecord("travelNew", "userid=?", new String[]{"u-else"}, null));
    }
}
