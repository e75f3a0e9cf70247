/*
 * Holds the int codes that tag event messages, in three numeric ranges: 1000 to 1036 without gaps,
 * 10000 to 10006, and 2000 to 2007 with 2002 skipped. Each code is a plain int constant, so a new
 * one needs a value not already used here; otherwise two events become indistinguishable to any
 * code that compares them.
 */
package com.brivito.lib_third.util;

/**
 * event message code
 */
public class EventCode {
    /**
     * Codes in this block run consecutively from 1000, so the next free value after this block is
     * 1037.
     */
    public static final int EVENT_CONNECT_BLE = 1000;
    public static final int EVENT_UPLOAD_LOG = 1001;
    public static final int EVENT_VCI_UPDATA_SUCCESS = 1002;
    public static final int EVENT_VCI_UPDATA_VERSION = 1003;
    public static final int EVENT_SCAN_CODE_RESULT = 1004;
    public static final int EVENT_UPDATA_DIAGNOSIS_SHOW = 1005;
    public static final int EVENT_ONSURE = 1006;
    public static final int EVENT_INTERCEPT_KEYBACK = 1007;
    public static final int EVENT_RELEASE_KEYBACK = 1008;
    public static final int EVENT_ONKEY_BACK = 1009;
    public static final int EVENT_CHECK_PERMISSIONS = 1010;
    public static final int EVENT_WEIXPAY_START = 1011;
    public static final int EVENT_WEIXSUCCESS = 1012;
    public static final int EVENT_WEIXFAIL = 1013;
    public static final int EVENT_WEIXCANCLE = 1014;
    public static final int EVENT_ORDER_PAY_SUCCESS = 1015;
    public static final int EVENT_SCAN_CODE_FINISH = 1016;
    public static final int EVENT_DOWN_APK_FINISH = 1017;
    public static final int EVENT_QQCORE = 1018;
    public static final int EVENT_WEIXCORE = 1019;
    public static final int EVENT_NET_CONNECT_SUCCESS = 1020;
    public static final int EVENT_NET_CONNECT_FAIL = 1021;
    public static final int EVENT_REFRESH_ADDRESS_INFO = 1022;
    public static final int EVENT_REFRESH_USER_INFO = 1023;
    public static final int EVENT_REFRESH_LEVEL_INFO = 1024;
    public static final int EVENT_GAME_AGAIN = 1025;
    public static final int EVENT_POST_DATA = 1026;
    public static final int EVENT_TASK_NEXT = 1027;
    public static final int EVENT_POST_TASK_DATA = 1028;
    public static final int EVENT_REFRUSH_TASK_DATA = 1029;
    public static final int EVENT_TASK_RECORDING = 1030;
    public static final int EVENT_TASK_INVISIBLE_POST = 1031;
    public static final int EVENT_TASK_PLAY_AUDIO = 1032;
    public static final int EVENT_TASK_POST_ERRMSG = 1033;
    public static final int EVENT_TASK_PROHIBIT_MOVE = 1034;
    public static final int EVENT_BUBBLE_ERROR_LOG = 1035;
    public static final int EVENT_H5_ERROR_LOG = 1036;

    /**
     * A separate range starting at 10000, kept clear of the 1000-series above; 10007 is the next
     * unused value in it.
     */
    public static final int EVENT_DIAGNOSIS_PROGRESS = 10000;
    public static final int EVENT_DIAGNOSIS_PROGRESS_DIALOG_DISMISS = 10001;
    public static final int EVENT_DIAGNOSIS_ONBACKDOWN = 10002;
    public static final int EVENT_INPUT_KEY = 10003;
    public static final int EVENT_WEIXPAY_RESULT = 10004;
    public static final int EVENT_SYNC_TRAVEL_PROGRESS = 10005;
    /**
     * This is the last value of the 10000 range; the 2000-series codes below are declared after it
     * but are numerically smaller, so declaration order does not follow value order.
     */
    public static final int EVENT_SYNC_TRAVEL_COMPLETE = 10006;

    // 日历已读点标志
    public static final int EVENT_REFRESH_CALENDAR_READ_POINT = 2000;
    // 显示试听弹框
    public static final int EVENT_SHOW_TRIAL_COURSE_DIALOG = 2001;

    //发送用户信息
    public static final int EVENT_SUMBIT_USER_INFO = 2003;
    // 提交用户信息成功响应
    public static final int EVENT_SUMBIT_USER_INFO_RESPONSE_SUCCESS = 2004;
    // 提交用户信息失败响应
    public static final int EVENT_SUMBIT_USER_INFO_RESPONSE_FAIL = 2005;

    //显示开始课程弹窗
    public static final int EVENT_SHOW_START_DIALOG = 2006;
    //学习包开始上课提交结果
    public static final int EVENT_SUMBIT_USER_STUDY_PACKAGE_WORK = 2007;
}
