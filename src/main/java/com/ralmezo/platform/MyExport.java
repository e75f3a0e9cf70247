/*
 * Loads the native "draronex" library when the class is first initialized and exposes its entry
 * points as static methods. A few Java wrappers reshape native results, such as splitting a packed
 * voltage int into a Pair or handing saved message bytes to SharedMessage.readNativeMessage. This
 * class never calls its own private static helpers, so they can only be reached through JNI or
 * reflection; they log, return fixed values, or forward to the single IDiagnoseResult listener.
 * That listener and the dynamic library path are process-wide static state, so their setters must
 * run before the code that reads them.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Pair;

import com.draronex.common.ContextHolder;
import com.draronex.utils.LogUtil;

import java.util.HashMap;

/**
 * Static bridge to the native "draronex" library; every member is static, so the state is per
 * process.
 */
public class MyExport {

    private static boolean IssetContext = false;

    public final static String libscan = "libscan.so";
    public final static String libscan_x64 = "libscan_x64.so";

    //公共协议相关
    public static final int COMM_TYPE_BT = 0x00;
    public static final int COMM_TYPE_TTY = 0x01;
    public static final int COMM_TYPE_WIFI = 0x02;
    public static final int COMM_TYPE_USB = 0x03;
    public static final int COMM_TYPE_SOCKET = 0x04;

    //当前连接类型
    public static int CURRENT_CONNECT_TYPE = COMM_TYPE_BT;

    static {
        // Runs once during class initialization, before any native method here can be called; if
        // the library cannot be loaded, an UnsatisfiedLinkError aborts initialization and later
        // uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("draronex");
    }

    /**
     * Public and not final, so reassigning it changes the tag for every log call in this class
     * that uses TAG.
     */
    public static String TAG = "MyExport";


    /**
     * Public entry to the private native initComm, whose boolean result is returned unchanged.
     */
    public static boolean initConnect(int type, String addr) {
        return initComm(type, addr);
    }


    /**
     * Keeps one listener for the whole process; a new call replaces the previous one, and passing
     * null silences both callbacks, since each checks for null first.
     */
    public static void setDiagnoseResult(IDiagnoseResult Result) {
        diagnoseResult = Result;
    }

    /**
     * Its bytes are what SharedMessage.readNativeMessage parses into a message.
     */
    public static byte[] saveToData() {
        return shareSaveToData();
    }

    public static void restoreFromData(byte[] data) {
        shareRestoreFromData(data);
    }


    /**
     * The native int packs a state flag in its upper 16 bits and the voltage in its lower 16 bits;
     * 0x000104D2 gives (true, 1234) and 0x000004D2 gives (false, 1234).
     */
    public static Pair<Boolean, Short> readVehicleVoltage() {
        int tmp = shareReadVehicleVoltage();
        // The cast makes low halves above 0x7FFF negative, so 0xFFFF reads as -1.
        short current_voltage = (short) (tmp & 0xFFFF);
        // Any set bit in the upper half counts as true, not just bit 16.
        boolean state = (tmp & 0xFFFF0000) != 0;
        Pair<Boolean, Short> result = new Pair<>(state, current_voltage);
        return result;
    }


    /**
     * Shared by performDiagUpdateInMainThread and onCloseDynamicLibraryComplete; null until
     * setDiagnoseResult is called.
     */
    private static IDiagnoseResult diagnoseResult;


    /**
     * Calls the listener on whichever thread invokes this method; nothing here posts to the main
     * thread.
     */
    private static void performDiagUpdateInMainThread() {
        LogUtil.e("HH", "performDiagUpdateInMainThread onDiagnoseMessage come");
        if (MyExport.diagnoseResult != null) {
            MyExport.diagnoseResult.onDiagnoseMessage();
        }
    }


    /**
     * Needs ContextHolder to already hold a Context, as it is dereferenced directly to reach the
     * app's internal files directory.
     */
    private static String getWritablePath() {
        return ContextHolder.getContext().getFilesDir().getAbsolutePath();
    }


