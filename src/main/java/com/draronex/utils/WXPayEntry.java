/*
 * Has setters only, so its values can be read back only by reflection, such as Gson writing the
 * fields out.
 */
package com.draronex.utils;

/**
 * WeChat pay parameters the page hands to WCB_WeiXinAPI; only logged as JSON.
 */
public class WXPayEntry {

    private String appId;
    private String partnerId;
    private String prepayId;
    private String noncestr;
    private String timestamp;
    /**
     * Named packageValue because package is a Java keyword; a field-based serializer uses this
     * name unless told otherwise.
     */
    private String packageValue;
    private String sign;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
