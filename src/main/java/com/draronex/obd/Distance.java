/*
 * Reads mileage through cleardMileage. Only when the flag is true is the value cached under the
 * task's cmd key with a third argument of 8 and returned. Otherwise 0 is returned and the cache is
 * left alone.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

public class Distance extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        Pair<Boolean, Integer> pair=ObdNewManager.getInstance().cleardMileage();
        int mileage=0;
        if (pair.first){
            mileage=pair.second;
            ACache.get(MainApplication.getInstance()).put(item.cmd,""+mileage, 8);
        }
        return mileage;
    }
}
