/*
 * Fetches the readiness items and skips the entry whose iids equal ignoreIids. It sorts the rest
 * into two titled groups: items matching a commonIMMonitoring entry, and all others under the
 * engine title. ValueItemBean normalizes each value. A group is added only if it received at least
 * one item, with the common group first, so an empty query returns an empty list.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Readystate extends BaseIOBD {

    private static final byte[] ignoreIids = new byte[]{(byte) 0xF4, 0x01, 0x00, 0x07};
    /**
     * Sixteen exact four-byte iids counted as common monitor items. They are matched by content
     * through Arrays.equals, not by array identity.
     */
    private static List<byte[]> commonIMMonitoring = new ArrayList<>();

    static {
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x00});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x01});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x02});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x03});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x04});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x05});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x06});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x01, 0x01, 0x07});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x00});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x01});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x02});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x03});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x04});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x05});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x06});
        commonIMMonitoring.add(new byte[]{(byte) 0xF4, 0x41, 0x01, 0x07});
    }

    /**
     * Returns true only for a non-null array equal in length and content to one of the sixteen
     * entries, found by a linear scan.
     */
    private static boolean isCommonImMonitor(byte[] iids) {
        if (iids == null) {
            return false;
        }

        for (byte[] item : commonIMMonitoring) {
            if (Arrays.equals(item, iids)) {
                return true;
            }
        }
        return false;
    }

    private class DataItemBean {
        public String title;
        public List<ValueItemBean> data;
    }

    /**
     * One display row. flag records whether the value was mapped to a code rather than copied as
     * given.
     */
    private class ValueItemBean {
        public String name;
        public String value;
        boolean flag;

        /**
         * Null name or value becomes an empty string. Matching ignores case, so "Yes" gives "1",
         * "no" gives "0" and "Not Supported" gives "-1", each with flag true. Any other text such
         * as "Complete" is kept with flag false.
         */
        public ValueItemBean(String name, String value) {
            if (name == null) {
                name = "";
            }

            if (value == null) {
                value = "";
            }

            this.name = name;
            if ("YES".equalsIgnoreCase(value)) {
                flag = true;
                this.value = "1";
            } else if ("NO".equalsIgnoreCase(value)) {
                flag = true;
                this.value = "0";
            } else if ("not supported".equalsIgnoreCase(value.toLowerCase())) {
                flag = true;
                this.value = "-1";
            } else {
                flag = false;
                this.value = value;
            }
        }
    }

    @Override
    public Object Do(TaskModel taskModel, Object o) {
        List<DataItemBean> list = new ArrayList<>();
        DataItemBean commonIM = null;
        DataItemBean engine = null;
        List<ObdNewManager.ObdDataItems> items = ObdNewManager.getInstance().queryReadinessListItem();

        for (ObdNewManager.ObdDataItems item : items) {
            // Filtering happens before classification, so this entry appears in neither group.
            if (Arrays.equals(item.iids, ignoreIids)) {
                continue;
            }

            // An item with null iids matches nothing here and falls into the engine group.
            if (isCommonImMonitor(item.iids)) {

                // Each group is created on its first item, so its title is looked up from
                // resources only when the group is needed.
                if (commonIM == null) {
                    commonIM = new DataItemBean();
                    commonIM.title = MainApplication.getInstance().getResources().getString(R
                            .string.text_common_im_monitor);
                    commonIM.data = new ArrayList<>();
                }

                commonIM.data.add(new ValueItemBean(item.text, item.value));
            } else {
                if (engine == null) {
                    engine = new DataItemBean();
                    engine.title = MainApplication.getInstance().getResources().getString(R.string
                            .text_engine_items);
                    engine.data = new ArrayList<>();
                }

                engine.data.add(new ValueItemBean(item.text, item.value));
            }
        }

        if (commonIM != null) {
            list.add(commonIM);
        }

        if (engine != null) {
            list.add(engine);
        }
        return list;
    }
}
