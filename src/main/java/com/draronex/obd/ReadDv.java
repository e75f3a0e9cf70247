package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class ReadDv extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object o) {
        return ObdNewManager.getInstance().readVoltage();
    }
}
