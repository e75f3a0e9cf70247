/*
 * Mutable trip state for average fuel tracking: running totals, speed sums and counts, maxima,
 * timestamps, live sensor readings and flags, all public fields with no logic.
 */
package com.draronex.model;

import com.draronex.obd.MatchAvgOilCmd;

import java.io.Serializable;

/**
 * Because the class is Serializable, writing an instance also serializes avgOilCMD, so that object
 * must be Serializable too whenever it is not null.
 */
public class RunAvgfuelModel implements Serializable {

    public MatchAvgOilCmd.AvgOilCMD avgOilCMD;

    public float         run_avgfuel, totalDistance, totalfuelCons;  //发送
    public long runTime;// 当前运行秒速

    public long         startTime, stopTime, stopSpTime, lastTime;   //上次传值时间
    public int count;
    public float tempSpeed;
    public float speedAll;
    public float speedCount;
    public float avgCount;
    public float runInstant;

    public float speedMax;
    public float rpmMax;
    public float temperatureMax;
    public long idling;
    public float speed;
    public float rev;// 转速
    public float coolant; // 温度
    public float x010; // 发动机质量空气流量
    public float x00B; // 进气歧管绝对压力
    public float x034; // 空燃比
    public float displace; //  排量

    public long         carState;

    public boolean isShowDialog = false;

    public boolean isIdling = false ,isStop= false , isSupplement = false;

    public float battery;
    public float coefficientFuelOil;

    public float switch2,switch3,switch4,switch5;


}
