/*
 * Tests VehicleMessage funcs that call the server and need no adapter, using the AppServer from
 * TestServer. The first test signs in, then adds, edits and lists a car. It also looks up a VIN
 * through two funcs and stores then reads a throttle record. The second test takes the network
 * away to check the offline code. It then makes the server fail or answer malformed bodies to
 * check the error codes and messages. Many funcs return the server's reply as text in "data",
 * which body() parses after requiring code 0.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.ad10.PageCall;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VehicleMessage's server funcs that need no adapter, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VehicleMessageTest {
    private AppServer server;
    private PageCall page;

    @Before
    public void start() {
        server = TestServer.get();
        page = PageCall.start();
    }

    private JSONObject vehicle(String func, Object data) throws Exception {
        return page.call("VehicleMessage", new JSONObject().put("func", func).put("data", data)).json(5000);
    }

    /** The server's reply that VehicleMessage hands on as text. */
    private static JSONObject body(JSONObject r) throws Exception {
        assertEquals(0, r.getInt("code"));
        return new JSONObject(r.getString("data"));
    }

    @Test
    public void vehiclesAddListModifyAndVinLookups() throws Exception {
        // Signing in comes first because the car calls below act for the signed-in account.
        TestServer.signIn(page, "15550005555");
        JSONObject added = body(vehicle("addCar", new JSONObject("{brand:'BMW',model:'320i',vin:'WBA3A5C50CF256985'}")))
                .getJSONObject("data");
        long id = added.getLong("id");
        assertTrue(added.has("standard"));
        // The car is changed by the numeric id addCar returned. The list below must then show
        // exactly that one car with the new model.
        body(vehicle("WCB_updateNewCar", new JSONObject().put("id", id).put("model", "328i")));
        JSONArray cars = vehicle("getCars", new JSONObject("{lang:'en'}")).getJSONArray("data");
        assertEquals(1, cars.length());
        assertEquals("328i", cars.getJSONObject(0).getString("model"));
        // the older car API: PUT by _id
        JSONObject car = cars.getJSONObject(0).put("year", "2013");
        assertEquals(0, vehicle("updateCar", car).getInt("code"));
        assertEquals("2013", vehicle("getCars", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("year"));

        // Unlike the body() calls, OnlineScanVin puts a JSON object in "data". A VIN it cannot
        // resolve answers code 2.
        JSONObject scanned = vehicle("OnlineScanVin", "WBA3A5C50CF256985").getJSONObject("data");
        assertEquals("BMW", scanned.getString("brand"));
        assertEquals("2012", scanned.getString("year"));
        assertTrue(scanned.has("standard"));
        assertEquals(2, vehicle("OnlineScanVin", "XXX3A5C50CF256985").getInt("code"));
        assertEquals("BMW", body(vehicle("WCB_SearchByVin", new JSONObject("{vin:'WBA3A5C50CF256985'}")))
                .getJSONObject("data").getString("brand"));
        // A four-character VIN is refused with code -101.
        assertEquals(-101, vehicle("WCB_SearchByVin", new JSONObject("{vin:'WBAI'}")).getInt("code"));

        body(vehicle("WCB_throttleUpload", new JSONObject().put("vehicleId", id).put("result", "ok")));
        // Reading the throttle records for the same vehicle id returns the result just uploaded as
        // the first entry.
        JSONArray resets = body(vehicle("WCB_throttleRecord", new JSONObject().put("vehicleId", id))).getJSONArray("data");
        assertEquals("ok", resets.getJSONObject(0).getString("result"));
    }

    @Test
    public void offlineServerErrorAndMalformedReply() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored; with none active, each of the three
        // funcs answers -100.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-100, vehicle("getCars", new JSONObject()).getInt("code"));
        assertEquals(-100, vehicle("OnlineScanVin", "WBA3A5C50CF256985").getInt("code"));
        assertEquals(-100, vehicle("WCB_getTravelAnalysis", null).getInt("code"));
        // The network must be back before the server faults below, or they would also answer -100.
        shadowOf(cm).setActiveNetworkInfo(up);

        // A 500 status is reported as code -1 with the message "Time out".
        server.fault("/driveRecord/analysis", 500, "{}", 0);
        JSONObject failed = vehicle("WCB_getTravelAnalysis", null);
        assertEquals(-1, failed.getInt("code"));
        assertEquals("Time out", failed.getString("msg"));
        // A 200 reply whose body is an empty array gives "Data analysis error". So does a reply
        // that has a code but no data.
        server.fault("/car/scanVin/WBA3A5C50CF256985", 200, "[]", 0);
        assertEquals("Data analysis error", vehicle("OnlineScanVin", "WBA3A5C50CF256985").getString("msg"));
        server.fault("/vehicle/myCars", 200, "{\"code\":0}", 0);
        assertEquals("Data analysis error", vehicle("getCars", new JSONObject()).getString("msg"));
    }
}
