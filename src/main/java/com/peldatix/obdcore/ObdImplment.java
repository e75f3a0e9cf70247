/*
 * Wraps a native OBD diagnostics library that is loaded when the class initializes, and keeps one
 * native instance handle in mObdObject: createObd sets it, while destroyObd and destroyDevice set
 * it back to zero. Nearly every public method checks that handle for zero and returns a fixed
 * fallback when it is zero; otherwise it forwards to a static native method with the handle as the
 * first argument. Link descriptor strings are kept in mObdLink, keyed by OBD_TYPE_ numbers.
 * enterSystem and GetVehicleProt choose one of these strings and hand it to nativeEnterSystem.
 * Calls are serialized by the instance monitor, the QueueHelper class monitor, or both, and many
 * methods wrap their native work in an optional ICallback begin/end pair.
 */
package com.peldatix.obdcore;

import android.content.Context;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.draronex.common.MiscUtils;
import com.draronex.common.QueueHelper;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The handle, link map and context belong to each instance, but the download progress callback is
 * a static field, so all instances share it.
 */
public final class ObdImplment {

    /**
     * Each link string is a comma-separated descriptor passed unchanged to nativeEnterSystem. The
     * 11-bit and 29-bit CAN entries differ only in their second field and their slash-separated
     * address triple, and each 500k/250k pair differs only in its speed field.
     */
    private final static String LINK_CAN11_500K = "CAN,std,500k,pin:6+14,07df/07e0/07f0,period:0/2/200/80/1000";
    private final static String LINK_CAN11_250K = "CAN,std,250k,pin:6+14,07df/07e0/07f0,period:0/2/200/80/1000";
    private final static String LINK_CAN29_500K = "CAN,ext,500k,pin:6+14,18db33f1/0x18daf100/1fffff00,period:0/2/200/80/1000";
    private final static String LINK_CAN29_250K = "CAN,ext,250k,pin:6+14,18db33f1/0x18daf100/1fffff00,period:0/2/200/80/1000";
    /**
     * The two KWP entries differ only in their second field. Like the ISO, PWM and VPW entries,
     * they are tried in enterSystem's fallback scan only after every CAN entry allowed by the
     * detected rate has failed.
     */
    private final static String LINK_KWP_ADDR = "KWP,addr,10400bps,pin:7,33/f1/f1,period:0/5/200/200/3000";
    private final static String LINK_KWP_FAST = "KWP,fast,10400bps,pin:7,33/f1/f1,period:0/5/200/200/3000";
    private final static String LINK_ISO = "ISO,addr,5bps,pin:7+15,686a/f1/486b,period:0/55/200/200/3000";
    private final static String LINK_PWM = "PWM,nil,nil,pin:2+10,616a/f1/416b,period:0/55/200/80/3000";
    private final static String LINK_VPW = "VPW,nil,nil,pin:2,686a/f1/486b,period:0/55/200/80/3000";


    /**
     * CAN帧类型
     */
    public static final int OBD_CAN_STD = 0x10;
    public static final int OBD_CAN_EXT = 0x20;

    public static final int OBD_TYPE_UNKNOW = 0;
    /**
     * 协议类型
     */
    public static final int PT_ISO9141_ADDR = 1;
    public static final int PT_SAEJ1850_VPW = 2;
    public static final int PT_SAEJ1850_PWM = 3;
    public static final int PT_ISO14230_FAST = 4;
    public static final int PT_ISO14230_ADDR = 5;
    /**
     * The CAN protocol codes reuse the frame-type bits and set bit 0 for the 250k variants.
     * STD_500K is 0x10, STD_250K is 0x10 | 0x01 = 0x11, EXT_500K is 0x20 and EXT_250K is 0x21.
     */
    public static final int PT_ISO15765_STD_500K = OBD_CAN_STD;
    public static final int PT_ISO15765_EXT_500K = OBD_CAN_EXT;
    public static final int PT_ISO15765_STD_250K = (OBD_CAN_STD | 0x01);
    public static final int PT_ISO15765_EXT_250K = (OBD_CAN_EXT | 0x01);
    /**
     * 车辆通讯协议
     */
    public static final int OBD_TYPE_CAN11_500K = 1;
    public static final int OBD_TYPE_CAN11_250K = 2;
    public static final int OBD_TYPE_CAN29_500K = 3;
    public static final int OBD_TYPE_CAN29_250K = 4;
    public static final int OBD_TYPE_KWP_ADDR = 5;
    public static final int OBD_TYPE_KWP_FAST = 6;
    public static final int OBD_TYPE_ISO = 7;
    /**
     * VPW is 9 and PWM is 8 even though VPW is declared first. GetVehicleProt relies on these
     * exact numbers when it adds 4 to the native protocol code, so renumbering them changes its
     * mapping.
     */
    public static final int OBD_TYPE_VPW = 9;
    public static final int OBD_TYPE_PWM = 8;

    /**
     * CF_DEFAULT is the bitwise OR of CF_SF_PACK and CF_RF_UNPACK: 0x0800 | 0x1000 = 0x1800.
     */
    public static final int CF_DEFAULT = 0x1800;
    public static final int CF_KWP_XX = 0x0300;
    public static final int CF_KWP_00 = 0x0400;
    public static final int CF_KWP_80 = 0x0200;
    public static final int CF_KWP_8X = 0x0100;
    public static final int CF_KWP_CX = 0x0500;
    public static final int CF_SF_PACK = 0x0800;
    public static final int CF_SF_DUMP = 0x0100;
    public static final int CF_RF_UNPACK = 0x1000;
    public static final int CF_RF_HOLD = 0x00fb;
    public static final int CF_RF_MULT = 0x00fc;
    public static final int CF_RF_NONE = 0x00fd;
    public static final int CF_RF_LOOP = 0x00fe;
    public static final int CF_RF_AUTO = 0x00ff;
    private String TAG = "ObdImplment";
    /**
     * The field is static and is written by setDownloadCallback. A callback set through any
     * instance therefore receives every report that downloadFirmwareCallback forwards, whichever
     * instance started the download.
     */
    private static DownloadCallback mDownloadCallback;
    /**
     * Maps OBD_TYPE_ numbers to link descriptor strings. It is filled once in the constructor and
     * only read afterwards, by enterSystem and GetVehicleProt.
     */
    private Map<Integer, String> mObdLink;

    /**
     * The native instance handle, where 0 means none exists. createObd, destroyObd and
     * destroyDevice are the only writers. Every method that passes the handle to native code
     * compares it with 0 first and returns its own fallback value instead.
     */
    private long mObdObject = 0;

