/*
 * Holds the settings for starting a diagnosis session and packs them into a single byte array with
 * serialize. Callers fill the fields through setters and then call serialize. It works in two
 * passes: first it turns each string into NUL-terminated bytes and adds their lengths, plus the
 * one-byte and four-byte numeric slots, into a total; then it allocates one buffer of exactly that
 * size and copies everything in a fixed order. Strings are UTF-8 except the title, whose charset
 * depends on the culture. Numbers are written as single bytes or as four-byte big-endian values,
 * mixed with fixed constant bytes. For most string fields, an encoding failure makes serialize
 * return null.
 */
package com.ralmezo.platform;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.common.MiscUtils;
import com.draronex.utils.LogUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class DiagnosisStartParameter implements Serializable {
    private int runMode;
    private String linkDir;
    private String displayDir;
    private String diagnosisDir;
    private String userDir;
    private String scanPath;
    private String linkMenu;
    private String vehicleInfo;
    private int productMacroType;
    /**
     * Written as one byte; the UNIT_* constants below give the values used.
     */
    private int unit;
    /**
     * Only the low 32 bits reach the serialized buffer, as four big-endian bytes.
     */
    private long funcId;
    /**
     * Only the low 32 bits are serialized, as four big-endian bytes.
     */
    private long systemId;
    private String funcMenuParm;
    private String serialNo;
    private String culture;
    private String title;
    private String vin;
    private String xlsFile;
    private int supportTopology;
    private boolean supportCommBox;
    private String strIDM;

    /**
     * Written into every serialized buffer no matter what the fields hold.
     */
    private static final String MDB = "_DATA.MDB";
    public static final int UNIT_METRIC = 0;                 // Unit Mode: metric
    public static final int UNIT_BRITISH = 1;                // Unit Mode: british
    public static final int UNIT_AMERICAN = 2;               // Unit Mode: american

    public String getStrIDM() {
        return strIDM;
    }

    public void setStrIDM(String strIDM) {
        this.strIDM = strIDM;
    }

    public void setFuncId(long funcId) {
        this.funcId = funcId;
    }

    public void setFuncMenuParm(String funcMenuParm) {
        this.funcMenuParm = funcMenuParm;
    }

    public String getXlsFile() {
        return xlsFile;
    }

    public void setXlsFile(String xlsFile) {
        this.xlsFile = xlsFile;
    }

    public int getSupportTopology() {
        return supportTopology;
    }

    public void setSupportTopology(int supportTopology) {
        this.supportTopology = supportTopology;
    }

    public String getDisplayDir() {
        return displayDir;
    }

    public void setDisplayDir(String displayDir) {
        this.displayDir = displayDir;
    }

    public String getDiagnosisDir() {
        return diagnosisDir;
    }

    public void setDiagnosisDir(String diagnosisDir) {
        this.diagnosisDir = diagnosisDir;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getLinkDir() {
        return linkDir;
    }

    public void setLinkDir(String linkDir) {
        this.linkDir = linkDir;
    }

    public int getProductMacroType() {
        return productMacroType;
    }

    public void setProductMacroType(int productMacroType) {
        this.productMacroType = productMacroType;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public boolean isSupportCommBox() {
        return supportCommBox;
    }

    public void setSupportCommBox(boolean supportCommBox) {
        this.supportCommBox = supportCommBox;
    }

    public String getLinkMenu() {
        return linkMenu;
    }

    public void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    public int getRunMode() {
        return runMode;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public String getScanPath() {
        return scanPath;
    }

    public void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public String getUserDir() {
        return userDir;
    }

    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    /**
     * Buffer order: displayDir, diagnosisDir, culture, title and serialNo strings, then constant
     * bytes 1 and 12, unit, the MDB string, a zero byte, linkDir, productMacroType, vin and
     * vehicleInfo, four zero bytes, supportCommBox, linkMenu, runMode, scanPath, four systemId
     * bytes, constant byte 1, userDir, a zero byte, supportTopology, four funcId bytes, then
     * funcMenuParm, xlsFile and strIDM.
     */
    public byte[] serialize() {
        byte[] displayDirPos = new byte[0];
        try {
            // These first three strings are concatenated without the empty check used later, so a
            // null field is encoded as the four characters of the word null.
            displayDirPos = (displayDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returning null here means no buffer is produced at all.
            return null;
        }
        // Each string takes its UTF-8 length plus one terminator, e.g. "abc" becomes 61 62 63 00,
        // four bytes.
        int bufLength = displayDirPos.length;

        byte[] diagnosisDirPos = new byte[0];
        try {
            diagnosisDirPos = (diagnosisDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        bufLength += diagnosisDirPos.length;

        byte[] culturePos = new byte[0];
        try {
            culturePos = (culture + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        bufLength += culturePos.length;

        byte[] titlePos = new byte[0];
        try {
            // The charset name comes from the culture, so an unsupported name makes getBytes throw
            // and serialize returns null; a null or empty title becomes a single 00 byte.
            titlePos = ((TextUtils.isEmpty(title) ? "" : title) + "\0").getBytes(MiscUtils.cultureToCharsetName(culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += titlePos.length;

        byte[] serialNoPos = new byte[0];
        try {
            serialNoPos = ((TextUtils.isEmpty(serialNo) ? "" : serialNo) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += serialNoPos.length;
        // These three reserve the constant bytes 1 and 12 and the unit byte, written just after
        // serialNo.
        bufLength += 1;
        bufLength += 1;
        bufLength++;     // unit
        byte[] mdbPos = new byte[0];
        try {
            // MDB is a non-empty constant, so the empty check always keeps it: 9 characters plus
            // the terminator give 10 bytes.
            String mdb = TextUtils.isEmpty(MDB) ? "" : MDB;
            mdb += "\0";
            mdbPos = mdb.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }

        bufLength += mdbPos.length;
        // Decodes with the platform default charset, and the logged text includes the trailing
        // NUL.
        Log.d("PTSTART", "----->" + new String(mdbPos));
        // Reserves the zero byte written right after the MDB string.
        bufLength += 1;
        byte[] linkDirPos = new byte[0];
        try {
            linkDirPos = ((TextUtils.isEmpty(linkDir) ? "" : linkDir) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }

        bufLength += linkDirPos.length;
        bufLength += 1;  // production macro type
        byte[] vinPos = new byte[0];
        try {
            vinPos = ((TextUtils.isEmpty(vin) ? "" : vin) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += vinPos.length;
        byte[] vehicleInfoPos = new byte[0];
        try {
            vehicleInfoPos = ((TextUtils.isEmpty(vehicleInfo) ? "" : vehicleInfo) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += vehicleInfoPos.length;
        // Reserves the four zero bytes written after vehicleInfo.
        bufLength += 4;
        bufLength += 1;  // support comm box
        byte[] linkMenuPos = new byte[0];
        try {
            linkMenuPos = ((TextUtils.isEmpty(linkMenu) ? "" : linkMenu) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += linkMenuPos.length;
        bufLength += 1;  // run mode
        byte[] scanPathPos = new byte[0];
        try {
            scanPathPos = ((TextUtils.isEmpty(scanPath) ? "" : scanPath) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += scanPathPos.length;
        // Reserves the constant byte 1 that is written after the systemId bytes; the additions
        // need not follow write order, since only their sum sizes the buffer.
        bufLength += 1;
        bufLength += 4; // systemID
        byte[] userDirPos = new byte[0];
        try {
            userDirPos = ((TextUtils.isEmpty(userDir) ? "" : userDir) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += userDirPos.length;
        // Reserves the zero byte written after userDir.
        bufLength += 1;
        bufLength += 1; // support topology
        bufLength += 4; // funcId
        byte[] funcMenuParmPos = new byte[0];
        try {
            funcMenuParmPos = ((TextUtils.isEmpty(funcMenuParm) ? "" : funcMenuParm) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += funcMenuParmPos.length;
        byte[] xlsFilePos = new byte[0];
        try {
            xlsFilePos = ((TextUtils.isEmpty(xlsFile) ? "" : xlsFile) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += xlsFilePos.length;
        byte[] strIDMPos = new byte[0];
        try {
            strIDMPos = ((TextUtils.isEmpty(strIDM) ? "" : strIDM) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("PTSTART", "error:" + e.getMessage());
            return null;
        }
        bufLength += strIDMPos.length;
        // The buffer is sized exactly from the first pass; a write that the length pass did not
        // count would throw ArrayIndexOutOfBoundsException, so a new field needs both a length
        // addition and a write.
        byte[] sendBuff = new byte[bufLength];
        int offset = 0;
        System.arraycopy(displayDirPos, 0, sendBuff, offset, displayDirPos.length);
        offset += displayDirPos.length;
        System.arraycopy(diagnosisDirPos, 0, sendBuff, offset, diagnosisDirPos.length);
        offset += diagnosisDirPos.length;
        System.arraycopy(culturePos, 0, sendBuff, offset, culturePos.length);
        offset += culturePos.length;
        System.arraycopy(titlePos, 0, sendBuff, offset, titlePos.length);
        offset += titlePos.length;
        System.arraycopy(serialNoPos, 0, sendBuff, offset, serialNoPos.length);
        offset += serialNoPos.length;
        // Two fixed bytes, 1 then 12, always follow serialNo.
        sendBuff[offset] = (byte) 1;
        offset ++;
        byte fe = (byte) 12;
        sendBuff[offset] = fe;
        // Logs the value just stored, which is always 12.
        LogUtil.e("param", "log----" + sendBuff[offset]);
        offset ++;
        // The cast keeps only the low 8 bits, e.g. UNIT_AMERICAN gives 0x02.
        sendBuff[offset] = (byte) unit;
        offset ++;
        System.arraycopy(mdbPos, 0, sendBuff, offset, mdbPos.length);
        offset += mdbPos.length;
        sendBuff[offset] = 0;
        offset ++;
        System.arraycopy(linkDirPos, 0, sendBuff, offset, linkDirPos.length);
        offset += linkDirPos.length;
        // Low 8 bits only, e.g. 258 is written as 0x02.
        sendBuff[offset] = (byte) productMacroType;
        offset ++;
        System.arraycopy(vinPos, 0, sendBuff, offset, vinPos.length);
        offset += vinPos.length;
        System.arraycopy(vehicleInfoPos, 0, sendBuff, offset, vehicleInfoPos.length);
        offset += vehicleInfoPos.length;
        sendBuff[offset] = 0;
        offset ++;
        sendBuff[offset] = 0;
        offset ++;
        sendBuff[offset] = 0;
        offset ++;
        sendBuff[offset] = 0;
        offset ++;
        // true is written as 1 and false as 0.
        sendBuff[offset] = (byte) (supportCommBox ? 1 : 0);
        offset ++;
        System.arraycopy(linkMenuPos, 0, sendBuff, offset, linkMenuPos.length);
        offset += linkMenuPos.length;
        // Masked to the low 8 bits, so runMode 0x1FF is written as 0xFF.
        sendBuff[offset] = (byte) (runMode & 0xff);
        offset ++;
        System.arraycopy(scanPathPos, 0, sendBuff, offset, scanPathPos.length);
        offset += scanPathPos.length;
        // Most significant byte first, e.g. systemId 0x0102A0FF is written as 01 02 A0 FF; bits
        // above 32 are dropped.
        sendBuff[offset] = (byte) ((systemId & 0xFF000000L) >> 24);
        offset ++;
        sendBuff[offset] = (byte) ((systemId & 0x00FF0000L) >> 16);
        offset ++;
        sendBuff[offset] = (byte) ((systemId & 0x0000FF00L) >> 8);
        offset ++;
        sendBuff[offset] = (byte) ((systemId & 0x000000FFL) >> 0);
        offset ++;
        // Fixed byte 1, not taken from any field.
        sendBuff[offset] = (byte) (1);
        offset ++;
        System.arraycopy(userDirPos, 0, sendBuff, offset, userDirPos.length);
        offset += userDirPos.length;
        sendBuff[offset] = 0;
        offset ++;
        // Masked to its low 8 bits, like runMode.
        sendBuff[offset] = (byte) (supportTopology & 0xff);
        offset ++;

        // Same big-endian layout as systemId, e.g. funcId 70000 (0x00011170) becomes 00 01 11 70.
        sendBuff[offset] = (byte) ((funcId & 0xFF000000L) >> 24);
        offset ++;
        sendBuff[offset] = (byte) ((funcId & 0x00FF0000L) >> 16);
        offset ++;
        sendBuff[offset] = (byte) ((funcId & 0x0000FF00L) >> 8);
        offset ++;
        sendBuff[offset] = (byte) ((funcId & 0x000000FFL) >> 0);
        offset ++;
        System.arraycopy(funcMenuParmPos, 0, sendBuff, offset, funcMenuParmPos.length);
        offset += funcMenuParmPos.length;
        System.arraycopy(xlsFilePos, 0, sendBuff, offset, xlsFilePos.length);
        offset += xlsFilePos.length;
        System.arraycopy(strIDMPos, 0, sendBuff, offset, strIDMPos.length);
        offset += strIDMPos.length;
        // At this point offset equals bufLength whenever the two passes agree.
        return sendBuff;
    }
}
