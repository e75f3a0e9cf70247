/*
 * Holder for how a diagnosis run ended: a selection type, an error code with its text, and any
 * attached data. Codes 1000 to 1007 name setup and scan failures; 0 is the default.
 */
package com.draronex.diagnosis;

public class EndMessage {
    public static final int ERROR_DEFAULT = 0;
    public static final int ERROR_LOADERROR = 1000;//用来装载元数据的
    public static final int ERROR_INI_VCI_ERROR = 1001;//初始化VCI
    public static final int ERROR_CONNECT_ERROR = 1002;//连接诊断口
    public static final int ERROR_PARAMETERS_ERROR = 1003;//传入压面函数的参数有误
    public static final int ERROR_GET_GRANT_ERROR = 1004;//获得授权异常
    public static final int ERROR_DOW_ERROR = 1005;//解密后校验失败
    public static final int ERROR_AUTO_SAN_SYSTEM = 1006;//自动扫描错误
    public static final int ERROR_AUTO_SAN_SYSTEM_FAIL = 1007;//自动扫描失败
    public int selectType;
    public int errorCode;
    public String errorText;
    public Object data;
}
