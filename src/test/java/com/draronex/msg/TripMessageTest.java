/*
 * Tests TripMessage's funcs over trips seeded through Drive. Setup resets Drive before starting
 * the page, and teardown signs the user out so the next test starts with nobody signed in. One
 * test stores three trips for one signed-in user across two months. It then checks the month list,
 * the trips and totals for one month, a trip's details by its "_ID", and that a second user cannot
 * read them. The other test checks every func's failure answer with no user signed in and with a
 * user who has no trips.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;
import com.draronex.manager.Drive;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TripMessage's local funcs over the trips TravelMgr saved: months, a month's trips and totals, details. */
@RunWith(RobolectricTestRunner.class)
public class TripMessageTest {
    private PageCall page;

    @Before
    public void start() {
        Drive.reset();
        page = PageCall.start();
    }

    @After
    public void signOut() {
        Drive.user(null, null);
    }

    private JSONObject trip(String func, Object data) throws Exception {
        return page.call("TripMessage", new JSONObject().put("func", func).put("data", data)).json(2000);
    }

    /**
     * The month is 1-based here and converted to Calendar's 0-based field; clear() zeroes seconds
     * and milliseconds, so start times format with ":00".
     */
    private static long at(int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void monthsDaysTotalsAndDetails() throws Exception {
        Drive.user("u-trips", "{\"myuuid\":\"m-2\",\"brand\":\"Mazda\"}");
        Drive.saved(at(3, 9, 8, 15), 10f);
        Drive.saved(at(3, 9, 20, 15), 30f); // same day and minute of the clock, twelve hours later
        Drive.saved(at(4, 1, 7, 0), 5f);

        JSONObject months = trip("getMonth", null);
        assertEquals(0, months.getInt("code"));
        JSONArray m = months.getJSONArray("data");
        // There are three trips but only two months, because both March trips fall in the same
        // month.
        assertEquals(2, m.length());
        assertTrue(m.toString().contains("2024-03") && m.toString().contains("2024-04"));

        JSONObject march = trip("getDataByMonth", new JSONObject().put("month", "2024-03"));
        assertEquals(2, march.getInt("total"));
        JSONArray trips = march.getJSONArray("data");
        // The month's trips come newest first. The 20:15 trip precedes the 08:15 one, which also
        // shows hours are formatted on a 24-hour clock.
        assertEquals("2024-03-09 20:15:00", trips.getJSONObject(0).getString("startTime"));
        assertEquals("2024-03-09 08:15:00", trips.getJSONObject(1).getString("startTime"));
        assertEquals("Mazda", trips.getJSONObject(1).getJSONObject("carInfo").getString("brand"));
        assertEquals("u-trips", trips.getJSONObject(1).getJSONObject("userInfo").getString("userid"));

        JSONObject totals = trip("getMonthStatistics", "2024-03").getJSONObject("data");
        assertEquals("2024-03", totals.getString("yearMonth"));
        assertEquals(2, totals.getInt("drivingCount"));
        // The odometer sums the March trips: 10 + 30 = 40.
        assertEquals(40.0, totals.getDouble("odometer"), 1e-4);
        assertEquals(3.2, totals.getDouble("monthOilConsumption"), 1e-4);
        // The average matches the month's consumption over its distance per 100 km: 3.2 / 40 × 100
        // = 8.0.
        assertEquals(8.0, totals.getDouble("averOilConsumption"), 1e-4);

        // Index 1 is the 08:15 trip saved with 10, which is why its details report mileage 10.
        String id = trips.getJSONObject(1).getString("_ID");
        JSONObject details = trip("getTripDetails", id);
        assertEquals("SUCCESS", details.getString("msg"));
        assertEquals(10.0, details.getJSONObject("data").getDouble("mileage"), 1e-4);
        assertEquals(95.0, details.getJSONObject("data").getJSONObject("performanData").getDouble("maxTemperature"), 1e-4);

        // another user sees none of them
        Drive.user("u-other", null);
        // The same id that just succeeded now answers code 1.
        assertEquals(1, trip("getTripDetails", id).getInt("code"));
    }

    @Test
    public void noUserOrNoTripsAnswersFail() throws Exception {
        // A null user means nobody is signed in. Both cases must give code 1, an empty month
        // array, "FAIL" with total 0, and code 1 for statistics and details.
        for (String user : new String[]{null, "u-no-trips"}) {
            Drive.user(user, null);
            JSONObject months = trip("getMonth", null);
            assertEquals(1, months.getInt("code"));
            assertEquals(0, months.getJSONArray("data").length());
            JSONObject march = trip("getDataByMonth", new JSONObject().put("month", "2024-03"));
            assertEquals("FAIL", march.getString("msg"));
            assertEquals(0, march.getInt("total"));
            assertEquals(1, trip("getMonthStatistics", "2024-03").getInt("code"));
            assertEquals(1, trip("getTripDetails", "1700000000000").getInt("code"));
        }
    }
}
