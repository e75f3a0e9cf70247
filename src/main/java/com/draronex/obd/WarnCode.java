/*
 * Reads fault codes with command 3 and saves the raw pair through FaultCodeModel. When codes
 * exist, it returns their database records for the current language and the parsed "type".
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.LanguageUtils;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.model.FaultCodeModel;
import com.draronex.model.TaskModel;

import java.util.List;

import org.json.JSONObject;

public class WarnCode extends BaseIOBD {
    private static byte codeCmd = 3;//0x03

    @Override
    public Object Do(TaskModel t, Object lastResult) {
        int type = 0;
        if (t.parameter != null) {
            try {
                type = ((JSONObject) t.parameter).getInt("type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // save runs before any check, so it also receives a null or zero-count result.
        Pair<Integer, List<String>> tmp = ObdNewManager.getInstance().readTrobleCodeAmount(codeCmd, null);
        FaultCodeModel.save(tmp);
        // With a null pair, a null list or a count of 0, the previous task's result is returned
        // instead of records.
        if (tmp != null && tmp.second != null && tmp.first != 0) {
            List<String> codeList = tmp.second;
            String sysLanguage = LanguageUtils.getLanguage();
            final MainApplication app = MainApplication.getInstance();
            String dbfilename = DatabaseManager.installDatabase(app);
            DatabaseMaintainer dbmt = new DatabaseMaintainer(sysLanguage, dbfilename);
            String[] codes = new String[codeList.size()];
            codeList.toArray(codes);
            return dbmt.getRecordsByProtocolCodes(codes, type);
        }
        return lastResult;
    }
}
