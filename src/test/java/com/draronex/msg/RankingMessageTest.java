/*
 * Posts fuel, fault and performance records through RankingMessage to the TestServer and reads
 * back the rankings it computes. It then checks the msg returned for each kind of server failure.
 * Each call sends func plus data parsed from a JSON string, or func alone for the reads, and waits
 * up to 5 s for the reply.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;

import com.draronex.ad10.PageCall;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RankingMessage: records posted by the page, rankings the server computes from them. */
@RunWith(RobolectricTestRunner.class)
public class RankingMessageTest {
    private AppServer server;
    private PageCall page;

    @Before
    public void start() {
        server = TestServer.get();
        page = PageCall.start();
    }

    private JSONObject ranking(String func, String data) throws Exception {
        JSONObject arg = new JSONObject().put("func", func);
        // The top-list reads send no data key at all.
        if (data != null) {
            arg.put("data", new JSONObject(data));
        }
        return page.call("RankingMessage", arg).json(5000);
    }

    @Test
    public void fuelFaultAndPerformanceRankings() throws Exception {
        assertEquals(0, ranking("AddRecordsFuel", "{vin:'VIN-A',consumption:'9.4',brand:'A'}").getInt("code"));
        ranking("AddRecordsFuel", "{vin:'VIN-B',consumption:'7.2',brand:'B'}");
        ranking("AddRecordsFuel", "{vin:'VIN-A',consumption:'8.1',brand:'A'}");
        // Lowest consumption comes first: 7.2 leads, and the second row holds 8.1 with rank "2",
        // given as a string.
        JSONArray fuel = ranking("getTop", null).getJSONArray("data");
        assertEquals("VIN-B", fuel.getJSONObject(0).getString("vin"));
        assertEquals("8.1", fuel.getJSONObject(1).getString("consumption"));
        assertEquals("2", fuel.getJSONObject(1).getString("rank"));

        ranking("Addfault", "{code:'P0300'}");
        ranking("Addfault", "{code:'P0171'}");
        assertEquals(0, ranking("Addfault", "{code:'P0300'}").getInt("code"));
        // P0300, posted twice, tops the fault list with count 2.
        JSONObject top = ranking("faultgetTop", null).getJSONArray("data").getJSONObject(0);
        assertEquals("P0300", top.getString("code"));
        assertEquals(2, top.getInt("count"));

        assertEquals(0, ranking("AddPerforman", "{vin:'VIN-C',speedt:'9.8'}").getInt("code"));
        // outside 2..20 s the run is echoed and not posted
        assertEquals("1.5", ranking("AddPerforman", "{vin:'VIN-D',speedt:'1.5'}").getString("speedt"));
        ranking("AddPerforman", "{vin:'VIN-E',speedt:'7.5'}");
        JSONArray perf = ranking("performanTop", null).getJSONArray("data");
        assertEquals(2, perf.length());
        // Shortest time first: VIN-E at 7.5 s comes before VIN-C at 9.8 s.
        assertEquals("VIN-E", perf.getJSONObject(0).getString("vin"));
    }

    @Test
    public void serverErrors() throws Exception {
        // Each failure has its own msg: a 500 on a read, a 500 on a post (the msg starts with a
        // space), and code 3 inside a 200 body.
        server.fault("/consume/getTop", 500, "{}", 0);
        assertEquals("Data analysis error", ranking("getTop", null).getString("msg"));
        server.fault("/consume", 500, "{}", 0);
        assertEquals(" http request error", ranking("AddRecordsFuel", "{vin:'X',consumption:'5'}").getString("msg"));
        server.fault("/fault", 200, "{\"code\":3}", 0);
        assertEquals("error", ranking("Addfault", "{code:'P0001'}").getString("msg"));
    }
}
