/*
 * Queries one SQLite table of code records and returns lists of systems, subsystems, code records
 * and per-subsystem counts. The constructor opens the database file and fixes tableName once from
 * the culture string. Every query method then concatenates tableName into its SQL. If opening
 * fails, databaseObject stays null, and the query methods return an empty list or null without
 * querying. Rows become OBDModel objects: OBDModel.getColumnIndexs resolves the column positions
 * once per cursor, and OBDModel.parseFromCursor uses them for each row. close() releases the
 * handle and nulls it, so later calls take the same empty path.
 */
package com.draronex.dblite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseMaintainer {
    private String culture;
    private String databasePath;
    private SQLiteDatabase databaseObject;
    /**
     * Set only in the constructor. It keeps the culture table if that table exists and has at
     * least one row, and otherwise falls back to the base table.
     */
    private String tableName;

    /**
     * 初始化
     *
     * @param databasePath 数据库文件全路径
     */
    public DatabaseMaintainer(String culture, String databasePath) {
        this.culture = culture;
        this.databasePath = databasePath;

        try {
            // NO_LOCALIZED_COLLATORS skips setting up the locale collator. Any failure is printed
            // and leaves databaseObject null, so isTableExists returns false and the base table is
            // chosen.
            this.databaseObject = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, "zh-TW" maps to "obd_tw" and "fr-CA" maps to "obd_fr", while a null or
        // empty culture already yields the base table name.
        tableName = DatabaseManager.getTableName(this.culture);
        //未找到对应表，则使用基础表
        if (!isTableExists(tableName)) {
            tableName = DatabaseManager.getTableName(null);
        }
    }

    /**
     * 检测表是否存在且含有数据
     */
    private boolean isTableExists(String tableName) {
        Cursor c = null;
        boolean result = false;
        try {
            if (this.databaseObject != null) {
                // sqlite_master is checked first, to confirm the name is a table, and a full
                // select then checks for rows, so an existing but empty culture table counts as
                // missing.
                String sql = "select * from sqlite_master where type=\"table\" and name=?";
                c = this.databaseObject.rawQuery(sql, new String[]{tableName});
                if (c.getCount() <= 0) {
                    // This early return still runs the finally block, which closes the first
                    // cursor.
                    return false;
                }
                // The first cursor must be closed before c is reassigned, because finally only
                // closes whatever c holds last.
                c.close();
                sql = "select * from " + tableName;
                c = this.databaseObject.rawQuery(sql, null);
                result = (c.getCount() > 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns each distinct non-empty system name. A protocoltype of -1 means any protocol, and
     * any other value filters on the prot column.
     */
    public List<String> getSystems(int protocoltype) {
        String sql;
        List<String> systems = new ArrayList<>();
        if (this.databaseObject == null) {
            return systems;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("select distinct ");
        sb.append("system");
        sb.append(" from ");
        sb.append(this.tableName);
        if (protocoltype != -1) {
            sb.append(" WHERE prot = ");
            sb.append(protocoltype);
        }

        sql = sb.toString();
        sb.delete(0, sb.length());
        Cursor c = null;
        try {
            c = this.databaseObject.rawQuery(sql, null);
            String systemName;
            // With an empty result the getCount check ends the loop before moveToNext is called.
            while (c.getCount() > 0 && c.moveToNext()) {
                systemName = c.getString(0);
                if (!TextUtils.isEmpty(systemName)) {
                    systems.add(systemName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return systems;
    }


    /**
     * Works like getSystems but is limited to one system, which is bound as a ? argument rather
     * than concatenated.
     */
    public List<String> getSubsystems(String systemName, int protocoltype) {
        String sql;
        List<String> subsystems = new ArrayList<>();
        if (this.databaseObject == null) {
            return subsystems;
        }
        // A handle that close() or another caller has already closed yields an empty list instead
        // of a failed query.
        if (!this.databaseObject.isOpen()) {
            return subsystems;
        }
        StringBuilder sb = new StringBuilder();

        sb.append("select distinct");
        sb.append(" ");
        sb.append("subSystem");
        sb.append(" ");
        sb.append("from ");
        sb.append(this.tableName);
        sb.append(" where ");
        sb.append("system=?");

        if (protocoltype != -1) {
            sb.append(" AND prot = ");
            sb.append(protocoltype);
        }

        sql = sb.toString();
        //清空StringBuilder
        sb.delete(0, sb.length());
        Cursor c = null;

        try {
            c = this.databaseObject.rawQuery(sql, new String[]{systemName});
            while (c.moveToNext()) {
                String oesName = c.getString(0);
                if (!TextUtils.isEmpty(oesName)) {
                    subsystems.add(oesName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return subsystems;
    }

    /**
     * 根据code值获取对应记录
     */
    public List<OBDModel> getRecordsByCodes(String[] codes) {
        ArrayList<OBDModel> faults = new ArrayList<>();
        if (this.databaseObject == null) {
            return faults;
        }

        String sql;
        sql = "select * from " + tableName + " where ";
        // joinPlaceholders gives one ? per code, so codes {"P0100","P0101"} yields "code in
        // (?,?)", and the codes array itself is bound as the arguments. codes must be non-null,
        // since its length is read before any query.
        sql += "code in (" + this.joinPlaceholders(codes.length) + ")";
        Cursor c;
        c = this.databaseObject.rawQuery(sql, codes);
        if (c == null) {
            return faults;
        }

        try {
            // Column positions are resolved once from the cursor and reused for every row.
            int[] colindexs = OBDModel.getColumnIndexs(c);

            OBDModel item;
            while (c.moveToNext()) {
                item = OBDModel.parseFromCursor(c, colindexs);
                if (item != null) {
                    faults.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }

        return faults;
    }


    /**
     * 根据协议类型和code查询对应code值的数据
     */
    public List<OBDModel> getRecordsByProtocolCodes(String[] codes, int protocoltype) {
        ArrayList<OBDModel> faults = new ArrayList<>();
        if (this.databaseObject == null) {
            return faults;
        }

        //排序规则：prot值大的，在前面，所以在分组的时候，可以先返回第一个
        String sql;
        sql = "select * from (select * from " + tableName + " where ";
        // With an empty codes array the placeholder string is empty, so the code filter and the
        // bound arguments are both left out, and every code for the protocol is read.
        String codesTemp = joinPlaceholders(codes.length);
        String[] args = null;
        if (!TextUtils.isEmpty(codesTemp)) {
            sql += " code in (" + codesTemp + ") AND ";
            args = codes;
        }

        if (protocoltype != 0) { //包含prot为0的记录
            // For protocoltype 6 the filter becomes "prot in (0, 6)", so generic rows with prot 0
            // are included alongside that protocol's own rows.
            sql += " prot in (0, " + protocoltype + ")";
        } else {  //仅包含指定协议
            sql += " prot = " + protocoltype;
        }
        sql += " order by prot desc) group by code"; //最后做一次code分组，分组的时候将数据默认按prot从大到小排列

        Cursor c;
        c = this.databaseObject.rawQuery(sql, args);
        if (c != null) {
            try {
                int[] colindexs = OBDModel.getColumnIndexs(c);

                OBDModel item;
                while (c.moveToNext()) {
                    item = OBDModel.parseFromCursor(c, colindexs);
                    if (item != null) {
                        faults.add(item);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(c != null){
                    c.close();
                }
            }
        }

        //结果少于codes时，将未查到的code补入结果中
        if (faults.size() < codes.length) {
            // For codes {A, B, C} where only A matched, B and C are appended as new OBDModel(code,
            // false) entries.
            otherFaultHandler(codes, faults);
        }

        return faults;
    }

    /***
     * 处理未返回的故障码
     * @param codes codes
     * @param faults faults
     */
    public void otherFaultHandler(String[] codes, ArrayList<OBDModel> faults) {
        if (databaseObject == null) {
            return;
        }
        // The list is created only when needed. Because faults does not change during this loop, a
        // code that appears twice in codes and has no match is appended twice.
        ArrayList<String> otherCodes = null;
        for (String code : codes) {
            if (!containsFaultCode(faults, code)) {
                if (otherCodes == null) {
                    otherCodes = new ArrayList<>();
                }
                otherCodes.add(code);
            }
        }
        if (otherCodes != null && otherCodes.size() > 0) {
            for (String otherCode : otherCodes) {
                OBDModel item = new OBDModel(otherCode, false);
                faults.add(item);
            }
        }
    }

    /***
     * 根据code，判断list是否包含该code
     * @param faults faults
     * @param code code
     * @return boolean
     */
    public boolean containsFaultCode(ArrayList<OBDModel> faults, String code) {
        // A linear scan that skips null entries. code must be non-null, because equals is called
        // on it.
        for (OBDModel fault : faults) {
            if (fault != null && code.equals(fault.getCode())) {
                return true;
            }
        }
        return false;
    }

    /***
     * 获取故障码子系统的故障码list
     * @param subsystemItem subsystemItem
     * @param prot prot
     * @return List<OBDModel>
     */
    public List<OBDModel> getRecordsBySubSytem(String subsystemItem, int prot) {
        String sql;
        List<OBDModel> faultCodes = new ArrayList<>();
        if (this.databaseObject == null) {
            return faultCodes;
        }

        sql = "select * from " + this.tableName;

        String[] args = null;
        // An empty subsystemItem leaves out the where clause, so rows from every subsystem are
        // returned.
        if (!TextUtils.isEmpty(subsystemItem)) {
            sql += " where subSystem  like  ? ";
            // Wrapping the text in % lets LIKE match it anywhere in subSystem, so "Engine" matches
            // "Engine Control".
            String pattern = "%" + subsystemItem + "%";
            // An HTML-encoded apostrophe in the input is turned back into a plain ' before
            // binding, so it can match the stored text.
            if (pattern.contains("&#39;")) {
                pattern = pattern.replaceAll("&#39;", "'");
            }
            args = new String[]{pattern};
        }

        if (prot > 0) {
            // A prot of 0 or below applies no protocol filter. Whether a keyword was given decides
            // between starting the where clause and extending it with AND.
            sql += (args == null ? " where" : " AND") + " prot=" + prot;
        }

        Cursor c = null;
        try {
            c = this.databaseObject.rawQuery(sql, args);

            OBDModel fault;
            if (c != null) {
                int[] colindexs = OBDModel.getColumnIndexs(c);
                while (c.moveToNext()) {
                    fault = OBDModel.parseFromCursor(c, colindexs);
                    if (fault != null) {
                        faultCodes.add(fault);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null){
                c.close();
            }
        }

        return faultCodes;
    }

    /**
     * 关键字查询故障码内容
     *
     * @param keyword   关键字
     * @param pageSize  每页条数
     * @param pageIndex pageIndex
     * @return SearchResult<OBDModel>
     */
    public SearchResult<OBDModel> searchRecordsByCode(String keyword, int pageSize, int pageIndex) {
        // Returns null rather than an empty result when no database is open, unlike the
        // list-returning methods.
        if (this.databaseObject == null) {
            return null;
        }

        SearchResult<OBDModel> rsp = new SearchResult<>();
        rsp.setPageIndex(pageIndex);
        rsp.setPageSize(pageSize);

        // The same pattern feeds both the count query and the page query, so total reflects all
        // matches, not just the returned page.
        String[] args = new String[]{"%" + keyword + "%"};

        //查询匹配的总记录数
        String sql = "select count(*) from " + tableName + " where code like ?";
        Cursor c = this.databaseObject.rawQuery(sql, args);
        if (c.getCount() > 0) {
            c.moveToNext();
            rsp.setTotal(c.getInt(0));
        }
        c.close();

        //查询分页数据
        if (rsp.getTotal() > 0) {
            sql = "select * from " + tableName + " where code like ?";
            if (pageIndex > -1 && pageSize > 0) {
                // pageIndex counts pages from 0: pageIndex 2 with pageSize 10 returns rows 21–30.
                // Any value that fails this check returns every match.
                sql += " limit " + pageIndex * pageSize + "," + pageSize;
            }

            List<OBDModel> data = new ArrayList<>();
            try {
                c = this.databaseObject.rawQuery(sql, args);

                if (c != null) {
                    int[] colindexs = OBDModel.getColumnIndexs(c);
                    OBDModel item;
                    while (c.moveToNext()) {
                        item = OBDModel.parseFromCursor(c, colindexs);
                        if (item != null) {
                            data.add(item);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(c != null){
                    c.close();
                }
            }

            rsp.setData(data);
        }

        return rsp;
    }

    /**
     * 根据system获取各子系统对应的故障码总数
     *
     * @param system system，为空时统计全部
     * @return List<SubsystemCount>
     */
    public List<SubsystemCount> getSubsystemCount(String system) {
        if (this.databaseObject == null) {
            return null;
        }

        // count(subSystem) per group gives the number of rows in each subsystem. For example,
        // three rows with subSystem "ABS" produce one result row ending in 3. Column order must
        // match what SubsystemCount.parseFromCursor reads.
        String sql = "select system,subSystem,count(subSystem) as num from " + tableName + " ";
        String[] args = null;
        if (!TextUtils.isEmpty(system)) {
            sql += " where system=? ";
            args = new String[]{system};
        }

        sql += " group by subSystem;";
        Cursor c = this.databaseObject.rawQuery(sql, args);

        ArrayList<SubsystemCount> subsystemCnts = new ArrayList<>();
        SubsystemCount codeCntOfSubSystem;
        while (c.moveToNext()) {
            codeCntOfSubSystem = SubsystemCount.parseFromCursor(c);
            // Rows that fail parsing or have an empty system or subsystem name are dropped.
            if (codeCntOfSubSystem != null && codeCntOfSubSystem.validate()) {
                subsystemCnts.add(codeCntOfSubSystem);
            }
        }
        c.close();

        return subsystemCnts;
    }


    /**
     * 将每个参数加上双引号后，以逗号连接成新的字符串
     */
    private String joinString(String[] data) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            result += "\"" + data[i] + "\",";
        }

        return (!TextUtils.isEmpty(result)) ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * 生成指定个数的参数占位符，以逗号连接
     */
    private String joinPlaceholders(int count) {
        // A count of 3 gives "?,?,?". A count of 0 gives an empty string, which
        // getRecordsByProtocolCodes relies on to drop its code filter.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    public void close() {
        // Nulling the handle sends later queries down their empty-result path, and a second call
        // to close does nothing.
        if (this.databaseObject != null) {
            this.databaseObject.close();
            this.databaseObject = null;
        }
    }
}