    /**
     * Only logs the progress value; no state changes.
     */
    private static void performDownloadFirmwareUpdateInMainThread(final int p) {
        LogUtil.d(TAG, "bin " + p);
    }

    private static void performDownloadZooUpdateInMainThread(final int p) {
        LogUtil.d(TAG, "zoo.bin " + p);
    }

    /**
     * Returns true for every serial number, whatever setDownloadFirmwareState was given.
     */
    private static boolean getDownloadFirmwareState(String strSeriesNumber) {
        LogUtil.d(TAG, ">>>>>>>>>>>>>>>getDownloadFirmwareState ");
        return true;
    }

    /**
     * Only logs; nothing is stored, so getDownloadFirmwareState stays true.
     */
    public static void setDownloadFirmwareState(String strSeriesNumber, boolean newstatus) {
        LogUtil.d(TAG, ">>>>>>>>>>>>>>>setDownloadFirmwareState:" + strSeriesNumber + "," + newstatus);
    }


    /**
     * Null until setDynamicLibraryPath runs; getDynamicLibraryPath returns whatever was last
     * stored.
     */
    private static String dynamicLibraryPath;

    private static String getDynamicLibraryPath() {
        LogUtil.d(TAG, "getDynamicLibraryPath:" + dynamicLibraryPath);
        return dynamicLibraryPath;
    }

    public static void setDynamicLibraryPath(String _dynamicLibraryPath) {
        dynamicLibraryPath = _dynamicLibraryPath;
    }


    /**
     * Logs the name and returns null for every input; nothing is copied.
     */
    private static String copyDataFile(final String filename) {
        LogUtil.d(TAG, "copyDataFile:" + filename);
        LogUtil.d(TAG, ">>>>>>>>>>>>>>>copyDataFile ");
        return null;
    }


    private static void writeConsole(String content) {
        LogUtil.i("NativeLevel", content);
    }


    /**
     * Null and empty messages are dropped, since TextUtils.isEmpty covers both; others go to the
     * debug log under TAG and to the info log under "NativeLevel".
     */
    private static void catchCrash(final String crashMessage) {
        if (TextUtils.isEmpty(crashMessage)) {
            return;
        }
        LogUtil.d(TAG, ">>>>>>>>>>>>>>>catchCrash: " + crashMessage);
        LogUtil.i("NativeLevel", crashMessage);
    }


    /**
     * Public, so Java code can also fire onDiagnoseFinish; nothing happens while no listener is
     * set.
     */
    public static void onCloseDynamicLibraryComplete() {
        if (MyExport.diagnoseResult != null) {
            MyExport.diagnoseResult.onDiagnoseFinish();
        }
    }


    /**
     * Maps a VCI type to a flash start address and a block size, which is 1024 for every type.
     */
    private static Pair<Integer, Short> getStartAddressByVciType(final int vciType) {
        int startAddressInt = 0x08002000;
        int size = 1024;
        // Only the low byte is compared, so 0x1285 is treated as 0x85 and yields 0x08008000.
        switch (vciType & 0xFF) {
            case 0x38:
            case 0x3C:
            case 0x83:
                startAddressInt = 0x08002000;
                break;
            case 0x4A:
            case 0x4B:
            case 0x3A:
            case 0x3E:
            case 0x40:
            case 0x7C:
            case 0x81:
            case 0x82:
                startAddressInt = 0x08004000;
                break;
            case 0x85:
                startAddressInt = 0x08008000;
                break;
            case 0x84:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x9C:
            case 0x9D:
            case 0x78:
            case 0x7A:
            case 0x7E:
            case 0x8E:
            case 0x91: {
                startAddressInt = 0x08010000;
                break;
            }
            // Unlisted types keep the 0x08002000 default, the same address as 0x38, 0x3C and 0x83.
            default:
                break;
        }
        return new Pair<Integer, Short>(startAddressInt, (short) size);
    }


