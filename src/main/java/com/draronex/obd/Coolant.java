/*
 * Reads coolant temperature and picks the source from the stream ids that keyStreams lists. The
 * 0x05 id is preferred; the 0x67 id is used only when 0x05 is absent. The result is an empty
 * string when neither id is listed.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.model.TaskModel;

public class Coolant extends BaseIOBD {
    private static final String mIndex05 = toIids((byte) 5).toLowerCase();
    /**
     * (byte) 103 is 0x67, so this is "0xf4,0x67,0x01,0x00", while 0x05 gives
     * "0xf4,0x05,0x00,0x00".
     */
    private static final String mIndex67 = toIids((byte) 103).toLowerCase();

    /**
     * Returns 0 when the value is empty or not numeric, so a missing reading and a real 0 look the
     * same.
     */
    public static float getValueFloat(){
        String value = getValue();
        try {
            return Float.parseFloat(value);
        }catch (Exception e){
            return  0f;
        }
    }
    public static String getValue(){
        // keyStreams may still be null if the stream list has not been loaded yet.
        if (MainApplication.keyStreams == null) {
            return "";
        }
        boolean has05 = MainApplication.keyStreams.contains(mIndex05);
        boolean has67 = MainApplication.keyStreams.contains(mIndex67);
        if(has05){
            return ObdNewManager.getInstance().getCoolantTemperature();
        }else if(has67){
            return ObdNewManager.getInstance().getCoolantTemperature2();
        }
        return "";
    }
    @Override
    public Object Do(TaskModel item, Object object) {
        if (MainApplication.keyStreams == null) {
            return "";
        }
        return getValue();
    }
}
