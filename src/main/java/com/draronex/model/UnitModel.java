/*
 * One unit setting: its current value, title and choices, with id holding one of five fixed codes.
 */
package com.draronex.model;

public class UnitModel {

    public String id;
    public String value; //当前传递的单位值
    public String showName; //当前item标题
    public String[] values;

    public static final String id_Len = "01";//长度单位
    public static final String id_Temp = "02";//温度单位
    public static final String id_Sp = "03";//速度单位
    public static final String id_Pu = "04";//压力单位
    public static final String id_LV = "05";//月或者英里单位

}
