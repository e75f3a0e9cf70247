/*
 * Starts diagnosis on the OBD implementation only when the Bluetooth version check passes, and
 * returns an empty string either way.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;
import com.draronex.utils.PulginUpdate;

public class StartDiagnosis extends BaseIOBD {
    @Override
    public Object Do(TaskModel t, Object lastResult) {

        if (PulginUpdate.isBluthVersionOK())
            ObdNewManager.getInstance().getObdImplment().startDiag();
        return "";
    }
}
