/*
 * Reads engine load when keyStreams lists "0xf4,0x04,0x00,0x00", and also when keyStreams is null,
 * since unlike Coolant a null list does not block the read. Otherwise it returns an empty string.
 * A non-empty reading is cached under the task's cmd key.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.TaskModel;

public class Engine_Load extends BaseIOBD {
    private static final String index = toIids((byte) 4).toLowerCase();

    @Override
    public Object Do(TaskModel item, Object object) {
        String result;
        if(MainApplication.keyStreams != null && !MainApplication.keyStreams.contains(index.toLowerCase())){
            result = "";
        }else{
            result = ObdNewManager.getInstance().engineLoad();
            if(!TextUtils.isEmpty(result)){
                ACache.get(MainApplication.getInstance()).put(item.cmd, result, 2);
            }
        }
        return result;
    }
}
