/*
 * Checks trip recording end to end. Drive fills TravelMgr's averages and chart points and begins
 * recording; endTravel(false) caches the trip so far in MyTripCache, and endTravel(true) saves it
 * and empties the cache. The page then reads saved trips back through TripMessage calls, and a
 * location fix delivered through the shadow LocationManager becomes the route's first point. A 0.4
 * km drive is neither cached nor saved, and a trip left in the cache when recording stopped is
 * saved by the next PageCall.start.
 */
package com.draronex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.draronex.ad10.PageCall;
import com.draronex.utils.LocationUtils;
import com.peldatix.memcache.MyTripCache;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A trip: recorded while driving (route from location fixes), cached, saved, restored at start. */
@RunWith(RobolectricTestRunner.class)
public class TravelMgrTest {
    /**
     * The signed-in user's current car; its brand is what the saved trip's carInfo returns.
     */
    private static final String CAR = "{\"_id\":\"srv-car\",\"myuuid\":\"m-1\",\"brand\":\"Skoda\",\"vin\":\"TMBJJ7NE8J0123456\"}";

    @Before
    public void signIn() {
        // TravelMgr's recording state lives in its companion object and outlives a test, so it is
        // cleared before the user signs in.
        Drive.reset();
        Drive.user("u-travel", CAR);
    }

    @After
    public void signOut() {
        Drive.user(null, null);
        Drive.reset();
    }

    /**
     * Sends func and data to the TripMessage handler and returns its reply as JSON.
     */
    private static JSONObject trip(PageCall page, String func, Object data) throws Exception {
        return page.call("TripMessage", new JSONObject().put("func", func).put("data", data)).json(2000);
    }

    @Test
    public void driveIsCachedWhileRecordingAndSavedWhenItEnds() throws Exception {
        // Location permissions are granted first, so checkLocationPermission answers 0 and the fix
        // below is handled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PageCall page = PageCall.start();
        assertEquals(0, page.call("PermissionMessage", new JSONObject("{\"func\":\"checkLocationPermission\"}")).json(2000).getInt("code"));
        // Start is 15 minutes ago, the same span as Drive's runTime of 900_000 ms; the saved
        // drivingTime below is 900.
        long start = System.currentTimeMillis() - 900_000;
        Drive.start(start, 12.5f);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.08);
        fix.setLongitude(14.42);
        fix.setTime(System.currentTimeMillis());
        // LocationUtils' private LocationManager is fetched so its shadow can deliver the fix;
        // idle then runs the main looper so the fix is handled.
        LocationManager lm = ReflectionHelpers.getField(LocationUtils.getInstance(RuntimeEnvironment.getApplication()), "locationManager");
        shadowOf(lm).simulateLocation(fix);
        PageCall.idle(10);

        // each sample while recording caches the trip so far
        TravelMgr.Companion.getIns().endTravel(false);
        JSONObject cached = new JSONObject(MyTripCache.getInstance().readData());
        assertEquals(50.08, cached.getJSONArray("route").getJSONObject(0).getDouble("latitude"), 1e-9);
        assertTrue(TravelMgr.Companion.getRecording());

        // the drive ends: saved, the cache dropped
        TravelMgr.Companion.getIns().endTravel(true);
        assertFalse(TravelMgr.Companion.getRecording());
        // An empty string is what readData returns once the cached trip is dropped.
        assertEquals("", MyTripCache.getInstance().readData());

        // Saved trips are looked up by the month of their start time.
        String month = new SimpleDateFormat("yyyy-MM").format(start);
        JSONArray trips = trip(page, "getDataByMonth", new JSONObject().put("month", month)).getJSONArray("data");
        assertEquals(1, trips.length());
        JSONObject t = trip(page, "getTripDetails", trips.getJSONObject(0).getString("_ID")).getJSONObject("data");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start), t.getString("startTime"));
        assertEquals(12.5, t.getDouble("mileage"), 1e-4);
        assertEquals(900, t.getLong("drivingTime"));
        // 50 matches speedAll 500 over speedCount 10 as Drive sets them.
        assertEquals(50.0, t.getDouble("averVelocity"), 1e-4);
        assertEquals(14.42, t.getJSONArray("route").getJSONObject(0).getDouble("longitude"), 1e-9);
        // found under the trip id: the car's server _id does not take that column
        assertEquals("Skoda", t.getJSONObject("carInfo").getString("brand"));
        // maxRouteSpeed carries Drive's speedMax of 92, and rev comes from Drive's single chart
        // point.
        assertEquals(92, t.getJSONObject("performanData").getDouble("maxRouteSpeed"), 1e-4);
        assertEquals(2100, t.getJSONArray("chartInfos").getJSONObject(0).getDouble("rev"), 1e-4);
    }

    @Test
    public void shortDriveIsNeitherCachedNorSaved() throws Exception {
        PageCall page = PageCall.start();
        long start = System.currentTimeMillis();
        // A 0.4 km drive: endTravel(false) leaves the cache empty and endTravel(true) stores
        // nothing.
        Drive.start(start, 0.4f);
        TravelMgr.Companion.getIns().endTravel(false);
        assertEquals("", MyTripCache.getInstance().readData());
        TravelMgr.Companion.getIns().endTravel(true);
        String month = new SimpleDateFormat("yyyy-MM").format(start);
        // Code 1 from getDataByMonth means no trip for that month.
        assertEquals(1, trip(page, "getDataByMonth", new JSONObject().put("month", month)).getInt("code"));
    }

    @Test
    public void tripCachedWhenTheAppEndedIsSavedAtTheNextStart() throws Exception {
        PageCall.start();
        // The drive started an hour ago; the id read from the cache is later used to find the
        // saved trip.
        long start = System.currentTimeMillis() - 3_600_000;
        Drive.start(start, 7f);
        TravelMgr.Companion.getIns().endTravel(false);
        String id = new JSONObject(MyTripCache.getInstance().readData()).getString("_ID");

        // the process ended while recording; the next launch restores the cached trip
        TravelMgr.Companion.setRecording(false);
        // A new PageCall.start acts as the next launch and saves the cached trip off the calling
        // thread.
        PageCall page = PageCall.start();
        // Waits up to 2 s (200 × 10 ms) for the cache to empty, which shows the trip was taken
        // from it.
        for (int i = 0; i < 200 && !MyTripCache.getInstance().readData().isEmpty(); i++) {
            Thread.sleep(10);
        }
        JSONObject t = trip(page, "getTripDetails", id);
        assertEquals(0, t.getInt("code"));
        assertEquals(7.0, t.getJSONObject("data").getDouble("mileage"), 1e-4);
        assertEquals("Skoda", t.getJSONObject("data").getJSONObject("carInfo").getString("brand"));
    }
}
