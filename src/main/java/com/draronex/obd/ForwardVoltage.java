/*
 * Reads the forward voltage from ObdNewManager and caches it under the task's cmd key with a third
 * argument of 2 before returning it. Unlike the stream-based readers, it does no keyStreams check.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

public class ForwardVoltage extends BaseIOBD {
    private static final String index = "0x00,0x00,0x34,0x00";
    private static final byte voltageCode = 0X34;

    @Override
    public Object Do(TaskModel item, Object object) {
        String result = ObdNewManager.getInstance().getForwardVoltage();
        ACache.get(MainApplication.getInstance()).put(item.cmd,result.toString(),2);
        return result;
    }
}
