/*
 * Common base for OBD tasks: subclasses override Do to read one value through ObdNewManager.
 * toIids builds the stream id strings they match against MainApplication.keyStreams. By default,
 * both Do and getBase return null.
 */
package com.draronex.obd;

import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

public class BaseIOBD implements IOBD {

    protected BaseModel<Object> mBase;

    public void setmBase(BaseModel<Object> mBase) {
        this.mBase = mBase;
    }

    // Builds the stream id string for a PID; 0x68, 0x6F and 0x67 use sub-index 0x01
    public static String toIids(byte data) {
        StringBuilder stringBuilder = new StringBuilder();
        // For example, 0x05 gives "0xF4,0x05,0x00,0x00" and 0x67 gives "0xF4,0x67,0x01,0x00";
        // callers lowercase the result before comparing it.
        if (data == 0x68 || data == 0x6f || 0x67 == data)
            stringBuilder.append(String.format("0xF4,0x%02X,0x01,0x00", data));
        else
            stringBuilder.append(String.format("0xF4,0x%02X,0x00,0x00", data));
        return stringBuilder.toString();
    }
    @Override
    public Object Do(TaskModel item, Object object) {
        return null;
    }

    @Override
    public BaseModel<Object> getBase() {
        return null;
    }

}
