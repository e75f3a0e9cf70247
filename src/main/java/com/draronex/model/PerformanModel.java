/*
 * Plain record of a vehicle's brand, model, energy and displacement, some with localized variants,
 * plus timing strings, a rate, a date, user id, year and vin.
 */
package com.draronex.model;

public class PerformanModel {
    public String _id;


    //  "brand" 品牌
    public String brand;
    public String brand_en;
    // "model" 型号
    public String model;
    public String model_en;
    public String model_zh;
    public String rank;
    // "region"
    public String region;
    // "energy"
    public String energy;
    public String energy_en;
    // displacement
    public String displacement;

    /**
     * The timings are strings, so callers must parse them before any arithmetic.
     */
    public String lowtime;
    public String midtime;
    public String hightime;
    public String speedt;

    // "rate": "0.8",
    public String rate;

    public String date;
    public String userId;

    public String year;
    public String vin;


}