    /**
     * Holds the Context last passed to setContent. Nothing else in this class reads it apart from
     * getContent.
     */
    private Context mContent = null;

    static {
        // This runs once, when the class initializes. If the obdcore library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and the class fails to initialize, so no
        // instance can be built.
        System.loadLibrary("obdcore");
    }

    /**
     * 协议类型到链路参数的映射
     */
    public ObdImplment() {
        // Key OBD_TYPE_UNKNOW maps to an empty string, but that string is never sent. enterSystem
        // rejects OBD_TYPE_UNKNOW before its lookup, and GetVehicleProt looks up only non-zero
        // results.
        mObdLink = new HashMap<>();
        mObdLink.put(OBD_TYPE_UNKNOW, "");
        mObdLink.put(OBD_TYPE_CAN11_500K, LINK_CAN11_500K);
        mObdLink.put(OBD_TYPE_CAN11_250K, LINK_CAN11_250K);
        mObdLink.put(OBD_TYPE_CAN29_500K, LINK_CAN29_500K);
        mObdLink.put(OBD_TYPE_CAN29_250K, LINK_CAN29_250K);
        mObdLink.put(OBD_TYPE_KWP_ADDR, LINK_KWP_ADDR);
        mObdLink.put(OBD_TYPE_KWP_FAST, LINK_KWP_FAST);
        mObdLink.put(OBD_TYPE_ISO, LINK_ISO);
        mObdLink.put(OBD_TYPE_VPW, LINK_VPW);
        mObdLink.put(OBD_TYPE_PWM, LINK_PWM);
    }

