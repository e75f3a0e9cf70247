/*
 * Maps an OBD fault code to a category code for non-standard codes. The input is upper-cased
 * first, so matching ignores case. Empty input and every code starting with P yield "P0001"; codes
 * starting with B, U or C yield that single letter, and anything else yields "P0001".
 */
package com.draronex.common;

import android.text.TextUtils;

/**
 * 获取非标准OBD故障码的辅助类
 */
public class OtherFaultCodeHelper {


    private static final String OTHER = "P0001";
    private static final String PREFIX_BODY = "B";
    private static final String PREFIX_NETWORK = "U";
    private static final String PREFIX_CHASSIS = "C";

    // 动力总成默认故障码
    private static final String DEFAULT_POWERTRAIN_CODE = "P0001";

    /**
     * 获取非标准OBD故障码
     *
     * @param FaultCode 故障码
     */
    public static String Get(String FaultCode) {
        if (TextUtils.isEmpty(FaultCode)) {
            return OTHER;
        }

        FaultCode = FaultCode.toUpperCase();

        // 动力总成故障码（P）
        if (FaultCode.indexOf("P0") == 0 ||
                FaultCode.indexOf("P1") == 0 ||
                FaultCode.indexOf("P2") == 0
        ) {
            return OTHER;
        }

        // P3 故障码，范围 3400-3FFF
        if (FaultCode.indexOf("P3") == 0) {
            try {
                // Every P is removed, then the rest is read as hex. For "P3A00", "3A00" gives
                // 14848, inside 13312–16383 (0x3400–0x3FFF). A non-hex tail throws and is
                // swallowed; an out-of-range P3 code such as "P3000" (12288) falls through and
                // still ends as OTHER.
                FaultCode = FaultCode.replace("P", "");
                int Code = Integer.parseInt(FaultCode, 16);
                if (Code >= 13312 && Code <= 16383) {
                    return DEFAULT_POWERTRAIN_CODE;
                }
            } catch (Exception e) {
            }

        }

        // 车身故障码
        if (FaultCode.indexOf(PREFIX_BODY) == 0) {
            return PREFIX_BODY;
        }

        // 网络故障码
        if (FaultCode.indexOf(PREFIX_NETWORK) == 0) {
            return PREFIX_NETWORK;
        }

        // 底盘故障码
        if (FaultCode.indexOf(PREFIX_CHASSIS) == 0) {
            return PREFIX_CHASSIS;
        }

        return OTHER;
    }
}
