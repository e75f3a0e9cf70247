/*
 * Returns the engine run time from ObdNewManager as a String, whatever type engineRuntime returns.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class EngineTime extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        String result;
        result =  String.valueOf(ObdNewManager.getInstance().engineRuntime());

        return result;
    }
}
