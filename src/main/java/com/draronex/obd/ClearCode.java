/*
 * Clears stored OBD trouble codes, first recording an analytics event and a debug log, and returns
 * whatever clearTroubleCode reports.
 */
package com.draronex.obd;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;
import com.draronex.utils.UMManager;

public class ClearCode extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        UMManager.getInstance().markOnEvent("ClearOBDCode");
        BleConnector.getInstance().debugLog("APPLog","开始执行 清除OBD故障码 -》");
        return ObdNewManager.getInstance().clearTroubleCode();
    }
}
