/*
 * Collects refuelling records in a list that is created on the first add. Each record holds a
 * time, a mileage, and fuel readings from before and after refuelling.
 */
package com.peldatix.obdcore;

import com.draronex.utils.LogUtil;

import java.util.ArrayList;

public class RefuelInfo {
    private ArrayList<RefuelData> data;

    /**
     * Returns null until one of the add methods has run.
     */
    public ArrayList<RefuelData> getData() {
        return this.data;
    }

    /**
     * Records the first entry with only the before value, so afterRefuel stays at its default 0.
     * The call is also logged through LogUtil.e.
     */
    public void SetFirstRefuel(long time, long mileage, int oil) {
        LogUtil.e("HH", "SetFirstRefuel --> " + time + ";oil = " + oil + ";mileage = " + mileage);
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        RefuelData info = new RefuelData();
        info.time = time;
        info.mileage = mileage;
        info.beforeRefuel = oil;
        this.data.add(info);
    }

    public void AddRefuelData(long time, long mileage, int beforeRefuel, int afterRefuel) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        RefuelData info = new RefuelData();
        info.time = time;
        info.mileage = mileage;
        info.beforeRefuel = beforeRefuel;
        info.afterRefuel = afterRefuel;
        this.data.add(info);
    }

    public static class RefuelData {
        private int afterRefuel;
        private int beforeRefuel;
        private long mileage;
        private long time;
    }
}
