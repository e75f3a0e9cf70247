/*
 * Returns the mileage number from cleardMileage, ignoring the Boolean flag that Distance uses to
 * judge whether the reading is valid.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class CleardMileage extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        Pair<Boolean, Integer> pair = ObdNewManager.getInstance().cleardMileage();
        return pair.second.intValue();
    }
}
