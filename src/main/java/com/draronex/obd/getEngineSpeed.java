/*
 * Reads getRpm() only when no key stream filter is set or it contains the identifier built from
 * 0x0c, and caches the value in ACache under that identifier; otherwise it returns an empty
 * string.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

public class getEngineSpeed extends BaseIOBD {

    private final String mIndex = toIids((byte) 0x0c).toLowerCase();

    @Override
    public Object Do(TaskModel t, Object lastResult) {
        String rpm = "";
        if (MainApplication.keyStreams == null || MainApplication.keyStreams.contains(mIndex)) {
            rpm = ObdNewManager.getInstance().getRpm();
            ACache.get(MainApplication.getInstance()).put(mIndex, rpm, 1);
        }
        return rpm;
    }
}
