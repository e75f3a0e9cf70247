package com.peldatix.obdcore;

/**
 * Plain holder for live vehicle values. Units come from the field notes and are not checked here.
 */
public class VehicleInfo {
    public long avgConsumption;/**平均百公里油耗 L**/
    public long carState; /**0-熄火  1 启动**/
    public long coolant;/**冷却液温度 度**/
    public long oilConsumption;/**油耗 L 升**/
    public long rate;/**转速 rpm**/
    public long speed;/***速度 km/h**/
    public long totalDistance;/***总里程 km**/
    public long voltage; /**电压 V**/
}
