/*
 * Gives a fixed two-way lookup between numeric OBD protocol codes and their display names, held in
 * one static map that is filled once when the class loads.
 */
package com.draronex.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObdProtocol {

    private static final HashMap<Integer, String> mProtocols = new HashMap<>();

    static {
        mProtocols.put(0x00, "unknow");
        mProtocols.put(0x01, "ISO15765-4 STD 500K");
        mProtocols.put(0x02, "ISO15765-4 STD 250K");
        mProtocols.put(0x03, "ISO15765-4 EXT 500K");
        mProtocols.put(0x04, "ISO15765-4 EXT 250K");
        mProtocols.put(0x05, "ISO14230-4");
        mProtocols.put(0x06, "ISO14230-4 FAST");
        mProtocols.put(0x07, "ISO9141-2");
        mProtocols.put(0x09, "SAE J1850 VPW");
        mProtocols.put(0x08, "SEA J1850 PWM");
    }

    /**
     * Returns an empty string rather than null for a code with no entry, for example 0x0A.
     */
    public static String getProtocolByIndex(int index) {
        String protocol = "";

        if (mProtocols.containsKey(index))
            protocol = mProtocols.get(index);

        return protocol;
    }

    /**
     * Does a linear scan by exact name; 0 is returned both for no match (a null name included) and
     * for the name stored under 0x00.
     */
    public static int getProtocolByName(String name) {
        int id = 0;

        Iterator iter = mProtocols.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            if (((String) entry.getValue()).equals(name)) {
                id = (int) entry.getKey();
                break;
            }
        }

        return id;
    }
}
