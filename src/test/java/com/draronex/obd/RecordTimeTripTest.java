package com.draronex.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.manager.Drive;
import com.draronex.manager.TravelMgr;
import com.draronex.model.RunAvgfuelModel;
import com.draronex.msg.BluetoothPage;
import com.peldatix.memcache.MyTripCache;
import com.peldatix.obdcore.ObdNewManager;

import java.text.SimpleDateFormat;

import local.server.TestServer;
import local.vci.StandInVci;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The older adapter's samples record the trip the user drives; the link dropping ends and saves it. */
@RunWith(RobolectricTestRunner.class)
public class RecordTimeTripTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    @After
    public void signOut() {
        // Clears the signed-in user and Drive's state so the next test in this JVM starts signed
        // out.
        Drive.user(null, null);
        Drive.reset();
    }

    @Test
    public void samplesCacheTheTripAndTheLinkDropSavesIt() throws Exception {
        // Must run before anything loads the app's constants, so the server setting points at the
        // in-process server.
        TestServer.get();
        Drive.reset();
        Drive.user("u-drive", "{\"myuuid\":\"m-3\",\"brand\":\"Kia\"}");
        // Drops any manager left in this static field by an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(ObdNewManager.class, "mObdManager", null);
        MainApplication.keyStreams = null;
        StandInVci vci = StandInVci.plugIn(false);
        bt.start();
        bt.call("03", StandInVci.MAC).json(5000);
        PageCall.idle(1000);
        bt.push();
        bt.call("05", null);
        bt.status.json(30000);

        // a drive 3 km under way when the app samples it
        RunAvgfuelModel ave = new RunAvgfuelModel();
        // The 3 km set here is what makes the saved trip's mileage pass the ">= 3" check at the
        // end.
        ave.totalDistance = 3;
        ave.lastTime = System.currentTimeMillis();
        TravelMgr.Companion.setAve(ave);
        JSONObject displace = new JSONObject().put("displace", "2.0");
        // Up to 40 tries, 500 ms apart (about 20 s), resending the command until the trip cache
        // holds data.
        for (int i = 0; i < 40 && MyTripCache.getInstance().readData().isEmpty(); i++) {
            Thread.sleep(500);
            ObdPage.cmd(bt.page, "RecordTime", displace);
        }
        assertTrue(TravelMgr.Companion.getRecording());
        // The start time is kept so the saved trip can be found and matched after the link drops.
        String start = new JSONObject(MyTripCache.getInstance().readData()).getString("startTime");

        vci.unplug();
        // Up to 500 rounds of 10 ms idle plus 10 ms sleep while recording is still on.
        for (int i = 0; i < 500 && TravelMgr.Companion.getRecording(); i++) {
            PageCall.idle(10);
            Thread.sleep(10);
        }
        assertFalse(TravelMgr.Companion.getRecording());
        // An empty string means the cache was cleared once the trip was saved.
        assertEquals("", MyTripCache.getInstance().readData());
        // The month key is the first seven characters of the start time, which is the form the
        // getDataByMonth query is given here.
        String month = start.substring(0, 7);
        JSONArray trips = bt.page.call("TripMessage", new JSONObject().put("func", "getDataByMonth")
                .put("data", new JSONObject().put("month", month))).json(2000).getJSONArray("data");
        assertEquals(start, trips.getJSONObject(0).getString("startTime"));
        assertTrue(trips.getJSONObject(0).getDouble("mileage") >= 3);
        // The brand comes from the user JSON given to Drive.user at the start of the test.
        assertEquals("Kia", trips.getJSONObject(0).getJSONObject("carInfo").getString("brand"));
    }
}
