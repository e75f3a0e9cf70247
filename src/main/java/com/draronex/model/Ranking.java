/*
 * Ranking entry of brand, model, user, vin, region, year, date, energy, mileage and displacement,
 * with consumption as a string.
 */
package com.draronex.model;

public class Ranking {
    /**
     * consumption : 9.17
     * región: "CN"
     */

    public String brand;
    public String model;
    public String userid;
    public String consumption;
    public String vin;
    public String region;
    public String _id;

    public String year;
    public String date;
    public String energy;
    public String mileage; //运行里程
    public String displacement;
}
