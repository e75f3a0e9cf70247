/*
 * Returns getVSS() only when no key stream filter is set or the filter contains the identifier
 * built from 0x0d; otherwise returns an empty string.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.model.TaskModel;

public class VSS extends BaseIOBD {

    private final String mIndex = toIids((byte) 0x0d).toLowerCase();

    @Override
    public Object Do(TaskModel t, Object lastResult) {
        if (MainApplication.keyStreams == null || MainApplication.keyStreams.contains(mIndex)) {
            return ObdNewManager.getInstance().getVSS();
        }
        return "";
    }
}
