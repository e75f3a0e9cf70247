/*
 * Fuel record of vehicle details and consumption as strings; only mileage is an int, so it is 0
 * when unset.
 */
package com.draronex.model;

public class RecordsFuelModel {

    /**
     * consumption : 9.17
     */

    public String model;
    public String userid;
    public String consumption;
    public String vin;
    public int mileage;
    public String region;
    public String year;



    public String date;
    public String          energy; //能源
    public String         displacement;  //排量
    public String         brand;  //品牌
}
