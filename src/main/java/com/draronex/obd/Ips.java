/*
 * Reads intakeMap when keyStreams lists "0xf4,0x0b,0x00,0x00" or is null, caching a non-empty
 * result with a third argument of 3. The result model comes in through the constructor and is
 * returned by getBase. Its code is set to 0 whenever a read is attempted, so a skipped read leaves
 * the code as it was.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

public class Ips extends BaseIOBD {


    private final String mIndex = toIids((byte) 11).toLowerCase();
    private BaseModel<Object> mBase;

    public Ips(BaseModel<Object> baseModel){
        mBase = baseModel;
    }

    @Override
    public Object Do(TaskModel item, Object object) {
        String result;
        if (MainApplication.keyStreams != null && !MainApplication.keyStreams.contains(mIndex)) {
            result = "";
        } else {
            result = ObdNewManager.getInstance().intakeMap();
            if (!TextUtils.isEmpty(result)) {
                ACache.get(MainApplication.getInstance()).put(item.cmd, result.toString(), 3);
            }
            mBase.code=0;

        }
        return result;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
