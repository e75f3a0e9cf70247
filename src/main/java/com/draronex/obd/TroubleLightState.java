/*
 * Returns the OBD manager's trouble light state directly as the task result, ignoring parameters.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class TroubleLightState extends BaseIOBD {
    @Override
    public Object Do(TaskModel t, Object lastResult) {
        return ObdNewManager.getInstance().getTroubleLightState();
    }
}
