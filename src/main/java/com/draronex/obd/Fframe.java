/*
 * Builds the list of freeze-frame items. Each entry from queryFreezeListItem that has a 4-byte id
 * becomes a FreezeItemModel holding the id as text, the entry's description and unit, an empty
 * value and isrequest false. Entries with a null id or an id of another length are skipped, so the
 * list can be shorter than the source. FframeItem looks values up by the same id string.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.FreezeItemModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.List;

public class Fframe extends BaseIOBD {
    @Override
    public Object Do(TaskModel item, Object object) {
        List<ObdNewManager.ObdDataItems> list = ObdNewManager.getInstance().queryFreezeListItem();
        List mList = new ArrayList();
        for (ObdNewManager.ObdDataItems dataItems : list) {
            if (dataItems.iids != null) {
                byte[] index = dataItems.iids;
                if (index.length == 4) {
                    String temp = ObdNewManager.ObdItem.convertIids2String(index);
                    FreezeItemModel freeze = new FreezeItemModel();
                    freeze.value = "";
                    freeze.index = temp;
                    freeze.desc = dataItems.text;
                    freeze.isrequest = false;
                    freeze.unit = dataItems.unit;
                    mList.add(freeze);
                }
            }
        }

        return mList;
    }
}
