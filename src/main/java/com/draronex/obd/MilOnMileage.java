/*
 * Task handler that ignores its arguments and returns ObdNewManager's getMilOnMileage result
 * unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/**
 * 查询故障码亮灯行驶历程
 */
public class MilOnMileage extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object o) {
        return ObdNewManager.getInstance().getMilOnMileage();
    }
}
