/*
 * Reads air flow when keyStreams lists "0xf4,0x10,0x00,0x00" or is null; otherwise it returns an
 * empty string. A non-empty reading is cached under the task's cmd key with a third argument of 2.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

/**
 * 进气流量
 */
public class InletFlow extends BaseIOBD {
    private final String mIndex = toIids((byte) 16).toLowerCase();
    @Override
    public Object Do(TaskModel item, Object object) {
        String result;
        if(MainApplication.keyStreams != null && !MainApplication.keyStreams.contains(mIndex)){
            result = "";
        }else{
            result = ObdNewManager.getInstance().airFlow();
            if(!TextUtils.isEmpty(result)){
                ACache.get(MainApplication.getInstance()).put(item.cmd,result.toString(),2);
            }
        }
        return result;
    }
}
