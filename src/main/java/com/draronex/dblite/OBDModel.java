package com.draronex.dblite;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One fault-code record of an obd* table: the code, its protocol, the system and subsystem it
 * belongs to and its texts. Sent to the page as JSON.
 */
public class OBDModel implements Serializable {
    /** Column names, in the order of getColumnIndexs. */
    private static final String[] COLUMNS = {"code", "prot", "system", "subSystem", "content", "help"};

    private String code;
    private int prot;
    private String system;
    private String subSystem;
    /** Description of the fault. */
    private String content;
    /** Repair hint. */
    private String help;
    /** false when the code is not in the database (only the code is known). */
    private boolean found = true;
    /** OBD mode the code was read with (0x03 stored, 0x07 pending, 0x0A permanent). */
    private int codeType;

    /**
     * Only for parseFromCursor; found keeps its default true.
     */
    private OBDModel() {
    }

    /**
     * For a code with no database row: pass found false, and the texts stay null.
     */
    public OBDModel(String code, boolean found) {
        this.code = code;
        this.found = found;
    }

    /**
     * Index of each known column in the cursor, -1 for a column the table lacks.
     */
    public static int[] getColumnIndexs(Cursor c) {
        // Looked up once per cursor, so each row is then read by index without name lookups.
        int[] indexs = new int[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            indexs[i] = c.getColumnIndex(COLUMNS[i]);
        }
        return indexs;
    }

    /**
     * Reads the current row; null when the row has no code or a column cannot be read.
     */
    public static OBDModel parseFromCursor(Cursor c, int[] indexs) {
        try {
            // -1 means the table has no such column.
            if (indexs[0] < 0 || TextUtils.isEmpty(c.getString(indexs[0]))) {
                return null;
            }
            OBDModel item = new OBDModel();
            item.code = c.getString(indexs[0]);
            // A missing prot column leaves prot at 0.
            if (indexs[1] >= 0) {
                item.prot = c.getInt(indexs[1]);
            }
            item.system = indexs[2] >= 0 ? c.getString(indexs[2]) : null;
            item.subSystem = indexs[3] >= 0 ? c.getString(indexs[3]) : null;
            item.content = indexs[4] >= 0 ? c.getString(indexs[4]) : null;
            item.help = indexs[5] >= 0 ? c.getString(indexs[5]) : null;
            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getSystem() {
        return system;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }
}
