/*
 * Returns one freeze-frame value. It reads the Index string from the task's JSON parameter, then
 * walks queryFreezeListItem for the first entry whose id converts to the same string, querying
 * only that entry. The result is an empty string when Index is missing, the list is null or no id
 * matches.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.TaskModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FframeItem extends BaseIOBD {
    private static String mCacheData;

    @Override
    public Object Do(TaskModel item, Object object) {
        String value = "";
        List<ObdNewManager.ObdDataItems> list = ObdNewManager.getInstance().queryFreezeListItem();

        JSONObject jsonObject = (JSONObject) item.parameter;
        String index = "";
        try {
            index = jsonObject.getString("Index");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (list != null) {
            for (ObdNewManager.ObdDataItems frez : list) {
                if (ObdNewManager.ObdItem.convertIids2String(frez.iids).equals(index)) {
                    value = ObdNewManager.getInstance().queryFreezeItem(frez.iids);
                    break;
                }
            }
        }
        return value;
    }
}
