/*
 * Reads three trouble-code lists from the adapter and merges them without duplicates. It looks the
 * codes up in a language-specific local database and returns them with their records in a
 * FaultCodeModel. The outcome is signalled through mBase.code: 1 when there are no codes, 0
 * otherwise.
 */
package com.draronex.obd;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainApplication;
import com.draronex.common.LanguageUtils;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.model.BaseModel;
import com.draronex.model.FaultCodeModel;
import com.draronex.model.TaskModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * OBDIO命令-ScanCodeList获取故障ID和故障数
 */
public class ScanCodeList extends BaseIOBD {
    private BaseModel<Object> mBase = null;

    public ScanCodeList(BaseModel<Object> base) {
        mBase = base;
    }

    @Override
    public Object Do(TaskModel request, Object content) {
        FaultCodeModel result = null;
        int type = 0;
        if (request.parameter != null) {
            try {
                // A missing or bad "type" leaves 0; the value selects which database records
                // getRecordsByProtocolCodes returns.
                type = ((JSONObject) request.parameter).getInt("type");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<String> noMils = (List<String>) ObdNewManager.getInstance().readTrobleCodeAmount((byte) 0x03, null).second;
        List<String> pendingCodes = (List<String>) ObdNewManager.getInstance().readTrobleCodeAmount((byte) 0x07, null).second;
        List<String> waitTestCodes = (List<String>) ObdNewManager.getInstance().readTrobleCodeAmount((byte) 0x0A, null).second;

        List<String> codes = new ArrayList<>();
        codes.addAll(noMils);
        codes.addAll(pendingCodes);
        codes.addAll(waitTestCodes);
        // The HashSet drops codes that appear in more than one list; the order of the rebuilt list
        // is not the read order.
        Set<String> noRepeatCodes = new HashSet<>();
        for (String code : codes) {
            noRepeatCodes.add(code);
        }
        codes.clear();
        codes.addAll(noRepeatCodes);
        // Counts distinct codes only.
        Integer totalTc = codes.size();//总故障数
        if (codes.size() == 0) {
            // With no codes the database is not opened and null is returned.
            mBase.code = 1;
        } else {
            String language = LanguageUtils.getLanguage();
            String dbPath = DatabaseManager.installDatabase(MainApplication.getInstance());
            DatabaseMaintainer maintainer = new DatabaseMaintainer(language, dbPath);
            String[] listObdCode = new String[codes.size()];
            codes.toArray(listObdCode);
            List<OBDModel> list = maintainer.getRecordsByProtocolCodes(listObdCode, type);
            // Closed right after the single lookup, before the result model is built.
            maintainer.close();
            result = new FaultCodeModel(totalTc, codes, list);
            mBase.code = 0;
        }
        return result;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
