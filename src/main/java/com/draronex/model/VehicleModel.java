/*
 * Plain vehicle record of vin, energy, displacement, model, brand, standard, year and region, plus
 * owner fields.
 */
package com.draronex.model;

public class VehicleModel {
    public boolean flag;

    public String vin;
    public String  energy; //能源
    public String displacement; //排量
    public String model;
    public String brand;
    public String standard;
    public String year;
    public String region;
    public String userid;
    public String brand_en;

    public String user;
    public String id;


}
