/*
 * String constants naming message topics for the communication module. Each value equals its field
 * name except POSTPHONE, whose value is "POSTPHOTO", so code that matches received strings has to
 * compare against the values, not the field names.
 */
package com.draronex.common;

/***********************************
 * 通信模块主题
 **************************************/

public class AspHelper {
    public static final String Login = "LOGIN";//开始登入

    public static final String DATASTREAM = "DATASTREAM";//数据流

    public static final String APPERRANCE = "APPERRANCE";//手机外貌

    public static final String CARLIST = "CARLIST";//爱车列表

    public static final String OBD = "OBD";//OBD状态信息

    public static final String POSTPHONE = "POSTPHOTO";//请求上传手机外貌

    public static final String CON_COMPLETE = "CON_COMPLETE";//连接完成

    public static final String CON_BREAK = "CON_BREAK";//断开连接

    public static final String CON_SEND_OF_ACCEPT_TIME_OUT = "CON_SEND_OF_ACCEPT_TIME_OUT";//发送之后超时

    public static final String FINISH = "FINISH";//结束通信

    public static final String ERROR = "ERROR";

    public static final String TESTREQUIRE = "TESTREQUIRE";

}
