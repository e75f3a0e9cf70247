/*
 * Calls readVin up to three times and sleeps 200 ms after each null or empty reply. It returns the
 * last reply, which can still be null or empty.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

public class ReadVin extends BaseIOBD {

    @Override
    public Object Do(TaskModel taskModel, Object o) {
        String result = null;
        for (int i = 0; i < 3; i++) {
            result = ObdNewManager.getInstance().readVin(null);
            if (!TextUtils.isEmpty(result)) {
                break;
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
