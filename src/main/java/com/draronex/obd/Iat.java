/*
 * Reads intake air temperature when keyStreams lists "0xf4,0x0f,0x00,0x00" or is null; otherwise
 * it returns an empty string. A non-empty reading is cached under the task's cmd key with a third
 * argument of 2.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

public class Iat extends BaseIOBD {
    private final String mIndex = toIids((byte) 15).toLowerCase();

    @Override
    public Object Do(TaskModel item, Object object) {
        String result;

        if(MainApplication.keyStreams != null && !MainApplication.keyStreams.contains(mIndex)){
            result = "";
        }else{
            result = ObdNewManager.getInstance().getInAirTemperature();
            if(!TextUtils.isEmpty(result)){
                ACache.get(MainApplication.getInstance()).put(item.cmd,result.toString(),2);
            }
        }

        return result;
    }
}
