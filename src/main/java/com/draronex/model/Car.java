/*
 * Holds one car's details as String fields filled by Gson. Only _id, myuuid and userid have
 * getters; the other fields are write-only here. EntitiesUtils.get turns every field except _id
 * into a column map for insertion.
 */
package com.draronex.model;

/**
 * A user's car as the server and the car cache hold it (Gson); _id is the server id, myuuid the
 * cache key. Trips keep a copy in the carInfo table.
 */
public class Car {

    /**
     * This field is not in the map that EntitiesUtils.get builds, so inserting that map does not
     * store the server id.
     */
    private String _id;
    private String myuuid;
    private String userid;
    private String vin;
    private String brand;
    private String brand_en;
    private String model;
    private String model_zn;
    private String model_en;
    private String year;
    private String displacement;
    private String energy;
    private String energy_en;
    private String standard;
    private String region;
    private String user;

    /**
     * _id gets its value when Gson sets the field directly while parsing, since this class has no
     * setter for it.
     */
    public String get_id() {
        return _id;
    }

    public String getMyuuid() {
        return myuuid;
    }

    public void setMyuuid(String myuuid) {
        this.myuuid = myuuid;
    }

    public String getUserid() {
        return userid;
    }

    /**
     * userid is a plain String field, so after it is set its value goes into the EntitiesUtils.get
     * map along with the others.
     */
    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBrand_en(String brand_en) {
        this.brand_en = brand_en;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModel_zn(String model_zn) {
        this.model_zn = model_zn;
    }

    public void setModel_en(String model_en) {
        this.model_en = model_en;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setDisplacement(String displacement) {
        this.displacement = displacement;
    }

    public void setEnergy(String energy) {
        this.energy = energy;
    }

    public void setEnergy_en(String energy_en) {
        this.energy_en = energy_en;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
