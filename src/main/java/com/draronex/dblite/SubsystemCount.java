/*
 * Holds one row of the per-subsystem count query: the system name, the subsystem name and the
 * number of codes. parseFromCursor reads columns 0, 1 and 2 by position, so it depends on the
 * select order system, subSystem, num. It returns null when reading fails.
 */
package com.draronex.dblite;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

public class SubsystemCount implements Serializable {
    private String systemName;
    private String subsystemName;
    private int codeCount;

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public void setSubsystemName(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public int getCodeCount() {
        return codeCount;
    }

    public void setCodeCount(int codeCount) {
        this.codeCount = codeCount;
    }


    public static SubsystemCount parseFromCursor(Cursor c) {
        try {
            SubsystemCount item = new SubsystemCount();
            item.setSystemName(c.getString(0));
            item.setSubsystemName(c.getString(1));
            item.setCodeCount(c.getInt(2));

            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both names must be non-empty. codeCount is not checked, so a row with a zero count still
     * passes.
     */
    public boolean validate() {
        return !TextUtils.isEmpty(this.getSystemName()) &&
                !TextUtils.isEmpty(this.getSubsystemName());
    }
}
