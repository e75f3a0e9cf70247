/*
 * Reads raw code arrays for modes 3 and 7, and for mode 10 only when the manager reports a CAN
 * protocol, then stores them by mode in a static map shared with ScanCodeListAfter. The task
 * result is only a map holding a "protocol" flag, and the codes reach the next step through the
 * cache. Every cache access locks on the map, and readers get copies of the arrays.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;
import com.draronex.utils.UMManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeListBefore extends BaseIOBD {
    private BaseModel<Object> mBase;

    /**
     * Keyed by mode number and rebuilt on each Do, so it holds only the latest scan.
     */
    private static HashMap<Integer, short[]> mDtcCacheData = new HashMap<>();

    public ScanCodeListBefore(BaseModel<Object> base) {
        mBase = base;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }

    @Override
    public Object Do(TaskModel t, Object lastResult) {
        Pair<Boolean, short[]> o3 = ObdNewManager.getInstance().readTroubleCodeAmountBefore((byte) 3, null);
        Pair<Boolean, short[]> o7 = ObdNewManager.getInstance().readTroubleCodeAmountBefore((byte) 7, null);
        Pair<Boolean, short[]> oa = null;
        if (ObdNewManager.getInstance().isCanProt()) {
            oa = ObdNewManager.getInstance().readTroubleCodeAmountBefore((byte) 10, null);
        }
        // Cleared after all reads and before any put, so a mode 10 entry from an earlier scan is
        // gone when mode 10 is not read.
        clearDtcCache();
        putDtcCache(3, o3.second);
        putDtcCache(7, o7.second);
        if (ObdNewManager.getInstance().isCanProt() && oa != null) {
            putDtcCache(10, oa.second);
        }
        Map<String, Object> data = new HashMap<>();
        boolean b;
        // oa is non-null only when mode 10 was read, so its flag counts only then; the result is
        // true when any read mode reports true.
        if (oa != null) {
            b = o3.first || o7.first || oa.first;
        } else {
            b = o3.first || o7.first;
        }
        data.put("protocol", b);
        //友盟诊断统计
        UMManager.getInstance().markOnEvent("OBDDiagnosis");
        if (mDtcCacheData != null) {
            BleConnector.getInstance().debugLog("APPLog", "开始执行 读取OBD故障码 -》" + new Gson().toJson(mDtcCacheData));
        }
        return data;
    }

    private static void clearDtcCache() {
        synchronized (mDtcCacheData) {
            mDtcCacheData.clear();
        }
    }

    private static void putDtcCache(int mode, short[] dtc) {
        synchronized (mDtcCacheData) {
            mDtcCacheData.put(mode, dtc);
        }
    }

    public static short[] getDtcFromCache(int mode) {
        short[] retData = null;
        synchronized (mDtcCacheData) {
            // Null comes back both for an absent mode and for a stored null or empty array;
            // otherwise a copy, so callers cannot alter the cache.
            if (!mDtcCacheData.containsKey(mode)) {
                return null;
            }

            short[] dtc = mDtcCacheData.get(mode);
            if (dtc != null && dtc.length > 0) {
                retData = new short[dtc.length];
                System.arraycopy(dtc, 0, retData, 0, dtc.length);
            }
        }
        return retData;
    }

    public static HashMap<Integer, short[]> getAllDtcFromCache() {
        HashMap<Integer, short[]> retData = new HashMap<>();
        synchronized (mDtcCacheData) {
            for (Map.Entry<Integer, short[]> entry : mDtcCacheData.entrySet()) {
                int key = entry.getKey();
                short[] dtc = entry.getValue();

                short[] retCode = null;
                // Every key is kept, but an empty array comes back as a null value, so callers
                // must expect null per mode.
                if (dtc != null && dtc.length > 0) {
                    retCode = new short[dtc.length];
                    System.arraycopy(dtc, 0, retCode, 0, dtc.length);
                }
                retData.put(key, retCode);
            }
        }
        return retData;
    }

    private List<Short> shortArr2List(short[] v) {
        List<Short> data = new ArrayList<>();
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                data.add(v[i]);
            }
        }
        return data;
    }

    /**
     * Puts the boolean under "private" and the codes as a list under "dtcCode"; a null array gives
     * an empty list, and a put failure is only logged.
     */
    private JSONObject toJsonObject(Pair<Boolean, short[]> p) {
        List<Short> list = shortArr2List(p.second);
        JSONObject data = new JSONObject();
        try {
            data.put("private", p.first.booleanValue());
            data.put("dtcCode", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
