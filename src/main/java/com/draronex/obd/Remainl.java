/*
 * Reads the remaining-fuel value for command 0x2f when the adapter lists it, caches a non-empty
 * reply under the request's cmd key, and returns it, or an empty string.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

/**
 * OBDIO命令 47 剩余油量
 */
public class Remainl extends BaseIOBD {

    private final String mIndex = toIids((byte) 0x2f).toLowerCase();

    @Override
    public Object Do(TaskModel request, Object content) {
        String remainl = "";
        // A null keyStreams is treated as "available", so the read is still attempted.
        if (MainApplication.keyStreams == null || MainApplication.keyStreams.contains(mIndex))  {
            remainl = ObdNewManager.getInstance().getRemainl();
            if (!TextUtils.isEmpty(remainl)) {
                ACache TableCache = ACache.get(MainApplication.getInstance());
                TableCache.put(request.cmd, remainl, 2);
            }
        }
        return remainl;
    }
}
