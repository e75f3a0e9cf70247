/*
 * OBD task whose Do always returns null, the same as the BaseIOBD default.
 */
package com.draronex.obd;

import com.draronex.model.TaskModel;

public class Avgfuel extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        return null;
    }
}
