/*
 * Reads the current value of one data-stream item named by the task parameter. It returns that
 * value wrapped in a one-element FlowItemModel list, or an empty list when the task or its
 * parameter is null.
 */
package com.draronex.obd;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.draronex.model.FlowItemModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.List;

public class ReadFlowItem extends BaseIOBD {
    @Override
    public Object Do(TaskModel taskModel, Object o) {

        List<FlowItemModel> item = new ArrayList<>();
        if(taskModel != null && taskModel.parameter != null) {
            // The parameter's string form must be ObdItem JSON. Only its index is used, converted
            // to iids for the query.
            ObdNewManager.ObdItem mObdItem = new Gson().fromJson(taskModel.parameter.toString(), ObdNewManager.ObdItem.class);
            FlowItemModel modeItem = new FlowItemModel();
            modeItem.index = mObdItem.index;
            modeItem.isloding = false;
            modeItem.value = ObdNewManager.getInstance().queryFlowItem(ObdNewManager
                    .ObdItem.convertString2Iids(mObdItem.index), null);
            item.add(modeItem);
        }

        BleConnector.getInstance().debugLog("", "开始执行 读取数据流 -》"+new Gson().toJson(item));
        return item;
    }
}
