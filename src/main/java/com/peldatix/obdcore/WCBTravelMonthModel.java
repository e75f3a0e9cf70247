/*
 * Setter-only holder for one month's totals; its values can be read back only by reflection, such
 * as Gson writing the fields out.
 */
package com.peldatix.obdcore;

/**
 * Trip totals of one month ("yyyy-MM").
 */
public class WCBTravelMonthModel {
    private String month;
    private float consumption;
    private float mileage;

    public void setMonth(String month) {
        this.month = month;
    }

    public void setConsumption(float consumption) {
        this.consumption = consumption;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }
}
