/*
 * Turns the per-mode raw code arrays cached by ScanCodeListBefore into a single deduplicated code
 * list with database records, so that step must run first in the same process. The codes for each
 * mode are decoded, merged and looked up in the database for the current language. Each record is
 * then tagged with its mode, and the result is reported through mBase.code as well as the returned
 * model.
 */
package com.draronex.obd;

import android.util.Pair;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.common.LanguageUtils;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.model.BaseModel;
import com.draronex.model.FaultCodeModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

// 返回前端OBD故障码结果
public class ScanCodeListAfter extends BaseIOBD {
    private BaseModel<Object> mBase;

    public ScanCodeListAfter(BaseModel<Object> base) {
        mBase = base;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }

    @Override
    public Object Do(TaskModel t, Object lastResult) {
        // Stays 0 when the task has no parameter or "type" is missing or unreadable; the same
        // value drives both decoding and the database lookup.
        int type = 0;
        if (t.parameter != null) {
            try {
                type = ((JSONObject) t.parameter).getInt("type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FaultCodeModel protocolcodeModel = null;
        List<String> dfcodes = new ArrayList<>();
        HashMap<Integer, short[]> allcodes = ScanCodeListBefore.getAllDtcFromCache();
        HashMap<Integer, List<String>> codeList = new HashMap<>();
        for (Map.Entry<Integer, short[]> entry : allcodes.entrySet()) {
            int key = entry.getKey();
            // Only the low byte of type is passed, e.g. 300 & 0xFF gives 44; each mode's list is
            // also kept in codeList for changeCodeType.
            Pair<Integer, List<String>> p = ObdNewManager.getInstance().readTrobleCodeAmountAfter((byte) (type & 0xFF), entry.getValue(), null);
            dfcodes.addAll(p.second);

            codeList.put(key, p.second);
        }
        // A code reported under several modes is kept once, e.g. A under 3 plus A, B under 7 gives
        // A, B; the order afterwards follows the set.
        Set<String> set = new HashSet<>();
        for (String v : dfcodes) {
            set.add(v);
        }
        dfcodes.clear();
        dfcodes.addAll(set);

        int codesSize = dfcodes.size();
        // An empty cache or no decoded codes sets code 1 and returns null; otherwise code 0 and
        // the model holds the deduplicated count, codes and records.
        if (dfcodes.size() == 0) {
            mBase.code = 1;
            BleConnector.getInstance().debugLog("APPLog", "开始执行 返回前端OBD故障码结果 -》无OBD故障码");
        } else {
            String sysLanguage = LanguageUtils.getLanguage();
            final MainApplication app = MainApplication.getInstance();
            String dbfilename = DatabaseManager.installDatabase(app);
            DatabaseMaintainer dbmt = new DatabaseMaintainer(sysLanguage, dbfilename);
            String[] cods = new String[dfcodes.size()];
            dfcodes.toArray(cods);
            List<OBDModel> codeModels = dbmt.getRecordsByProtocolCodes(cods, type);
            dbmt.close();

            if (codeModels != null && codeModels.size() > 0) {
                codeModels = changeCodeType(codeModels, codeList);
            }
            protocolcodeModel = new FaultCodeModel(codesSize, dfcodes, codeModels);

            BleConnector.getInstance().debugLog("APPLog", "开始执行 返回前端OBD故障码结果 -》" + new Gson().toJson(protocolcodeModel));
            mBase.code = 0;
        }
        return protocolcodeModel;
    }

    // Sets each model's code type to the key of the first cached list containing its code
    private List<OBDModel> changeCodeType(List<OBDModel> codeModels, HashMap<Integer, List<String>> codeList) {
        if (codeModels == null || codeList == null)
            return codeModels;

        for (int i = 0; i < codeModels.size(); i++) {

            if (codeList != null) {
                for (Map.Entry<Integer, List<String>> entry : codeList.entrySet()) {
                    if (entry.getValue() != null) {
                        int key = entry.getKey();
                        List<String> codes = entry.getValue();

                        // A code found in several mode lists gets whichever key the map iteration
                        // reaches first; a model whose code is in no list keeps its type.
                        boolean flag = codes != null && codes.size() > 0 && codes.contains(codeModels.get(i).getCode());
                        if (flag) {
                            codeModels.get(i).setCodeType(key);
                            break;
                        }
                    }
                }
            }
        }
        return codeModels;
    }
}
