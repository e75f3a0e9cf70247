/*
 * Decodes tagged values into three fields: tag 1 into an int, tags 2 and 3 into longs. Each is
 * parsed as base-16 text made from the value bytes by LogUtil.byteArrayToHexString, with spaces
 * removed. Other tags are ignored. Every exception is caught and printed, so a value that fails to
 * parse leaves its field as it was.
 */
package com.peldatix.obdcore;

import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;

public class TLV88Array {
    private long obd_data_odometer;
    private int percentage_of_remaining_oil;
    private long record_total_mileager;

    public void SetValue(byte tag, byte len, byte[] value) {
        switch (tag) {
            case (byte) 1:
                try {
                    // A null value stores -1. Text too large for an int, such as FFFFFFFF, makes
                    // parseInt throw, and the field keeps its previous value.
                    if (value == null) {
                        this.percentage_of_remaining_oil = -1;
                        return;
                    } else {
                        this.percentage_of_remaining_oil = Integer.parseInt(LogUtil.byteArrayToHexString(value).replace(" ", "").replace(" ", ""), 16);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case (byte) 2:
                try {
                    if (value != null) {
                        String strVale = LogUtil.byteArrayToHexString(value).replace(" ", "");
                        // When StringUtils.isNull flags the text, the method returns without
                        // touching the field. This differs from the null-array case below, which
                        // stores -1.
                        if (!StringUtils.isNull(strVale)) {
                            // Eight F digits, in either letter case, store -1 instead of
                            // 4294967295.
                            if (strVale.equalsIgnoreCase("FFFFFFFF")) {
                                this.obd_data_odometer = -1L;
                                return;
                            } else {
                                // Longer text can still overflow parseLong, and that failure is
                                // caught like any other.
                                this.obd_data_odometer = Long.parseLong(strVale, 16);
                                return;
                            }
                        }
                        return;
                    }
                    this.obd_data_odometer = -1L;
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            case (byte) 3:
                try {
                    if (value != null) {
                        String strVale = LogUtil.byteArrayToHexString(value).replace(" ", "");
                        if (!StringUtils.isNull(strVale)) {
                            // Same handling as tag 2, but it writes record_total_mileager.
                            if (strVale.equalsIgnoreCase("FFFFFFFF")) {
                                this.record_total_mileager = -1L;
                                return;
                            } else {
                                this.record_total_mileager = Long.parseLong(strVale, 16);
                                return;
                            }
                        }
                        return;
                    }
                    this.record_total_mileager = -1L;
                    return;
                } catch (Exception e22) {
                    e22.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }
}