    public native static void setComm(final int type);

    public native static void setContext(Context context, AssetManager am);

    public native static void setConsole(final String pathfile);

    public native static void startLog(final String idm);

    public native static void endLog();

    public native static HashMap<String, String> initBox();

    public native static boolean initZoo(final String strSn);

    public native static void shareInit(char state);

    /**
     * Private, so Java callers reach it through initConnect.
     */
    private native static boolean initComm(final int type, final String address);

    public native static void closeComm(int device);

    public native static boolean shareSwtichCommSpeed(int speed);

    public native static void closeDynamicLibrary();

    public native static boolean loadDynamicLibrary(String fileName);

    public native static boolean loadDynamicLibraryX64(String fileName);

    public native static char shareGetType();

    public native static void shareSetInfo(final String info);

    public native static void shareSetTitle(final String title);

    public native static void shareSetTotal(long size);

    public native static long shareGetTotal();

    public native static void shareIncCount();

    public native static void shareSetCount(int count);

    public native static int shareGetCount();

    public native static void shareSetIndex(int index);

    public native static int shareGetIndex();

    public native static void shareSetFocus(int index);


    public native static void shareResetPtr();

    public native static int shareGetFocus();

    public native static void shareSetSel(int index);

    public native static int shareGetSel();

    public native static void shareSetState(char state);

    public native static char shareGetState();

    public native static void shareSetFlag(char flag);

    public native static char shareGetFlag();

    public native static void shareSetMark(char mark);

    public native static char shareGetMark();

    public native static void shareSetButton(char button);

    public native static char shareGetButton();

    /**
     * Implemented in Java, not natively; returns 0 for any file name without reading it.
     */
    public static short getVciFileVersion(String fileName) {
        return 0;
    }

    public native static short shareGetVciVersion();

    public native static void shareAddBinary(byte[] data);

    public native static void shareAddWord(int i);

    public native static void shareAddChar(char c);

    public native static void shareAddFloat(float f);

    public native static void shareAddDWord(long d);


    public native static byte[] shareGetBinary();

    public native static int shareGetWord();

    public native static char shareGetChar();

    public native static float shareGetFloat();

    public native static long shareGetDWord();

    public native static String shareGetString();

    public native static String shareGetTitle();

    public native static String shareGetInfo();

    public native static void shareSetAppName(String appName);

    public native static int shareShow();

    public native static void shareAfterDiagUpdate();

    public native static void afterDiagUpdate();

    /**
     * Private; saveToData is its only route from outside this class.
     */
    private static native byte[] shareSaveToData();

    private static native void shareRestoreFromData(byte[] data);


    public native static void shareTerminate();

    public native static byte shareGetVciType();

    public native static boolean shareCloseSmartEnter();

    public native static void shareLock();


    public native static void shareUnlock();

    public native static String getDiagPath(String cdst);

    public native static void clearCheckAutoResult();

    public native static String getCheckAutoResult();

    public native static void parseCheckAutoErrCode();

    public native static void parseCheckAutoTroubleCode();

    public native static void feedbackScanResult(final String code, final String type, final String brand,
            final String model, long id, final String path, final String extra);


    public native static void ignoreDownloadVci(boolean flag);

    public native static boolean shareForceDownloadVci(byte vciType, String path);

    public native static short[] shareReadPinVoltage();

    /**
     * Returns the packed value that readVehicleVoltage splits into flag and voltage.
     */
    private static native int shareReadVehicleVoltage();

    public native static boolean shareIsLocked();

    public native static String getLogPath();

    public native static boolean shareOpenSmartEnter();

    public native static boolean shareSmartEnterOnce();

    // 无校验
    public static final String TTY_PARITY_NONE = "NONE";
    // 奇校验
    public static final String TTY_PARITY_ODD = "ODD";
    // 偶校验
    public static final String TTY_PARITY_EVEN = "EVEN";
}
