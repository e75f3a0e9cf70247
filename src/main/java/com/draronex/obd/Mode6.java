/*
 * Task handler that ignores its arguments and returns ObdNewManager's queryQueryMode6Item result
 * unchanged.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

/**
 * 查询车型监控项结果
 */
public class Mode6 extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object o) {
        return ObdNewManager.getInstance().queryQueryMode6Item();
    }
}