    /**
     * ECU组合匹配,锁定ECU
     *
     * @return true：设置成功
     */
    public boolean BindVehicle(long dwCord) {
        LogUtil.e(TAG, "BindVehicle COME dwCord = " + dwCord);
        // The QueueHelper class monitor serializes this call with every other method that locks
        // the same class object. The handle is read inside that monitor, so destroyObd, which
        // zeroes it under the same monitor, cannot clear it between the check and the native call.
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeBindVehicle(mObdObject, dwCord);
        }

    }

    /**
     * 解除ECU绑定
     *
     * @return true：设置成功
     */
    public boolean unBindVehicle() {
        LogUtil.e(TAG, "unBindVehicle COME  ");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            // Unbinding reuses nativeBindVehicle with a code of 0, so calling BindVehicle(0) has
            // exactly the same effect as this method.
            return nativeBindVehicle(mObdObject, 0);
        }

    }

    /**
     * desc:设置里程
     */
    public boolean SetMileage(long dwMileage) {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeSetMileage(mObdObject, dwMileage);
        }

    }

    /**
     * desc:清除油耗记录
     */
    public boolean ClearFuelRecord() {
        LogUtil.e(TAG, "ClearFuelRecord COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeClearFuelRecord(mObdObject);
        }

    }

    /**
     * desc: 设置DebugLevel
     */
    public boolean SetDebugLevel(long dwLevel) {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeSetDebugLevel(mObdObject, dwLevel);
        }

    }

    /**
     * desc: 获取kw数据
     */
    public synchronized byte[] getKwData(ICallback callback) {
        // Takes only the instance monitor, not the QueueHelper one. begin and end still run when
        // the handle is zero, and in that case the method returns null without calling native
        // code.
        if (null != callback) {
            callback.begin();
        }
        byte[] pdwVinCode = null;
        if (mObdObject != 0) {
            pdwVinCode = nativeGetkwData(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return pdwVinCode;
    }

    public boolean startDiag() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            // startDiag passes -1 and stopDiag passes 0 to the same native timeout setter. These
            // are the only two values this class ever gives it.
            return nativeSetDiagTimeout(mObdObject, -1);
        }

    }

    public boolean stopDiag() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeSetDiagTimeout(mObdObject, 0);
        }

    }

    /**
     * Passes time unchanged to the native setter and returns false when no handle exists. It locks
     * only the QueueHelper class monitor, like the other capitalized vehicle accessors.
     */
    public boolean SetBatDetectionTimeout(long time) {
        LogUtil.e(TAG, "SetBatDetectionTimeout COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeSetBatDetectionTimeout(mObdObject, time);
        }

    }

    /**
     * desc: 获取车载电脑信息
     */
    public VehicleInfo GetVehicleInfo() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return null;
            }
            // The native result is a positional array: index 0 is rate, followed in order by
            // speed, voltage, oilConsumption, avgConsumption, totalDistance, coolant and carState.
            long[] pdwValue = nativeGetVehicleInfo(mObdObject);
            // A null or empty array produces null rather than a VehicleInfo filled with zeros, so
            // callers must check for null.
            if (null == pdwValue || 0 >= pdwValue.length) {
                return null;
            }
            VehicleInfo pVehicleInfo = new VehicleInfo();
            pVehicleInfo.rate = pdwValue[0];
            // Each field after rate falls back to 0 when the array is too short. For a 3-element
            // array, only rate, speed and voltage come from the device and the other five stay 0.
            pVehicleInfo.speed = 1 < pdwValue.length ? pdwValue[1] : 0;
            pVehicleInfo.voltage = 2 < pdwValue.length ? pdwValue[2] : 0;
            pVehicleInfo.oilConsumption = 3 < pdwValue.length ? pdwValue[3] : 0;
            pVehicleInfo.avgConsumption = 4 < pdwValue.length ? pdwValue[4] : 0;
            pVehicleInfo.totalDistance = 5 < pdwValue.length ? pdwValue[5] : 0;
            pVehicleInfo.coolant = 6 < pdwValue.length ? pdwValue[6] : 0;
            pVehicleInfo.carState = 7 < pdwValue.length ? pdwValue[7] : 0;
            return pVehicleInfo;
        }

    }

    /**
     * desc: 获取车载电脑电压
     */
    public double GetVehicleVoltage() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return -1.0;
            }
            double data = 0;
            // The native integer is divided by 1000 in floating point, so 12600 becomes 12.6. The
            // value -1.0 is returned only when no handle exists.
            int dwVoltage = nativeGetVehicleVoltage(mObdObject);
            try {
                data = dwVoltage * 1.0 / 1000;
            } catch (Throwable throwable) {
                throw new IllegalMonitorStateException();
            }
            return data;
        }


    }

    /**
     * desc: 获取车载电脑VIN
     */
    public String GetVehicleVIN() {
        LogUtil.e(TAG, "GetVehicleVIN COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return null;
            }
            // Without a handle the result is null, but when the Bluetooth link is down it is an
            // empty string, so callers can tell the two cases apart.
            if (!BleConnector.getInstance().isConnected()) {
                return "";
            }
            String pszData = nativeGetVehicleVIN(mObdObject);
            return pszData;
        }
    }

    /**
     * desc: 驱动协议
     */
    public synchronized int GetVehicleProt() {
        // Unlike the other accessors, this method takes the instance lock and then the QueueHelper
        // lock, because it also calls nativeEnterSystem on the same handle.
        synchronized (QueueHelper.class) {
        try {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!--GetVehicleProt");
                return OBD_TYPE_UNKNOW;
            }
            // The native byte is signed, so it is masked to the range 0..255. A native -1 becomes
            // 255 and is treated as unknown by the first branch below.
            byte type = nativeGetVehicleProt(mObdObject);
            int m = type & 0xFF;
            LogUtil.d(TAG, "-----------nativeGetVehicleProt:" + m + ";type = " + type);
            BleCmdLogger.getInstance().writeLog("APPLog", "扫描到的协议类型 GetVehicleProt = " + m);
            LogUtil.d(TAG, "-----------nativeGetVehicleProt-end:" + m);
            int result = OBD_TYPE_UNKNOW;
            if (0xFF == m) {
                result = OBD_TYPE_UNKNOW;
            } else if (OBD_TYPE_UNKNOW != m) {
                // Non-zero native codes map by adding 4: 1 gives 5 (KWP_ADDR), 2 gives 6
                // (KWP_FAST), 3 gives 7 (ISO), 4 gives 8 (PWM) and 5 gives 9 (VPW).
                result = m + 4;
                BleCmdLogger.getInstance().writeLog("APPLog", "扫描到的协议类型 result2 = " + ObdImplment.obdTypeName(result));
                String command = mObdLink.get(result);
                LogUtil.d(TAG, "GetVehicleProt2:" + command);
                // A detected protocol is reported only if entering its link succeeds. If
                // nativeEnterSystem returns false, the result drops back to OBD_TYPE_UNKNOW.
                if (nativeEnterSystem(mObdObject, command)) {
                    LogUtil.d("OBD", "进入车辆成功!!!---");
                } else {
                    result = OBD_TYPE_UNKNOW;
                    LogUtil.e("OBD", ">>>进入车辆失败!!! ---");
                }
            } else {
                // For native code 0, the result is built from the CAN type and bit rate instead.
                // Type 1 maps to the 11-bit CAN entries and type 2 to the 29-bit entries.
                byte canType = nativeGetCanType(mObdObject);
                long link = nativeGetBps(mObdObject);
                // The rate is compared in whole kilobits using integer division, so 500000 becomes
                // 500 and 500999 also becomes 500. A rate such as 125000, or any CAN type other
                // than 1 or 2, ends as unknown and skips the link entry.
                link /= 1000;
                if ((1 == canType) && (link == 500)) {
                    result = OBD_TYPE_CAN11_500K;
                } else if ((1 == canType) && (link == 250)) {
                    result = OBD_TYPE_CAN11_250K;
                } else if ((2 == canType) && (link == 500)) {
                    result = OBD_TYPE_CAN29_500K;
                } else if ((2 == canType) && (link == 250)) {
                    result = OBD_TYPE_CAN29_250K;
                } else {
                    result = OBD_TYPE_UNKNOW;
                }
                BleCmdLogger.getInstance().writeLog("APPLog", "扫描到的协议类型 result1 = " + ObdImplment.obdTypeName(result));
                if (OBD_TYPE_UNKNOW != result) {
                    String command = mObdLink.get(result);
                    LogUtil.d(TAG, "GetVehicleProt1:" + command);
                    if (nativeEnterSystem(mObdObject, command)) {
                        LogUtil.d("OBD", "进入车辆成功!!!");
                    } else {
                        result = OBD_TYPE_UNKNOW;
                        LogUtil.e("OBD", ">>>进入车辆失败!!!");
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return OBD_TYPE_UNKNOW;
        }
        }
    }

    /**
     * desc: 车辆状态
     */
    public int GetVehicleStatus() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return -1;
            }
            // Masking with 0xFF keeps results in the range 0..255. A native byte of -1 therefore
            // comes back as 255 and cannot be confused with the -1 returned for a missing handle.
            int status = nativeGetVehicleStatus(mObdObject);
            return (status & 0xFF);
        }

    }

    /**
     * desc:获取车辆数据
     */
    public Object GetVehicleCds() {
        LogUtil.e(TAG, "nativeGetVehicleCds COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return null;
            }
            return nativeGetVehicleCds(mObdObject);
        }

    }

    /**
     * desc:获取绑定匹配码
     */
    public long GetBindCode() {
        LogUtil.e(TAG, "GetBindCode COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return -1;
            }
            // The value -1 marks a missing handle. A real bind code is returned unchanged from the
            // native call.
            return nativeGetBindCode(mObdObject);
        }

    }

    /**
     * desc:获取最低电压
     */
    public int GetMinVoltage() {
        LogUtil.e(TAG, "GetMinVoltage COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return -1;
            }
            return nativeGetMinVoltage(mObdObject);
        }

    }

    /**
     * desc:加油记录
     */
    public RefuelInfo GetRefuel() {
        LogUtil.e(TAG, "GetRefuel COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return null;
            }
            // The cast throws ClassCastException if the native side returns an object of another
            // type. A null native result passes through the cast as null.
            return (RefuelInfo) nativeGetRefuel(mObdObject);
        }

    }

    /**
     * desc:获取绑定的VIN
     */
    public String GetBindVin() {
        LogUtil.e(TAG, "GetBindVin COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                // Unlike GetVehicleVIN, which returns null in this case, a missing handle here
                // gives an empty string.
                return "";
            }
            return nativeGetBindVin(mObdObject);
        }

    }

    /**
     * desc:UTC时间写入
     */
    public boolean SetUtcTime() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            Calendar utc = Calendar.getInstance();
            // The calendar is moved back by the sum of the zone and daylight offsets before it is
            // read. In a UTC+8 zone without daylight saving, that sum is 28,800,000 ms, so the
            // value sent is 28,800 seconds below the current epoch second.
            utc.add(Calendar.MILLISECOND, -(utc.get(Calendar.ZONE_OFFSET) + utc.get(Calendar.DST_OFFSET)));
            long timeStampMs = utc.getTimeInMillis();
            // Dividing by 1000 truncates, so the native side receives whole seconds with any
            // remaining milliseconds dropped.
            return nativeSetUtcTime(mObdObject, timeStampMs / 1000);
        }

    }

    /**
     * desc:UTC时间
     */
    public long GetUTC() {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return -1;
            }
            return nativeGetUTC(mObdObject);
        }

    }

    /**
     * desc:油耗写入
     */
    public boolean SetFuelConsumption(float FuelConsumption) {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            // The float is multiplied by 10 and the cast truncates toward zero. For example, 7.25
            // becomes 72 and -7.25 becomes -72, so only one decimal place reaches the device.
            return nativeSetFuelConsumption(mObdObject, (long) (FuelConsumption * 10));
        }

    }

    public TripRecordInfo ReadTripRecordInfo() {
        LogUtil.e(TAG, "ReadTripRecordInfo COME");
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return null;
            }
            int[] pdwValue = nativeReadTripRecordInfo(mObdObject);
            // A null or empty array produces null. A one-element array still builds a record, with
            // iQuantity set to 0.
            if (null == pdwValue || 0 >= pdwValue.length) {
                return null;
            }
            TripRecordInfo pTripRecordInfo = new TripRecordInfo();
            // Index 0 fills iCout and index 1 fills iQuantity. Any entries after the second are
            // ignored.
            pTripRecordInfo.iCout = pdwValue[0];
            pTripRecordInfo.iQuantity = 1 < pdwValue.length ? pdwValue[1] : 0;
            return pTripRecordInfo;
        }

    }

    /**
     * desc:状态
     */
    public synchronized byte[] readStatus(final byte strFuncID, final byte strSysID, ICallback callback) {
        // Uses the same begin/end pattern as getKwData, under the instance monitor only. The
        // function and system IDs are passed to native code in that order.
        if (null != callback) {
            callback.begin();
        }
        byte[] pdwVinCode = null;
        if (mObdObject != 0) {
            pdwVinCode = nativeReadStatus(mObdObject, strFuncID, strSysID);
        }
        if (null != callback) {
            callback.end();
        }
        return pdwVinCode;
    }

    /**
     * desc:详细行驶记录数据
     */
    public VehicleTravelModel ReadTripRecordData(int iCout) {
        LogUtil.e(TAG, "ReadTripRecordData COME iCout = " + iCout);
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return null;
            }
            // iCout is passed as the native mode argument and the trip count is fixed at 1. The
            // cast follows the same null and ClassCastException rules as GetRefuel.
            return (VehicleTravelModel) nativeReadTripRecordData(mObdObject, iCout, 1);
        }

    }

    /**
     * desc:删除详细行驶数据
     */
    public boolean DeleteTripRecordData(int iCout, int iQuantity) {
        synchronized (QueueHelper.class) {
            if (0 == this.mObdObject) {
                LogUtil.e(TAG, "OBD not created or It has been destroyed and cannot be called again!!!!!!!!!!!!");
                return false;
            }
            return nativeDeleteTripRecordData(mObdObject, iCout, iQuantity);
        }

    }

    public void setContent(final Context context) {
        this.mContent = context;
        // nativeSetContext takes no handle, so it is called even when no instance exists. It does
        // not depend on createObd having run.
        nativeSetContext(context);
    }

    public Context getContent() {
        return this.mContent;
    }

    public static String obdTypeName(int iObdType) {
        // Any value without a case, including OBD_TYPE_UNKNOW and any code above 9, returns the
        // default "unknow".
        String strObdType = "unknow";
        switch (iObdType) {
            case ObdImplment.OBD_TYPE_CAN11_250K:
                strObdType = "CAN11-250K";
                break;
            case ObdImplment.OBD_TYPE_CAN11_500K:
                strObdType = "CAN11-500K";
                break;
            case ObdImplment.OBD_TYPE_CAN29_250K:
                strObdType = "CAN29-250K";
                break;
            case ObdImplment.OBD_TYPE_CAN29_500K:
                strObdType = "CAN29-500K";
                break;
            case ObdImplment.OBD_TYPE_KWP_ADDR:
                strObdType = "KWP-ADDR";
                break;
            case ObdImplment.OBD_TYPE_KWP_FAST:
                strObdType = "KWP-FAST";
                break;
            case ObdImplment.OBD_TYPE_PWM:
                strObdType = "PWM";
                break;
            case ObdImplment.OBD_TYPE_ISO:
                strObdType = "ISO";
                break;
            case ObdImplment.OBD_TYPE_VPW:
                strObdType = "VPW";
                break;
        }
        return strObdType;
    }

    public synchronized boolean createObd() {
        // An existing handle is released first, so calling createObd twice replaces the native
        // instance instead of keeping two.
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>createObd");
            nativeReleaseInstance(mObdObject);
        }
        mObdObject = nativeCreateInstance();
        // Success is judged only by a non-zero handle from nativeCreateInstance.
        return (0 != mObdObject);
    }

    /**
     * Reports only whether a native handle exists, takes no lock, and never asks the device.
     * isConnected is the method that queries the native side.
     */
    public boolean isObdConnect() {
        boolean result = true;
        if (0 == mObdObject) {
            result = false;
        }
        return result;
    }

    public synchronized void destroyObd() {
        // Takes the instance monitor and then the QueueHelper monitor, the same order used by
        // GetVehicleProt and both getSerialNo overloads. New code that needs both monitors must
        // keep this order, or two threads can deadlock.
        synchronized (QueueHelper.class) {
            if (0 != mObdObject) {
                LogUtil.e(TAG, ">>>>>>>>>>>>destroyObd");
                nativeReleaseInstance(mObdObject);
                mObdObject = 0;
            }
        }

    }

    public synchronized boolean changeLanguage(final String strLang, final String strMetricSystem, final String strPath) {
        boolean bRet = false;
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>changeLanguage");
            // The three parts are joined with commas and no escaping. A comma inside any part
            // therefore shifts the field boundaries the native side sees.
            String strMsg = strLang + "," + strMetricSystem + "," + strPath;
            // The old native context is freed before the new one is built. If nativeInitContext
            // then fails, the method returns false after the old context has already been freed.
            nativeFreeContext(mObdObject);
            bRet = nativeInitContext(mObdObject, strMsg);
        }
        return bRet;
    }

    public synchronized boolean createDevice() {
        boolean bRet = false;
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>createDevice");
            // The device descriptor is a fixed literal, not taken from a parameter or from
            // BleConnector, so every call passes the same string.
            bRet = nativeInitDevice(mObdObject, "AD10,ble,period:3000,A4:85:C6:09:B3:C8,6E400001-B5A3-F393-E0A9-E50E24DCCA9E,6E400004-B5A3-F393-E0A9-E50E24DCCA9E,6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        }
        return bRet;
    }

    public synchronized void destroyDevice() {
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>destroyDevice");
            // The handle is zeroed after the device is freed. Until createObd runs again, every
            // guarded method returns its fallback.
            nativeFreeDevice(mObdObject);
            mObdObject = 0;
        }

    }

    public synchronized int getAutoDetectBps() {

        int iBps = 0;
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>getAutoDetectBps");
            // Returns 0 when there is no handle. In enterSystem, a detected rate of 0 makes the
            // scan try both CAN speeds.
            iBps = nativeAutoDetectBps(mObdObject);
        }
        return iBps;
    }

    public synchronized int enterSystem(int iObdType, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        int iRet = OBD_TYPE_UNKNOW;
        if (0 != mObdObject) {
            boolean isOK = false;
            // The requested type is tried first only when it is a non-zero key of mObdLink. On
            // success, the fallback scan below is skipped and iObdType is returned.
            if ((iObdType != OBD_TYPE_UNKNOW) && mObdLink.containsKey(iObdType)) {
                String command = mObdLink.get(iObdType);
                isOK = nativeEnterSystem(mObdObject, command);
                if (isOK) {
                    iRet = iObdType;
                }
            }
            // The fallback scan tries 11-bit then 29-bit CAN at 500k, then both at 250k, then VPW,
            // PWM, KWP fast, KWP addr and ISO. The first link that nativeEnterSystem accepts is
            // returned.
            if (!isOK) {
                int iBps = nativeAutoDetectBps(mObdObject);
                // A detected rate of 0 runs both CAN blocks, 500000 runs only this one and 250000
                // only the next. For example, a rate of 250000 skips straight to the 250k tries,
                // and any other rate skips both CAN blocks.
                if ((0 == iBps) || (500000 == iBps)) {
                    isOK = nativeEnterSystem(mObdObject, LINK_CAN11_500K);
                    if (isOK) {
                        iRet = OBD_TYPE_CAN11_500K;
                        // Each early return calls end itself, because it bypasses the shared end
                        // call at the bottom of the method.
                        if (null != callback) {
                            callback.end();
                        }
                        return iRet;
                    }
                    isOK = nativeEnterSystem(mObdObject, LINK_CAN29_500K);
                    if (isOK) {
                        iRet = OBD_TYPE_CAN29_500K;
                        if (null != callback) {
                            callback.end();
                        }
                        return iRet;
                    }
                }

                if ((0 == iBps) || (250000 == iBps)) {
                    isOK = nativeEnterSystem(mObdObject, LINK_CAN11_250K);
                    if (isOK) {
                        iRet = OBD_TYPE_CAN11_250K;
                        if (null != callback) {
                            callback.end();
                        }
                        return iRet;
                    }
                    isOK = nativeEnterSystem(mObdObject, LINK_CAN29_250K);
                    if (isOK) {
                        iRet = OBD_TYPE_CAN29_250K;
                        if (null != callback) {
                            callback.end();
                        }
                        return iRet;
                    }
                }

                isOK = nativeEnterSystem(mObdObject, LINK_VPW);
                if (isOK) {
                    iRet = OBD_TYPE_VPW;
                    if (null != callback) {
                        callback.end();
                    }
                    return iRet;
                }
                isOK = nativeEnterSystem(mObdObject, LINK_PWM);
                if (isOK) {
                    iRet = OBD_TYPE_PWM;
                    if (null != callback) {
                        callback.end();
                    }
                    return iRet;
                }
                isOK = nativeEnterSystem(mObdObject, LINK_KWP_FAST);
                if (isOK) {
                    iRet = OBD_TYPE_KWP_FAST;
                    if (null != callback) {
                        callback.end();
                    }
                    return iRet;
                }
                // There is a one-second pause before the KWP address attempt and a four-second
                // pause before ISO. A scan that reaches ISO therefore spends at least five extra
                // seconds in sleeps, all while holding the instance monitor.
                MiscUtils.sleep(1000);
                isOK = nativeEnterSystem(mObdObject, LINK_KWP_ADDR);
                if (isOK) {
                    iRet = OBD_TYPE_KWP_ADDR;
                    if (null != callback) {
                        callback.end();
                    }
                    return iRet;
                }
                MiscUtils.sleep(4000);
                isOK = nativeEnterSystem(mObdObject, LINK_ISO);
                if (isOK) {
                    iRet = OBD_TYPE_ISO;
                    if (null != callback) {
                        callback.end();
                    }
                    return iRet;
                }
                // Every link failed, so the method reports unknown, the same value it returns when
                // there is no handle.
                iRet = OBD_TYPE_UNKNOW;
            }
        }
        if (null != callback) {
            callback.end();
        }
        return iRet;
    }

    public synchronized void exitSystem(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        // begin and end run whether or not a handle exists. Without one, no native exit is
        // attempted.
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>exitSystem");
            nativeExitSystem(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
    }

    public synchronized int[] getEcuList(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        int[] adwEcuId = null;
        if (0 != mObdObject) {
            LogUtil.e(TAG, ">>>>>>>>>>>>getEcuList");
            adwEcuId = nativeGetEcuList(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return adwEcuId;
    }

    public synchronized boolean setCurEcuId(final int dwEcuId, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        boolean bRet = false;
        if (0 != mObdObject) {
            bRet = nativeSetCurEcuId(mObdObject, dwEcuId);
        }
        if (null != callback) {
            callback.end();
        }
        return bRet;
    }

    public synchronized short[] getPIDs(final byte strFuncID, final byte strSysID, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        short[] pwPidArray = null;
        if (0 != mObdObject) {
            pwPidArray = nativeGetPIDs(mObdObject, strFuncID, strSysID);
        }
        if (null != callback) {
            callback.end();
        }
        return pwPidArray;

    }

    public synchronized byte[][] getItemIDs(final byte strFuncID, final short[] strPid, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        byte[][] pppdwItemID = null;
        // A null PID array skips the native call and returns null, the same as a missing handle.
        if ((0 != mObdObject) && (null != strPid)) {
            pppdwItemID = nativeGetItemIDs(mObdObject, strFuncID, strPid);
        }
        if (null != callback) {
            callback.end();
        }
        return pppdwItemID;

    }

    public synchronized byte[][] readValue(final byte strFuncID, final short strID, final byte strSysID, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        byte[][] ppdwValue = null;
        if (0 != mObdObject) {
            ppdwValue = nativeReadValue(mObdObject, strFuncID, strID, strSysID);
        }
        if (null != callback) {
            callback.end();
        }
        return ppdwValue;

    }

    public synchronized byte[] clearTroubleCode(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        byte[] pdwVinCode = null;
        if (0 != mObdObject) {
            pdwVinCode = nativeClearTroubleCode(mObdObject);
        }

        if (null != callback) {
            callback.end();
        }
        return pdwVinCode;

    }

    public synchronized short[] getTroubleCode(final byte[] adwEcuId, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        short[] pdwDtcCode = null;
        // As in getItemIDs, a null ECU list skips the native call, so the method returns null for
        // a missing handle or a null list alike.
        if ((0 != mObdObject) && (null != adwEcuId)) {
            pdwDtcCode = nativeGetTroubleCode(mObdObject, adwEcuId);
        }
        if (null != callback) {
            callback.end();
        }
        return pdwDtcCode;
    }

    public synchronized byte[] componetTest(final short strTID, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        byte[] pdwAck = null;
        if (0 != mObdObject) {
            pdwAck = nativeComponetTest(mObdObject, strTID);
        }
        if (null != callback) {
            callback.end();
        }

        return pdwAck;
    }

    public synchronized String codeToPCBU(final byte nHighByte, final byte nLowByte, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        String strPCBU = "";
        // nativeCodeToPCBU takes no handle, so this method runs even before createObd or after
        // destroyObd. A null native result is turned into an empty string.
        strPCBU = nativeCodeToPCBU(nHighByte, nLowByte);
        if (null == strPCBU) {
            strPCBU = "";
        }
        if (null != callback) {
            callback.end();
        }
        return strPCBU;
    }

    public synchronized byte[][] sendReceive(final int iMethod, final byte[] strCmd, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        byte[][] pdwAckCollection = null;
        // A null command skips the native call and returns null. iMethod is passed through
        // unchanged.
        if ((0 != mObdObject) && (null != strCmd)) {
            pdwAckCollection = nativeSendReceive(mObdObject, iMethod, strCmd);
        }
        if (null != callback) {
            callback.end();
        }
        return pdwAckCollection;
    }

    public synchronized boolean isManufacturerDefined(final short strCode, ICallback callback) {

        boolean result = false;
        if (null != callback) {
            callback.begin();
        }
        // Needs no handle, so this method answers even when no native instance exists, and it is
        // never guarded by a zero check.
        result = nativeIsManufacturerDefined(strCode);
        if (null != callback) {
            callback.end();
        }
        return result;
    }

    public synchronized int getProtocol(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        int iProt = 0;
        if (0 != mObdObject) {
            iProt = nativeGetProtocol(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return iProt;
    }

    /**
     * Asks the native side for the link state and never takes an ICallback. Returns false without
     * a handle.
     */
    public synchronized boolean isConnected() {

        boolean isConnected = false;
        if (0 != mObdObject) {
            isConnected = nativeIsConnected(mObdObject);
        }
        return isConnected;
    }

    public synchronized boolean isCanStd(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        boolean isCanStd = false;
        if (0 != mObdObject) {
            isCanStd = nativeIsCanStd(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return isCanStd;
    }

    public synchronized boolean isCanExt(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        boolean isCanExt = false;
        if (0 != mObdObject) {
            isCanExt = nativeIsCanExt(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return isCanExt;
    }

    public synchronized boolean isCanProt(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        boolean isCanProt = false;
        if (0 != mObdObject) {
            isCanProt = nativeIsCanProt(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return isCanProt;
    }

    public synchronized boolean isKwpProt(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        boolean isKwpProt = false;
        if (0 != mObdObject) {
            isKwpProt = nativeIsKwpProt(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return isKwpProt;
    }

    public synchronized String getSerialNo(ICallback callback) {
        // Nests the QueueHelper monitor inside the instance monitor and turns a null native result
        // into an empty string. Unlike the no-argument overload, it neither checks Bluetooth nor
        // reads or writes the stored SERIALNO value.
        synchronized (QueueHelper.class) {
            if (null != callback) {
                callback.begin();
            }
            String strSerialNo = null;
            if (0 != mObdObject) {
                LogUtil.e(TAG, ">>>>>>>>>>>>getSerialNo");
                strSerialNo = nativeGetSerialNo(mObdObject);
            }
            if (null == strSerialNo) {
                strSerialNo = "";
            }
            if (null != callback) {
                callback.end();
            }
            return strSerialNo;
        }

    }

    public synchronized String getSerialNo() {
        LogUtil.e(TAG, "getSerialNo COME");
        synchronized (QueueHelper.class) {
            String strSerialNo = null;
            // A stored SERIALNO value that StringUtils.isNull does not flag is returned at once,
            // without touching the device.
            if (!StringUtils.isNull((String) SharedPreferencesHelper.getInstance().get("SERIALNO", ""))) {
                return (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
            }
            // The device is read only when a handle exists and BleConnector reports a connection.
            // Otherwise strSerialNo stays null and becomes an empty string below.
            if (0 != mObdObject && BleConnector.getInstance().isConnected()) {
                strSerialNo = nativeGetSerialNo(mObdObject);
            }
            if (null == strSerialNo) {
                strSerialNo = "";
            }
            // Only a result that StringUtils.isNull does not flag is stored, so an empty read is
            // not cached and the next call asks the device again.
            if (!StringUtils.isNull(strSerialNo)) {
                SharedPreferencesHelper.getInstance().put("SERIALNO", strSerialNo);
            }
            LogUtil.e(TAG, "getSerialNo COME end --> " + strSerialNo);
            return strSerialNo;
        }
    }

    public synchronized String getSoftVer(ICallback callback) {
        if (null != callback) {
            callback.begin();
        }
        String strSoftVer = null;
        // getSoftVer, getVoltage and getStatus also require BleConnector to report a connection.
        // When it does not, they return "", 0.0 and 0 respectively without calling native code.
        if (0 != mObdObject && BleConnector.getInstance().isConnected()) {
            strSoftVer = nativeGetSoftVer(mObdObject);
        }
        if (null == strSoftVer) {
            strSoftVer = "";
        }
        if (null != callback) {
            callback.end();
        }
        return strSoftVer;
    }

    public synchronized float getVoltage(ICallback callback) {
        if (null != callback) {
            callback.begin();
        }
        float fVoltage = 0.0F;
        if (0 != mObdObject && BleConnector.getInstance().isConnected()) {
            LogUtil.e(TAG, ">>>>>>>>>>>>getVoltage");
            fVoltage = nativeGetVoltage(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return fVoltage;
    }

    public synchronized byte getStatus(ICallback callback) {
        if (null != callback) {
            callback.begin();
        }
        byte bStatus = 0;
        if (0 != mObdObject && BleConnector.getInstance().isConnected()) {
            LogUtil.e(TAG, ">>>>>>>>>>>>getStatus");
            bStatus = nativeGetStatus(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return bStatus;
    }

    public synchronized String[] getValueByPid(final byte strType, final short[] pids, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        String[] values = null;
        if (0 != mObdObject) {
            // The native call takes the PID array before the type byte, the reverse of this
            // method's parameter order. getValueByIid swaps its arguments the same way.
            values = nativeGetValueByPid(mObdObject, pids, strType);
        }
        if (null != callback) {
            callback.end();
        }
        return values;
    }

    public synchronized String[] getValueByIid(final byte strType, final byte[][] iids, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        String[] values = null;
        if (0 != mObdObject) {
            values = nativeGetValueByIid(mObdObject, iids, strType);
        }
        if (null != callback) {
            callback.end();
        }
        return values;
    }

    public synchronized String[] readTroubleCode(final byte strFuncId, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        String[] values = null;
        if (0 != mObdObject) {
            values = nativeReadTroubleCode(mObdObject, strFuncId);
        }
        if (null != callback) {
            callback.end();
        }
        return values;
    }

    public synchronized short[] readTroubleCodeBefore(final byte strFuncId, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        short[] adwCodes = null;
        if (0 != mObdObject) {
            adwCodes = nativeReadTroubleCodeBefore(mObdObject, strFuncId);
        }
        if (null != callback) {
            callback.end();
        }
        return adwCodes;
    }

    public synchronized boolean isCustomDtc(final short[] codes) {

        boolean isCustomDtc = false;
        if (null != codes) {
            // Stops at the first manufacturer-defined code. Null or empty input returns false.
            // Each check re-enters this object's monitor through isManufacturerDefined, which Java
            // allows for the thread that already owns it.
            for (int i = 0; i < codes.length; i++) {
                isCustomDtc = isManufacturerDefined(codes[i], null);
                if (isCustomDtc) {
                    break;
                }
            }
        }
        return isCustomDtc;
    }

    public synchronized String[] readTroubleCodeAfter(final byte strFuncID, final short[] adwDtcCode, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        String[] values = null;
        if (0 != mObdObject) {
            values = nativeReadTroubleCodeAfter(mObdObject, strFuncID, adwDtcCode);
        }
        if (null != callback) {
            callback.end();
        }
        return values;
    }

    public synchronized ArrayList<HashMap<String, Object>> queryFlowListItem(ICallback callback, boolean isRefresh) {

        if (null != callback) {
            callback.begin();
        }
        ArrayList<HashMap<String, Object>> dataList = null;
        if (0 != mObdObject) {
            // isRefresh is handed to the native query unchanged, and the returned list is passed
            // to the caller as is.
            dataList = nativeQueryFlowListItem(mObdObject, isRefresh);
        }
        if (null != callback) {
            callback.end();
        }
        return dataList;
    }

    public synchronized ArrayList<HashMap<String, Object>> queryFreezeListItem(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        ArrayList<HashMap<String, Object>> dataList = null;
        if (0 != mObdObject) {
            dataList = nativeQueryFreezeListItem(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return dataList;
    }

    public synchronized HashMap<String, Object> queryQueryMode6ListItem(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        HashMap<String, Object> dataList = null;
        if (0 != mObdObject) {
            dataList = nativeQueryMode6List(mObdObject);
        }
        if (null != callback) {
            callback.end();
        }
        return dataList;
    }

    public synchronized ArrayList<HashMap<String, Object>> queryReadinessListItem(ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        ArrayList<HashMap<String, Object>> dataList = null;
        if (0 != mObdObject) {
            // Readiness items are gathered for at most two IDs. Each ID is queried only if the
            // native supported list contains it.
            short[] pids = nativeQueryReadinessSupported(mObdObject);
            // A null or empty supported list leaves the result null. A non-empty list that
            // contains neither ID gives an empty list.
            if ((null != pids) && (pids.length > 0)) {
                dataList = new ArrayList<>();
                // Arrays.binarySearch needs a sorted array, so the native array is sorted in place
                // as signed shorts. The keys are signed too: (short) 0xf401 is -3071 and (short)
                // 0xf441 is -3007.
                Arrays.sort(pids);
                if (Arrays.binarySearch(pids, (short) 0xf401) >= 0) {
                    // Items for 0xf401 are appended before items for 0xf441, so the order of the
                    // result follows the order of these two checks.
                    ArrayList<HashMap<String, Object>> dataList2 = nativeQueryReadinessListItem(mObdObject, (short) 0xf401);
                    for (HashMap<String, Object> item : dataList2) {
                        dataList.add(item);
                    }
                }
                if (Arrays.binarySearch(pids, (short) 0xf441) >= 0) {
                    ArrayList<HashMap<String, Object>> dataList3 = nativeQueryReadinessListItem(mObdObject, (short) 0xf441);
                    for (HashMap<String, Object> item : dataList3) {
                        dataList.add(item);
                    }
                }
            }
        }
        if (null != callback) {
            callback.end();
        }
        return dataList;
    }

    public synchronized int checkUpdateBinFile(final byte[] fileMd5, final byte[] fileVersion, int iFileSize, boolean isNewVci, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        // The value -1 marks a missing handle. Any other value comes unchanged from the native
        // check.
        int iRet = -1;
        if (0 != mObdObject) {
            iRet = nativeCheckUpdateBinFile(mObdObject, fileMd5, fileVersion, iFileSize, isNewVci);
        }
        if (null != callback) {
            callback.end();
        }
        return iRet;
    }

    private static void downloadFirmwareCallback(final boolean bOk, final int iDownloadSize) {
        // The static field is copied into a local once. A concurrent setDownloadCallback(null)
        // between the null check and the call therefore cannot cause a NullPointerException.
        DownloadCallback downloadCallback = mDownloadCallback;
        if (null != downloadCallback) {
            downloadCallback.onProgress(bOk, iDownloadSize);
        }
    }

    public synchronized boolean downloadFirmware(final String strFile, boolean isNewVci, ICallback callback) {

        if (null != callback) {
            callback.begin();
        }
        boolean bRet = false;
        if (0 != mObdObject) {
            // The ICallback only brackets the whole call. Progress has its own static hook,
            // downloadFirmwareCallback, which forwards to the DownloadCallback set with
            // setDownloadCallback.
            bRet = nativeUpdateBinFile(mObdObject, strFile, isNewVci);
        }
        if (null != callback) {
            callback.end();
        }
        return bRet;
    }

    public synchronized void setDownloadCallback(DownloadCallback downloadCallback) {
        // This method is instance-synchronized but writes a static field, so the last call on any
        // instance wins for all of them. Passing null stops downloadFirmwareCallback from
        // forwarding anything.
        mDownloadCallback = downloadCallback;
    }

    /**
     * Returns the handle that createObd stores in mObdObject, and 0 means creation failed. Every
     * native below that takes a long expects this handle; nativeSetContext, nativeCodeToPCBU and
     * nativeIsManufacturerDefined take none.
     */
    private static native long nativeCreateInstance();

    private static native void nativeReleaseInstance(final long obdObject);

    private static native boolean nativeSetDebugLevel(long obdObject, long dwLevel);

    private static native void nativeSetContext(final Context pContext);

    private static native boolean nativeInitContext(final long obdObject, final String pszArg);

    private static native void nativeFreeContext(final long obdObject);

    private static native boolean nativeInitDevice(final long obdObject, final String pszArg);

    private static native void nativeFreeDevice(final long obdObject);

    private static native int nativeAutoDetectBps(final long obdObject);

    private static native boolean nativeEnterSystem(final long obdObject, final String pszArg);

    private static native void nativeExitSystem(final long obdObject);

    private static native int[] nativeGetEcuList(final long obdObject);

    private static native boolean nativeSetCurEcuId(final long obdObject, final int dwEcuId);

    private static native short[] nativeGetPIDs(final long obdObject, final byte func, final byte sys);

    private static native byte[][] nativeGetItemIDs(final long obdObject, final byte func, final short[] pwPid);

    private static native byte[][] nativeReadValue(final long obdObject, final byte func, final short pid, final byte sys);

    private static native byte[] nativeClearTroubleCode(final long obdObject);

    private static native short[] nativeGetTroubleCode(final long obdObject, final byte[] ecuList);

    private static native byte[] nativeComponetTest(final long obdObject, final short pid);

    private static native String nativeCodeToPCBU(final byte highByte, final byte lowByte);

    private static native byte[][] nativeSendReceive(final long obdObject, final int iMethod, final byte[] cmdData);

    private static native boolean nativeIsManufacturerDefined(final short code);

    private static native int nativeGetProtocol(final long obdObject);

    private static native boolean nativeIsConnected(final long obdObject);

    private static native boolean nativeIsCanStd(final long obdObject);

    private static native boolean nativeIsCanExt(final long obdObject);

    private static native boolean nativeIsCanProt(final long obdObject);

    private static native boolean nativeIsKwpProt(final long obdObject);

    private static native String nativeGetSerialNo(final long obdObject);

    private static native String nativeGetSoftVer(final long obdObject);

    private static native float nativeGetVoltage(final long obdObject);

    private static native byte nativeGetStatus(final long obdObject);

    private static native String[] nativeGetValueByPid(final long obdObject, final short[] pidArr, final byte func);

    private static native String[] nativeGetValueByIid(final long obdObject, final byte[][] iidArr, final byte func);

    private static native String[] nativeReadTroubleCode(final long obdObject, final byte func);

    private static native short[] nativeReadTroubleCodeBefore(final long obdObject, final byte func);

    private static native String[] nativeReadTroubleCodeAfter(final long obdObject, final byte func, final short[] codes);

    private static native ArrayList<HashMap<String, Object>> nativeQueryFlowListItem(final long obdObject, boolean isRefresh);

    private static native ArrayList<HashMap<String, Object>> nativeQueryFreezeListItem(final long obdObject);

    private static native HashMap<String, Object> nativeQueryMode6List(final long obdObject);

    private static native ArrayList<HashMap<String, Object>> nativeQueryReadinessListItem(final long obdObject, final short pid);

    private static native short[] nativeQueryReadinessSupported(final long obdObject);

    private static native int nativeCheckUpdateBinFile(final long obdObject, final byte[] fileMd5, final byte[] fileVersion, final int fileSize, boolean isNewVci);

    private static native boolean nativeUpdateBinFile(final long obdObject, final String pszFile, boolean isNewVci);

    private static native byte[] nativeGetkwData(final long obdObject);

    private static native boolean nativeBindVehicle(long obdObject, long dwCord);

    private static native boolean nativeClearFuelRecord(long obdObject);

    private static native boolean nativeSetMileage(long obdObject, long dwMileage);

    private static native boolean nativeSetDiagTimeout(long obdObject, long timeOut);

    /**
     * Returns the positional array that GetVehicleInfo unpacks, index 0 first.
     */
    private static native long[] nativeGetVehicleInfo(long obdObject);

    /**
     * Returns an integer that GetVehicleVoltage divides by 1000.
     */
    private static native int nativeGetVehicleVoltage(long obdObject);

    private static native String nativeGetVehicleVIN(long obdObject);

    /**
     * Returns a signed byte that GetVehicleProt masks to 0..255 before mapping it.
     */
    private static native byte nativeGetVehicleProt(long obdObject);

    private static native byte nativeGetVehicleStatus(long obdObject);

    /**
     * GetVehicleProt maps a result of 1 to the 11-bit CAN types and 2 to the 29-bit ones.
     */
    private static native byte nativeGetCanType(long obdObject);

    /**
     * GetVehicleProt divides this by 1000 before comparing it with 500 and 250.
     */
    private static native long nativeGetBps(long obdObject);

    private static native Object nativeGetVehicleCds(long obdObject);

    private static native long nativeGetBindCode(long obdObject);

    private static native String nativeGetBindVin(long obdObject);

    /**
     * Receives whole seconds, after SetUtcTime has divided its milliseconds by 1000.
     */
    private static native boolean nativeSetUtcTime(long obdObject, long dwUtc);

    /**
     * Receives the fuel figure already multiplied by 10 and truncated by SetFuelConsumption.
     */
    private static native boolean nativeSetFuelConsumption(long obdObject, long dwDeciFuel);

    private static native long nativeGetUTC(long obdObject);

    /**
     * Returns the array that ReadTripRecordInfo unpacks into iCout and iQuantity.
     */
    private static native int[] nativeReadTripRecordInfo(long obdObject);

    private static native byte[] nativeReadStatus(final long obdObject, final byte byFunc, final byte pid);

    private static native Object nativeReadTripRecordData(long obdObject, int dwMode, int dwTrips);

    private static native boolean nativeDeleteTripRecordData(long obdObject, int dwId, int dwCount);

    private static native int nativeGetMinVoltage(long obdObject);

    private static native boolean nativeSetBatDetectionTimeout(long obdObject, long time);

    private static native Object nativeGetRefuel(long obdObject);

    /**
     * begin and end wrap the native work of each method that accepts a callback, and both are
     * skipped when the argument is null. In enterSystem, end is called on every return path.
     */
    public static abstract interface ICallback {
        public abstract void begin();

        public abstract void end();
    }

    /**
     * Receives each report forwarded by downloadFirmwareCallback, with its success flag and size
     * passed through unchanged.
     */
    public static abstract interface DownloadCallback {
        public abstract void onProgress(boolean success, int iProgress);
    }
}
