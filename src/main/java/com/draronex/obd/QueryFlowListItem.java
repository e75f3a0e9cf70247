/*
 * Queries every data-stream item, converts each one to ObdItem and publishes the results in two
 * shared statics: MainApplication.mBaseList gets the items and MainApplication.keyStreams gets
 * their lowercased indexes, which MatchAvgOilCmd reads. The converted list is logged, reported as
 * a dataStream event and returned.
 */
package com.draronex.obd;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.model.TaskModel;
import com.draronex.utils.UMManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QueryFlowListItem extends BaseIOBD {

    @Override
    public Object Do(TaskModel taskModel, Object o) {
        BleCmdLogger.getInstance().writeLog("", "");
        boolean refresh = false;
        // The optional boolean "refresh" key is read from the task's JSON parameter. A null
        // parameter, a missing key, or a parameter that is not a JSONObject leaves it false,
        // because the failed cast is caught here.
        try {
            Object object = taskModel.parameter;
            if (object != null) {
                JSONObject jsonObject = (JSONObject) object;
                if (jsonObject != null && jsonObject.has("refresh"))
                    refresh = jsonObject.getBoolean("refresh");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ObdNewManager.ObdDataItems> list = ObdNewManager.getInstance().queryFlowListItem(null, refresh);
        List<ObdNewManager.ObdItem> items = new ArrayList<ObdNewManager.ObdItem>();
        for (ObdNewManager.ObdDataItems item : list) {
            ObdNewManager.ObdItem temp = ObdNewManager.ObdItem.convert(item);
            // Items whose conversion returns null are dropped, so the result can be shorter than
            // the queried list.
            if (temp != null) {
                items.add(temp);
            }
        }
        // Each call replaces both statics outright instead of merging with earlier contents.
        MainApplication.mBaseList = items;
        List<String> keys = new ArrayList<>();
        for (ObdNewManager.ObdItem item : items) {
            keys.add(item.index.toLowerCase());
        }
        MainApplication.keyStreams = keys;

        UMManager.getInstance().markOnEvent("dataStream");

        BleCmdLogger.getInstance().writeLog("",("" + items != null ? new Gson().toJson(items) : ""));
        return items;
    }
}
