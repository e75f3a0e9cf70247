/*
 * Returns ObdNewManager's clearCodeTime result as the task value, with no caching or stream check.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class ClearCodeTime extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        return ObdNewManager.getInstance().clearCodeTime();
    }
}
