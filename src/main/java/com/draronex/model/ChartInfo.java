/*
 * Plain holder of float trip readings for distance, speed, fuel, time and revs, plus an id.
 */
package com.draronex.model;

public class ChartInfo {
    public float totalDistance;
    public float speed;
    public float totalfuelCons;
    public float drivingTime;
    public float currFuelCons;
    public float avefuelCons;

    public float rev;

    public String _ID;
}
