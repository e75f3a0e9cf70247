/*
 * Returns the trouble-code count from readTrobleCodeAmount, always passing code 3 and a null
 * second argument.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class FaultCode extends BaseIOBD {
    private static final byte fcode = 3;

    @Override
    public Object Do(TaskModel item, Object object) {
        return ObdNewManager.getInstance().readTrobleCodeAmount(fcode, null);
    }
}
