/*
 * Builds a ready-state snapshot from one trouble light read and three code reads. Modes 3 and 7
 * give flags that are true when their counts are above 0. Mode 10 gives the size of its returned
 * list, or 0 when that list is null.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.ReadyStateModel;
import com.draronex.model.TaskModel;

import java.util.List;

public class Smoketest extends BaseIOBD {
    @Override
    public Object Do(TaskModel t, Object lastResult) {
        ReadyStateModel rm = new ReadyStateModel();
        rm.milstate = ObdNewManager.getInstance().getTroubleLightState();
        rm.errorcode = ObdNewManager.getInstance().readTrobleCodeAmount((byte) 3, null).first > 0;
        rm.pendingdtc = ObdNewManager.getInstance().readTrobleCodeAmount((byte) 7, null).first > 0;
        Pair<Integer, List<String>> o = ObdNewManager.getInstance().readTrobleCodeAmount((byte) 10, null);
        rm.pfc = o.second != null ? o.second.size() : 0;
        return rm;
    }
}
