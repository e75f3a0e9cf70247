/*
 * Stores fault codes in the LiteOrm table "Obd", keyed by the code itself, with a creation
 * timestamp, and also carries a count, a code list and a list of OBDModel systems. Each static
 * method goes through the shared LiteOrmHelper instance: save records a code once,
 * get_cretime_for_code reads its timestamp back, and clear empties the table.
 */
package com.draronex.model;

import android.util.Pair;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.draronex.common.LiteOrmHelper;
import com.draronex.dblite.OBDModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table("Obd")
public class FaultCodeModel {

    @Column("remarks")
    public String remarks;

    /**
     * The key is assigned by the caller rather than generated, so save sets code before writing
     * the row.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    public String code;

    @Column("cretime")
    public String cretime;

    private Integer count;

    private List<String> codes;

    private List<OBDModel> systems;

    /**
     * Removes every stored fault code, so codes saved afterwards get fresh creation times.
     */
    public static void clear() {
        LiteOrmHelper.getInstance().with().delete(FaultCodeModel.class);
    }


    public FaultCodeModel(Integer count, List<String> codes, List<OBDModel> systems) {
        this.count = count;
        this.codes = codes;
        this.systems = systems;
    }

    public FaultCodeModel() {
    }


    /**
     * Returns null when the code was never saved or the table has since been cleared.
     */
    public static String get_cretime_for_code(String code) {
        FaultCodeModel faultCodeModel = LiteOrmHelper.getInstance().with().queryById(code, FaultCodeModel.class);
        if (faultCodeModel != null) {
            return faultCodeModel.cretime;
        }
        return null;
    }

    /**
     * Only the list in second is used and the Integer in first is ignored; a null pair or a null
     * list saves nothing.
     */
    public static void save(Pair<Integer, List<String>> integerListPair) {
        if (integerListPair != null) {
            if (integerListPair.second != null) {
                for (String item : integerListPair.second) {
                    FaultCodeModel.save(item);
                }
            }
        }
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }

    public List<OBDModel> getSystems() {
        return systems;
    }

    public void setSystems(List<OBDModel> systems) {
        this.systems = systems;
    }

    public static void save(String code) {
        LiteOrm liteOrm = LiteOrmHelper.getInstance().with();
        // A code that is already stored is left untouched, so a repeated code keeps the time it
        // was first seen.
        FaultCodeModel faultCode = liteOrm.queryById(code, FaultCodeModel.class);
        if (faultCode != null) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        FaultCodeModel faultCodeModel = new FaultCodeModel();
        faultCodeModel.code = code;
        faultCodeModel.cretime = sdf.format(new Date());
        liteOrm.save(faultCodeModel);
    }
}
