/*
 * Task handler that ignores its arguments and returns ObdNewManager's getMilOnTime result
 * unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/**
 * 查询故障码亮等时间
 */
public class MilOnTime extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object o) {
        return ObdNewManager.getInstance().getMilOnTime();
    }
}
