/*
 * Returns a cached value for one vehicle as a string, read from ACache under a key built from the
 * command and the VIN.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.common.TASK;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 获取里程
* */
public class TotalDistance extends BaseIOBD {
    private BaseModel<Object> mBase;

    public TotalDistance(BaseModel<Object> base) {
        mBase = base;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }

    @Override
    public Object Do(TaskModel t, Object lastResult) {
        JSONObject j = (JSONObject) t.parameter;
        String vin = "";
        try {
            if (j != null)
                vin = j.getString("vin");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing parameter or "vin" key leaves vin empty; code is then set to 1 and the
        // previous result passes through unchanged.
        if (TextUtils.isEmpty(vin)) {
            mBase.code = 1;
            return lastResult;
        }
        // Example: vin X1 with any command other than get_run_avgfuel reads
        // key_cache_totalDistanceX1, and an absent or empty entry returns "0".
        String cacheKey = TASK.get_run_avgfuel.name().equals(t.cmd) ? "key_cache_run_avgfuel" + vin : "key_cache_totalDistance" + vin;
        String data = ACache.get(MainApplication.getInstance()).getAsString(cacheKey);
        if (data == null || "".equals(data))
            data = "0";
        return data;
    }
}
