package com.draronex.manager;

import com.draronex.common.ACache;
import com.draronex.model.ChartInfo;
import com.draronex.model.RunAvgfuelModel;
import com.peldatix.memcache.MyTripCache;
import com.peldatix.memcache.MyVehiclesCache;

import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the trip state RecordTimeRunAvgfuel builds from OBD samples (TravelMgr's averages
 * and chart points), then TravelMgr's own calls as the sampling and the adapter link make them.
 */
public final class Drive {

    /**
     * Static helpers only.
     */
    private Drive() {
    }

    /** Signs userId in as the app stores it (ACache "user", JSON) with a current car; null signs out. */
    public static void user(String userId, String carJson) {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        if (userId == null) {
            cache.remove("user");
            return;
        }
        // Built by hand, so userId must not contain quotes.
        cache.put("user", "{\"userid\":\"" + userId + "\",\"token\":\"tk\",\"_id\":\"srv-" + userId + "\"}");
        // With carJson null the vehicle cache is left as it is.
        if (carJson != null) {
            MyVehiclesCache.getInstance().setCurrentVehicle(userId, carJson);
        }
    }

    /** No trip recording and nothing cached, as after a fresh install. */
    public static void reset() {
        TravelMgr.Companion.setRecording(false);
        TravelMgr.Companion.setAve(null);
        TravelMgr.Companion.setChartInfos(null);
        MyTripCache.getInstance().deleteData();
    }

    /** Samples of a drive that started at startMillis and covered km: the trip begins recording. */
    public static void start(long startMillis, float km) {
        RunAvgfuelModel ave = new RunAvgfuelModel();
        ave.lastTime = startMillis;
        ave.totalDistance = km;
        // 0.08 per km matches run_avgfuel 8 per 100 km: 12.5 km gives 1.0.
        ave.totalfuelCons = km * 0.08f;
        ave.run_avgfuel = 8f;
        // 900_000 ms of driving (drivingTime 900 s). speedAll / speedCount = 500 / 10 = 50, the
        // average speed read back.
        ave.runTime = 900_000;
        ave.speedAll = 500;
        ave.speedCount = 10;
        ave.speedMax = 92;
        ave.temperatureMax = 95;
        ave.rpmMax = 3200;
        TravelMgr.Companion.setAve(ave);
        CopyOnWriteArrayList<ChartInfo> charts = new CopyOnWriteArrayList<>();
        ChartInfo c = new ChartInfo();
        c.totalDistance = km;
        c.speed = 50;
        c.totalfuelCons = km * 0.08f;
        c.drivingTime = 900;
        c.avefuelCons = 8;
        c.rev = 2100;
        c.currFuelCons = 7.5f;
        charts.add(c);
        TravelMgr.Companion.setChartInfos(charts);
        // Last, so the trip begins with ave and the chart points already set.
        TravelMgr.Companion.getIns().beginTravel();
    }

    /** A whole drive, saved when it ends; its start time as TravelMgr writes it. */
    public static void saved(long startMillis, float km) throws Exception {
        start(startMillis, km);
        TravelMgr.Companion.getIns().endTravel(true);
        // Two saves in a row would otherwise share an id.
        Thread.sleep(2); // the trip id is the save time in ms
    }
}
