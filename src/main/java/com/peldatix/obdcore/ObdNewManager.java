/*
 * Wraps one ObdImplment engine in a lazily created singleton and drives it through three nested
 * layers: the engine instance (initObd/destroyObd), a device session (enterDevice/exitDevice) and
 * a vehicle system session (enterSystem/exitSystem), each tracked by its own success flag.
 * Teardown runs from the inside out: destroyObd calls exitDevice, which calls exitSystem, so each
 * inner session is closed before the layer beneath it. connect prepares the engine, applies the
 * cached language and unit, then starts the Bluetooth link and records each link event in
 * mBleState. The remaining methods each issue one read or command through the engine (values by
 * identifier, trouble codes, freeze frames, readiness, firmware checks) and turn the raw arrays
 * into strings, integers, pairs or item lists, falling back to empty or zero results when the
 * engine returns nothing.
 */
package com.peldatix.obdcore;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdbluetooth.LogSpecial;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.common.ContextHolder;
import com.draronex.common.FileMD5;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObdNewManager {

    public final static String TAG = "ObdManager";


    /**
     * Selects the new-VCI path: when it is set, enterSystem skips protocol negotiation, and the
     * firmware check, download and version read pass or use different parameters and offsets. Only
     * setNewVci changes it, and that method also caches the flag under the MAC address so
     * enterSystem can recover it from ACache.
     */
    private boolean isNewVci;
    /**
     * Empty until setMacAddr is called; connect refuses to start while it is empty.
     */
    private String mStrMacAddr = "";

    public boolean isNewVci() {
        return isNewVci;
    }

    /**
     * Stores the flag as the string "true" or "false" under the MAC address before updating the
     * field; enterSystem compares that cached string with "true" for the bound device, so the
     * marking outlives this instance.
     */
    public void setNewVci(boolean newVci,String macAddr) {
        ACache.get(ContextHolder.getContext()).put(macAddr,newVci+"");
        isNewVci = newVci;
    }

    public String getMacAddr() {
        return mStrMacAddr;
    }

    public void setMacAddr(String strMacAddr) {
        mStrMacAddr = strMacAddr;
    }

    /**
     * True once createObd has succeeded; destroyObd only tears the engine down while this is set,
     * and getObdImplment logs an error while it is false.
     */
    private boolean mIsInitObdSuccess = false;
    /**
     * Guards createDevice so it runs once per device session; exitDevice clears it.
     */
    private boolean mIsInitDeviceSuccess = false;
    /**
     * Set when negotiation returned a non-zero protocol type; while set, enterSystem skips
     * negotiation and keeps the earlier mObdTypeCurrent. exitSystem clears it.
     */
    private boolean mIsEnterSystemSuccess = false;
    /**
     * Last language applied successfully to the engine; changeLanguage returns early when the
     * requested one matches. exitSystem and exitDevice reset it to empty so the next
     * changeLanguage call applies the language again.
     */
    private String mCurrentLanguage = "";
    private String mCurrentUnit = "";
    private ObdImplment mObdImplment;
    /**
     * Protocol type from the last negotiation; 0 means no protocol was found.
     */
    private int mObdTypeCurrent = 0;
    // 1 connected, 2 disconnected, 3 timeout, 4 error
    private AtomicInteger mBleState = new AtomicInteger(0);

    /**
     * Does nothing; teardown happens through disconnect or destroyObd.
     */
    public void close(){
    }



    /**
     * Tears the engine down when the object is collected; since the singleton is held in a static
     * field, this only runs once that reference is no longer reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        destroyObd();
        super.finalize();
    }

    /**
     * Binds the context only the first time, then creates the engine unless it already reports a
     * connection. When it is already connected the flag is returned unchanged, so the caller sees
     * the result of the earlier createObd.
     */
    private synchronized boolean initObd(Context context){
        if(mObdImplment.getContent() == null){
            mObdImplment.setContent(context);
        }
        if(!mObdImplment.isObdConnect()){
            mIsInitObdSuccess = mObdImplment.createObd();
            LogUtil.d(TAG, "initObd....." + mIsInitObdSuccess);
        }
        return mIsInitObdSuccess;
    }

    /**
     * Calls exitDevice outside the lock first, and that call exits the system, so both sessions
     * are closed before the engine is destroyed; the flag check turns a second call into a no-op.
     */
    public void destroyObd(){
        exitDevice();
        synchronized (this){
            if(mIsInitObdSuccess){
                LogUtil.d(TAG, "destroyObd.....");
                mObdImplment.destroyObd();
                mIsInitObdSuccess = false;
            }
        }
    }

    /**
     * Returns the engine even when it was never created or the link is down; those cases are only
     * logged, so callers must check state themselves.
     */
    public ObdImplment getObdImplment(){
        if(!mIsInitObdSuccess){
            Log.e(TAG, ">>>>>>>>>>>未创建createObd,错误的调用");
        }

        if(!BleConnector.getInstance().isConnected()){
            Log.e(TAG, ">>>>>>>>>>>蓝牙未连接,错误的调用");
        }

        return mObdImplment;
    }


    /**
     * Formats the voltage to two decimal places, e.g. 12.3456 becomes "12.35".
     */
    private DecimalFormat df = new DecimalFormat("0.00");


    /**
     * Private, so getInstance is the only way to obtain the manager; the engine wrapper is created
     * here and not replaced anywhere in this class.
     */
    private ObdNewManager(){
        mObdImplment = new ObdImplment();
    }

    private static ObdNewManager mObdManager;
    /**
     * Creates the singleton on the first call under the class lock; the second null check stops
     * two threads that both passed the first check from building two instances.
     */
    public static ObdNewManager getInstance(){
        if(mObdManager == null){
            synchronized (ObdNewManager.class){
                if(mObdManager == null){
                    mObdManager = new ObdNewManager();
                }
            }
        }
        return mObdManager;
    }

    //切换语言
    public boolean changeLanguage(Context context, String strLang, String strUnit){
        // A null context fails, and the language stays as it was.
        if(context == null){
            return false;
        }
        // Without an engine instance there is nothing to switch yet; connect applies the saved
        // language when it creates one.
        if(!mObdImplment.isObdConnect()){
            return true;
        }
        // Unknown language codes fall back to EN and the unit is forced to ME, so the engine only
        // receives codes from the fixed list.
        strLang = checkLangAvailable(strLang);
        strUnit = checkUnitAvailable(strUnit);

        // Comparing only the language is enough here because the unit is always ME after
        // checkUnitAvailable.
        if(TextUtils.equals(strLang, mCurrentLanguage)){
            return true;
        }

        // Version string bundled in the app assets, compared below with the copy already unpacked
        // into internal storage.
        String strDataAssetsVer = AssetsFileHelper.readStringFromAssetsFile(context, "obddata/version.txt");

        File fLocalVerFile = new File(context.getFilesDir() + "/obddata/version.txt");
        // Defaults to "0", so when the local version file is missing, any bundled version that
        // sorts above "0" triggers a fresh copy.
        String strDataLocalVer = "0";

        // Only the first line of the file is read as the version.
        if(fLocalVerFile.exists() && fLocalVerFile.isFile()){
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(fLocalVerFile)));
                strDataLocalVer = br.readLine();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Default data directory; it is replaced only when the assets copy runs and returns.
        String strDataDir = context.getFilesDir() + "/obddata/";
        try {
            // Versions are compared as strings, not numbers: assets "10" against local "9" gives a
            // negative result, since '1' sorts before '9', and so no copy is made. Any failure
            // during the copy is swallowed and the engine is pointed at the existing directory.
            if(strDataAssetsVer.compareTo(strDataLocalVer) > 0){
                //源asset目录下版本号高,直接覆盖
                strDataDir = AssetsFileHelper.copyDirFromAssets(context, "obddata");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current language and unit are recorded only on success, so a failed switch is tried
        // again on the next call.
        if(mObdImplment.changeLanguage(strLang,strUnit,  strDataDir)){
            mCurrentLanguage = strLang;
            mCurrentUnit = strUnit;
            return true;
        }
        return false;
    }

    /**
     * Ignores its argument and always returns "ME".
     */
    private String checkUnitAvailable(String strUnit) {
        return "ME";
    }

    /**
     * Passes the listed two-letter codes through unchanged and maps anything else, including null,
     * to "EN"; for example "CN" stays "CN" while "zh" becomes "EN".
     */
    private String checkLangAvailable(String strLang) {
        if(TextUtils.equals(strLang, "AR")){
            return strLang;
        }else if(TextUtils.equals(strLang, "CN")){
            return strLang;
        }else if(TextUtils.equals(strLang, "DE")){
            return strLang;
        }else if(TextUtils.equals(strLang, "EN")){
            return strLang;
        }else if(TextUtils.equals(strLang, "ES")){
            return strLang;
        }else if(TextUtils.equals(strLang, "FI")){
            return strLang;
        }else if(TextUtils.equals(strLang, "FR")){
            return strLang;
        }else if(TextUtils.equals(strLang, "IT")){
            return strLang;
        }else if(TextUtils.equals(strLang, "JA")){
            return strLang;
        }else if(TextUtils.equals(strLang, "KR")){
            return strLang;
        }else if(TextUtils.equals(strLang, "PL")){
            return strLang;
        }else if(TextUtils.equals(strLang, "PT")){
            return strLang;
        }else if(TextUtils.equals(strLang, "RU")){
            return strLang;
        }else if(TextUtils.equals(strLang, "TW")){
            return strLang;
        }else if(TextUtils.equals(strLang, "VN")){
            return strLang;
        }else if(TextUtils.equals(strLang, "KO")){
            return strLang;
        }else if(TextUtils.equals(strLang, "TR")){
            return strLang;
        }else
            return "EN";
    }

    //进入设备
    private synchronized void enterDevice(){
        // Creates the device session once; a failed createDevice leaves the flag false, so the
        // next call tries again.
        if(!mIsInitDeviceSuccess){
            mIsInitDeviceSuccess = mObdImplment.createDevice();
            LogUtil.d(TAG, "enterDevice....." + mIsInitDeviceSuccess);
        }
    }

    /**
     * Exits the system session first, then destroys the device and clears the language so
     * changeLanguage applies it again for the next session. The system step and the device step
     * each take the lock separately.
     */
    private void exitDevice(){
        exitSystem();
        synchronized (this){
            if(mIsInitDeviceSuccess){
                LogUtil.d(TAG, "destroyDevice.....");
                mObdImplment.destroyDevice();
                mCurrentLanguage = "";
                mIsInitDeviceSuccess = false;
            }
        }
    }

    /**
     * Returns the protocol type, or 0 when there is none. If the engine is not connected, it is
     * first rebuilt from the application context with the cached language and unit, as connect
     * does. When neither the field nor the cache marks the bound device as a new VCI, a protocol
     * is negotiated (one retry on 0), an ECU is entered, the application's box info is refreshed
     * and, if logging is enabled, the session is logged and a diagnostic dump is queued. Otherwise
     * the engine reports the vehicle protocol and an ECU is entered when it is non-zero.
     */
    public synchronized int enterSystem(int iObdType){
        // Goes through getObdImplment, so when the engine was never created this also logs an
        // error before the rebuild.
        if(!getObdImplment().isObdConnect()){
            MainApplication application = MainApplication.getInstance();
            boolean isSuc = initObd(application);
            if(isSuc){
                isSuc = changeLanguage(application, ACache.get(application).getAsString("key_save_Locale"),ACache.get(application).getAsString("key_setting_unit"));
                if(isSuc){
                    enterDevice();
                }
            }
        }
        // Reads the new-VCI flag back from the cache under the bound device's address, so a device
        // marked earlier through setNewVci is recognised even while the field is false.
        BluetoothDevice device = BleConnector.getInstance().getmBluetoothDevice();
        String cacheIsNewVci="";
        boolean setnewVci = false;
        if(device != null){
            cacheIsNewVci =  ACache.get(ContextHolder.getContext()).getAsString(device.getAddress());
            if(!TextUtils.isEmpty(cacheIsNewVci)&&cacheIsNewVci.equals("true")){
                setnewVci = true;
            }
        }
        // Either source marking the device as a new VCI sends control to the else branch.
        if(!isNewVci&&!setnewVci){

            // This one flag gates every logging step below, including whether a logging callback
            // is passed to the engine at all.
            boolean logEnable = LogSpecial.getInstance().isEndRecording();

            //记录日志
            if(logEnable){
                LogSpecial.getInstance().beginRecordLogCmd();
            }
            // Negotiation runs only when no system is entered yet; otherwise the earlier
            // mObdTypeCurrent is kept.
            if(!mIsEnterSystemSuccess){
                iObdType = mObdImplment.enterSystem(iObdType,logEnable?LogSpecial.getInstance().getICallback():null);
                if(iObdType != 0){
                    mIsEnterSystemSuccess = true;
                }else{
                    mIsEnterSystemSuccess = false;
                }
                if(!mIsEnterSystemSuccess){
                    //再尝试一次
                    iObdType = mObdImplment.enterSystem(iObdType,logEnable?LogSpecial.getInstance().getICallback():null);
                    if(iObdType != 0){
                        mIsEnterSystemSuccess = true;
                    }else{
                        mIsEnterSystemSuccess = false;
                    }
                }
                LogUtil.d(TAG, "enterSystem.....iObdType=" + iObdType + "," +mIsEnterSystemSuccess);
                // Stored even when 0, so after a failed negotiation the protocol logged below is
                // the engine's name for type 0.
                mObdTypeCurrent = iObdType;
            }

            //记录日志
            if(logEnable){
                // Logs the link state last recorded by the connect callbacks and the name of the
                // negotiated protocol.
                LogSpecial.getInstance().setBtState(BleState2String(mBleState.get()));
                LogSpecial.getInstance().setProtocol(ObdImplment.obdTypeName(mObdTypeCurrent));
                LogSpecial.getInstance().writeLog("【BTState】", BleState2String(mBleState.get()));
                LogSpecial.getInstance().writeLog("【Protocol】", ObdImplment.obdTypeName(mObdTypeCurrent));
            }

            // An ECU is entered only after a successful negotiation.
            if(mIsEnterSystemSuccess){
                enterEcu(logEnable?LogSpecial.getInstance().getICallback():null);
            }

            // Box info is refreshed on every call of this path; getBoxInfo leaves its fields empty
            // when the link is down.
            MainApplication.getInstance().boxInfo =  getInstance().getBoxInfo();
            //记录日志
            if(logEnable){
                byte[] kwData = mObdImplment.getKwData(LogSpecial.getInstance().getICallback());
                if(kwData == null){
                    LogSpecial.getInstance().writeLog("【KwData】", "");
                }else{
                    // A 7-byte reply is shown as three hex bytes followed by a big-endian 32-bit
                    // rate built from bytes 3 to 6; for example 00 00 00 00 00 25 80 gives "00 00
                    // 00 bps=9600", since 0x2580 is 9600. Replies of any other length are logged
                    // raw.
                    if(kwData.length == 7){
                        String strVal = String.format("%02X ", kwData[0]);
                        strVal += String.format("%02X ", kwData[1]);
                        strVal += String.format("%02X ", kwData[2]);
                        int iVal = (kwData[3] & 0xFF);
                        iVal = (iVal << 8) | (kwData[4] & 0xFF);
                        iVal = (iVal << 8) | (kwData[5] & 0xFF);
                        iVal = (iVal << 8) | (kwData[6] & 0xFF);
                        strVal += "bps=" + iVal;
                        LogSpecial.getInstance().writeLog("【KwData】", strVal);
                    }else{
                        LogSpecial.getInstance().writeLog("【KwData】", kwData);
                    }
                }
                // The VIN, trouble code and data stream dump runs as the task handed to submitLog,
                // and that task ends the recording as its last step.
                LogSpecial.getInstance().submitLog(()->{
                    String strVin = readVin(LogSpecial.getInstance().getICallback());
                    LogSpecial.getInstance().writeLog("【VIN】", strVin);
                    LogSpecial.getInstance().setVin(strVin);

                    // Codes from modes 03, 07 and 0A are merged and then passed through a HashSet,
                    // so a code reported by several modes appears once, in no fixed order.
                    Pair<Integer, List<String>> mile03 = readTrobleCodeAmount((byte) 0x03, LogSpecial.getInstance().getICallback());
                    Pair<Integer, List<String>> mile07 = readTrobleCodeAmount((byte) 0x07, LogSpecial.getInstance().getICallback());
                    Pair<Integer, List<String>> mile0A = readTrobleCodeAmount((byte) 0x0A, LogSpecial.getInstance().getICallback());
                    List<String> listCodes = new ArrayList<>();
                    listCodes.addAll(mile03.second);
                    listCodes.addAll(mile07.second);
                    listCodes.addAll(mile0A.second);
                    Set<String> setCode = new HashSet<>();
                    for(String str: listCodes){
                        setCode.add(str);
                    }
                    listCodes.clear();
                    listCodes.addAll(setCode);
                    // Descriptions are looked up with the zh-CN locale whatever the app language
                    // is, and the maintainer is closed before its results are used.
                    String sDbPath = DatabaseManager.installDatabase(MainApplication.getInstance());
                    DatabaseMaintainer dbMt = new DatabaseMaintainer("zh-CN", sDbPath);

                    String[] troubleCode = new String[listCodes.size()];
                    listCodes.toArray(troubleCode);
                    List<OBDModel> modelList = dbMt.getRecordsByProtocolCodes(troubleCode, 0);
                    dbMt.close();
                    StringBuilder detailBuilder = new StringBuilder(512);
                    detailBuilder.append("count=");
                    detailBuilder.append(modelList.size());
                    detailBuilder.append("\r\n");
                    int iCount = 0;
                    for(OBDModel model: modelList){
                        // Entries are numbered from 1, and each one lists code, system and
                        // subsystem separated by tabs.
                        detailBuilder.append("第" + (++iCount) + "条: ");
                        detailBuilder.append(model.getCode() + "\t");
                        detailBuilder.append(model.getSystem() + "\t");
                        detailBuilder.append(model.getSubSystem() + "\r\n");
                    }
                    LogSpecial.getInstance().writeLog("【TroubbleCode】", detailBuilder.toString());


                    // Only item names are logged; the flow list is queried without image items, so
                    // no values are read here.
                    List<ObdDataItems> listFlow = queryFlowListItem(LogSpecial.getInstance().getICallback(), false);
                    detailBuilder = new StringBuilder(512);
                    detailBuilder.append("count=");
                    detailBuilder.append(listFlow.size());
                    detailBuilder.append("\r\n");
                    iCount = 0;
                    for(ObdDataItems listItem: listFlow){
                        detailBuilder.append("第" + (++iCount) + "条: ");
                        detailBuilder.append(listItem.text + "\r\n");
                    }
                    LogSpecial.getInstance().writeLog("【DataStream】", detailBuilder.toString());
                    LogSpecial.getInstance().endRecordLogCmd();
                });
            }
            return iObdType;
        }else{

            // New-VCI path: there is no negotiation and no logging setup, and
            // mIsEnterSystemSuccess and mObdTypeCurrent stay as they were.
            int iVehicleProt = getObdImplment().GetVehicleProt();
            //new_vci
            if(iVehicleProt != 0){
                enterEcu(LogSpecial.getInstance().getICallback());
            }
            return iVehicleProt;

        }
    }

    /**
     * Synchronized with enterSystem, so an exit cannot run in the middle of a negotiation;
     * clearing the language makes changeLanguage apply it again after the next entry.
     */
    public synchronized void exitSystem(){
        if(mIsEnterSystemSuccess){
            LogUtil.d(TAG, "exitSystem.....");
            mObdImplment.exitSystem(null);
            mIsEnterSystemSuccess = false;
            mCurrentLanguage = "";
        }
    }

    /**
     * Selects the ECU with the smallest identifier, treating each int as unsigned 32-bit, and
     * returns false when the engine gives no list. For example ids 5 and -2 become 5 and
     * 4294967294, so 5 is chosen rather than -2.
     */
    private boolean enterEcu(ObdImplment.ICallback call){
        int[] ecuList = mObdImplment.getEcuList(call);
        if(ecuList == null){
            LogUtil.i(TAG,"get ecu list is false");
            return false;
        }

        long[] longEcuList = new long[ecuList.length];
        for (int i = 0; i < ecuList.length; i++) {
            // Widening with the mask stops the sign bit from spreading into the upper 32 bits.
            longEcuList[i] = (long) ecuList[i] & 0xFFFFFFFFL;
        }

        // Starting at the largest unsigned 32-bit value means an empty list selects 0xFFFFFFFF,
        // which the cast below turns into -1.
        long min_first = 0xff_ff_ff_ffL;
        for(int i = 0; i < longEcuList.length ; i ++){
            if(longEcuList[i] < min_first){
                min_first = longEcuList[i];
            }
        }

        // Casting back to int restores the original bit pattern for the engine.
        return mObdImplment.setCurEcuId((int) min_first, call);
    }

    public int getObdTypeCurrent() {
        return mObdTypeCurrent;
    }

    /**
     * Overrides the stored protocol without touching mIsEnterSystemSuccess.
     */
    public void setObdTypeCurrent(int mObdTypeCurrent) {
        this.mObdTypeCurrent = mObdTypeCurrent;
    }

    /**
     * Refuses to start without a MAC address and reports that through cb. When the engine is
     * created, the cached language and unit must apply or the attempt stops before Bluetooth
     * starts; if engine creation fails, Bluetooth is started anyway. The wrapper callback records
     * each outcome in mBleState before forwarding it to cb.
     */
    public void connect(final Context context, final BleConnector.BleCallback cb){
        if(TextUtils.isEmpty(getMacAddr())){
            BleConnector.getInstance().debugLog("APPLog","BluetoothMessage connect error 蓝牙地址为空,无法连接");
            cb.onBleError("蓝牙地址为空,无法连接");
            return;
        }
            boolean isSuc = initObd(context);
        if(isSuc){
            isSuc = changeLanguage(context, ACache.get(context).getAsString("key_save_Locale"),ACache.get(context).getAsString("key_setting_unit"));
            if(!isSuc){
                cb.onBleError("语言或单位设置有问题，无法进入ECU");
                BleConnector.getInstance().debugLog("APPLog","BluetoothMessage connect error 语言或单位设置有问题，无法进入ECU");
                return;
            }
            enterDevice();
        }

        // A new wrapper callback is registered on every connect call.
        BleConnector.getInstance().initConstructor(context, getMacAddr());
        BleConnector.getInstance().addBleCallback(new BleConnector.BleCallback() {
            @Override
            public void onConnected() {
                mBleState.set(1);

                cb.onConnected();
            }

            @Override
            public void onDisconnected() {
                // Sessions are closed before the state changes and the caller is told, so by the
                // time cb.onDisconnected runs they have already ended.
                exitDevice();
                mBleState.set(2);
                cb.onDisconnected();
            }

            @Override
            public void onConnectTimeout() {
                mBleState.set(3);
                cb.onConnectTimeout();
            }

            // UUID events pass straight through and leave mBleState unchanged.
            @Override
            public void onFoundUuid(int mtu) {
                cb.onFoundUuid(mtu);
            }

            @Override
            public void onNotFoundUuid() {
                cb.onNotFoundUuid();
            }

            @Override
            public void onBleError(String strErrMsg) {
                mBleState.set(4);
                cb.onBleError(strErrMsg);
            }
        });
        BleConnector.getInstance().start();
    }

    /**
     * Closes the system and device sessions before stopping the link; the engine itself is not
     * destroyed here.
     */
    public void disconnect(){
        exitDevice();
        BleConnector.getInstance().stop();
    }

    /**
     * Reads one mode 2 value for a single identifier and returns the first string, or an empty
     * string when the engine returns nothing; the string readers below follow the same pattern
     * with other identifiers.
     */
    public String getCoolantTemperature() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3067}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }
    public String getCoolantTemperature2() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-2969}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    /**
     * Formats whatever float the engine returns; unlike the string readers, there is no empty
     * fallback.
     */
    public String readVoltage() {
        float obdVoltage = mObdImplment.getVoltage(null);
        return String.valueOf(df.format(obdVoltage));
    }

    /**
     * Plain holder whose fields start as empty strings, so they stay empty when getBoxInfo skips
     * the reads.
     */
    public static class BoxInfo{
        public String strVoltage = "";
        public String strVersion = "";
        public String strSn = "";
        public String strStatus = "";
    }

    public BoxInfo getBoxInfo() {
        BoxInfo box = new BoxInfo();

        if(mObdImplment != null && BleConnector.getInstance().isConnected()){
            box.strSn = mObdImplment.getSerialNo(null);
            box.strVersion = mObdImplment.getSoftVer(null);
            // The status byte is masked to 0-255 before formatting; for example a byte of -1 gives
            // "255".
            box.strStatus = String.valueOf(mObdImplment.getStatus(null) & 0xFF) ;
        }
        return box;
    }
    /**
     * Maps the mBleState codes to log labels; 0, the initial value, and any other unlisted code
     * give "unknow".
     */
    private String BleState2String(int iState){
        String strState = "unknow";
        switch (iState){
            case 1:
                strState = "connected";
                break;
            case 2:
                strState = "disconnected";
                break;
            case 4:
                strState = "connect error";
                break;
            case 3:
                strState = "conntect timeout";
                break;
        }
        return strState;
    }

    /**
     * Returns -1 when the path is null or its MD5 cannot be computed; otherwise it passes the
     * digest, the file length and the new-VCI flag to the engine and returns the engine's result
     * unchanged.
     */
    public int isNeedUpdateFirmware(String filePath) {
        if(filePath == null ){
            return -1;
        }
        File f = new File(filePath);
        byte[] host = FileMD5.getFileMD5(f);
        if(host == null ){
            return -1;
        }
        return mObdImplment.checkUpdateBinFile(host,null,(int) f.length(),isNewVci,null);
    }

    public interface DownloadFileProgressListener{
        void progress(double progress);
        void isSuccess(boolean isSuc);
    }

    /**
     * Registers a progress callback that divides the transferred count by the file size, so 51200
     * of 102400 bytes reports 0.5. It then waits for the download call and reports its boolean
     * result once. A missing or empty file gives a size of 0, which makes progress infinite or
     * NaN.
     */
    public void downloadFirmware(final String filePath, final DownloadFileProgressListener progressListener) {
        File se = new File(filePath);
        int mTotalByte = (int) se.length();
        mObdImplment.setDownloadCallback((s,l) ->{
            progressListener.progress(1.0 * l / mTotalByte);
        });
        progressListener.isSuccess(mObdImplment.downloadFirmware(filePath,isNewVci,null));
    }

    /**
     * Reads a fixed-length block whose offset and length depend on the new-VCI flag: 19 bytes at
     * 348, or 21 bytes at 0x520 (1312). The bytes are decoded with the platform charset, a file
     * shorter than the range leaves trailing zero characters, and any error yields an empty
     * string.
     */
    public String readBinFileVersion(String filename){
        try {
            RandomAccessFile rfile = new RandomAccessFile(filename, "rw");
            byte[] buf = null;
            if (!isNewVci) {
                 rfile.seek(348);
                 buf = new byte[19];
                 rfile.read(buf);
            }else {
                rfile.seek(0x520);
                buf = new byte[21];
                rfile.read(buf);
            }
            return new String(buf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public String getRpm() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3060}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    public String getInAirTemperature(){
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3057}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    /**
     * Success depends on isCanProt: when it is true, a reply is required and its first byte must
     * be 0x44; otherwise a missing reply also counts as success.
     */
    public boolean clearTroubleCode() {
        byte[] bRet = mObdImplment.clearTroubleCode(null);
        boolean isSuccess;
        if (mObdImplment.isCanProt(null)) {
            isSuccess = bRet != null && bRet[0] == 0x44;
        } else {
            isSuccess = bRet == null || bRet[0] == 0x44;
        }
        return isSuccess;
    }

    public boolean isCanProt(){
        return mObdImplment != null ? mObdImplment.isCanProt(null) : false;
    }

    public int clearCodeTime() {
        // Integer readers return 0 both when nothing is read and when the text does not parse, so
        // 0 has two meanings; cleardMileage below reports success separately in its pair.
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-2994}, null);
        if(strArray != null && strArray.length > 0){
            try {
                return Integer.parseInt(strArray[0]);
            } catch (Exception ex) {}
        }
        return 0;
    }

    /**
     * Returns (true, value) only when the first string parses as an int; for example "1234" gives
     * (true, 1234), while "12.5" or no data give (false, 0).
     */
    public Pair<Boolean, Integer> cleardMileage() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3023}, null);
        if(strArray != null && strArray.length > 0){
            try {
                return new Pair<>(true, Integer.parseInt(strArray[0]));
            } catch (Exception ex) {}
        }
        return new Pair<>(false, 0);
    }

    public String engineLoad() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3068}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    public int engineRuntime() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3041}, null);
        if(strArray != null && strArray.length > 0){
            try {
                return Integer.parseInt(strArray[0]);
            } catch (Exception ex) {}
        }
        return 0;
    }

    /**
     * Copies the engine's code array into a list and pairs it with the size; a null array gives
     * (0, empty list).
     */
    public Pair<Integer, List<String>> readTrobleCodeAmount(final byte mode, ObdImplment.ICallback call) {
        int amount = 0;
        List<String> listCode = new ArrayList<>();
        String[] codeList = mObdImplment.readTroubleCode(mode, call);
        if(codeList != null){
            for(int i=0;i < codeList.length; i++){
                listCode.add(codeList[i]);
            }
        }
        amount = listCode.size();
        return new Pair<>(amount,listCode);
    }

    /**
     * Two-step read: the first step fetches raw values for the mode, and the second decodes them
     * using the make byte. The callback argument is not forwarded, so both steps run with null.
     */
    public Pair<Integer, List<String>> readTrobleCodeAmount(final byte mode,final byte make, ObdImplment.ICallback call) {
        LogUtil.e("ReadCodeAmount",">>>>"+String.valueOf(mode));
        LogUtil.e("ReadCodeAmount",">>>>"+String.valueOf(make));
        Pair<Boolean, short[]> shortPair = readTroubleCodeAmountBefore(mode, null);
        Pair<Integer, List<String>> amountPair = readTrobleCodeAmountAfter(make, shortPair.second, null);
        return amountPair;
    }

    /**
     * Pairs the raw shorts with the engine's isCustomDtc result for them; the shorts are returned
     * as received.
     */
    public Pair<Boolean, short[]> readTroubleCodeAmountBefore(final byte mode, ObdImplment.ICallback call) {
        short[] shorts = mObdImplment.readTroubleCodeBefore(mode, call);
        Boolean b = mObdImplment.isCustomDtc(shorts);
        return new Pair<>(b,shorts);
    }

    /**
     * Same list-and-count shape as the single-step read, but decodes the given shorts for the
     * given make byte.
     */
    public Pair<Integer, List<String>> readTrobleCodeAmountAfter(final byte maker,final short[] shorts, ObdImplment.ICallback call) {
        int amount = 0;
        List<String> listCode = new ArrayList<>();
        String[] codeList = mObdImplment.readTroubleCodeAfter(maker,shorts,call);
        if(codeList != null){
            for(int i=0;i < codeList.length; i++){
                listCode.add(codeList[i]);
            }
        }
        amount = listCode.size();
        return new Pair<>(amount,listCode);
    }

    public String airFlow() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3056}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    public String intakeMap() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3061}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    public int getMilOnMileage() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3039}, null);
        if(strArray != null && strArray.length > 0){
            try {
                return Integer.parseInt(strArray[0]);
            } catch (Exception ex) {}
        }
        return 0;
    }

    public int getMilOnTime() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-2995}, null);
        if(strArray != null && strArray.length > 0){
            try {
                return Integer.parseInt(strArray[0]);
            } catch (Exception ex) {}
        }
        return 0;
    }

    /**
     * Uses mode 1 rather than mode 2 and forwards the callback, so the log task in enterSystem can
     * record this traffic.
     */
    public String readVin(ObdImplment.ICallback call) {
        String[] strArray = mObdImplment.getValueByPid((byte) 1, new short[]{-2046}, call);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    public String getRemainl() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3025}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    public String getVSS() {
        String[] strArray = mObdImplment.getValueByPid((byte) 2, new short[]{-3059}, null);
        if(strArray != null && strArray.length > 0){
            return strArray[0];
        }
        return "";
    }

    /**
     * Reads the raw reply for 0xF401 in mode 2 and returns the top bit of its third byte; for
     * example a reply 41 01 83 gives true because 0x83 has bit 7 set. Replies of two bytes or
     * fewer give false.
     */
    public boolean getTroubleLightState(){
        byte[][] strArray = mObdImplment.readValue((byte) 2, (short) 0xF401, (byte) 0x00, null);
        if(strArray != null && strArray.length > 0 ){
            byte[] data = strArray[0];
            if(data.length > 2 ){
                return  ((byte)data[2] & 0x80) != 0;
            }
        }
        return false;
    }
    /**
     * Same read as getTroubleLightState, but returns the whole first reply; the empty cases return
     * a new empty array rather than null.
     */
    public byte[] getReadystate(){
        byte[][] strArray = mObdImplment.readValue((byte) 2, (short) 0xF401, (byte) 0x00, null);
        if(strArray != null && strArray.length > 0 ){
            byte[] data = strArray[0];
            if(data.length > 0 ){
                return  data;
            }
            return new byte[0];
        }
        return new byte[0];
    }
    /**
     * One list entry built from an engine map; pid and iids identify the entry for later value
     * reads.
     */
    public static class ObdDataItems{
        public String value;//瞬时流
        public String text;
        public String unit;

        //以下为编程相关
        public short pid;
        public byte[] iids;//4位
    }

    /**
     * Turns each engine map into an item and keeps its value. The keys value, text, unit, pid and
     * iids must all be present, and pid must be a Short, because toString and the casts run
     * without checks.
     */
    public List<ObdDataItems> queryReadinessListItem() {
        List<ObdDataItems> listReturn = new ArrayList<>();
        ArrayList<HashMap<String, Object>> listMap = mObdImplment.queryReadinessListItem(null);
        if(listMap == null){
            return listReturn;
        }

        for (int i = 0; i < listMap.size(); i++) {
            HashMap<String, Object> map = listMap.get(i);
            ObdDataItems info = new ObdDataItems();
            info.value = map.get("value").toString();
            info.text = map.get("text").toString();
            info.unit = map.get("unit").toString();
            info.pid = (short) map.get("pid");
            info.iids = (byte[]) map.get("iids");
            listReturn.add(info);
        }
        return listReturn;
    }
    public String getForwardVoltage(){
        // Queries a single 4-byte identifier in mode 2 and returns the first value or an empty
        // string.
        byte[][] iidList = {new byte[]{(byte) 0xF4,0x34,(byte)0x00,(byte)0x00}};
        String[] valueList = mObdImplment.getValueByIid((byte) 2, iidList, null);
        if(valueList != null && valueList.length > 0){
            return valueList[0];
        }
        return "";
    }
    /**
     * Unlike the readiness list, values are left empty here; they can be filled per item with
     * queryFlowItem using the item's iids.
     */
    public List<ObdDataItems> queryFlowListItem(ObdImplment.ICallback call, boolean isAddImageItem) {
        List<ObdDataItems> listReturn = new ArrayList<>();
        ArrayList<HashMap<String, Object>> listMap = mObdImplment.queryFlowListItem(call, isAddImageItem);
        if(listMap == null){
            return listReturn;
        }

        for (int i = 0; i < listMap.size(); i++) {
            HashMap<String, Object> map = listMap.get(i);
            ObdDataItems info = new ObdDataItems();
            info.value = "";
            info.text = map.get("text").toString();
            info.unit = map.get("unit").toString();
            info.pid = (short) map.get("pid");
            info.iids = (byte[]) map.get("iids");
            listReturn.add(info);
        }

        return listReturn;
    }

    /**
     * Parses a "0xAA,0xBB,0xCC,0xDD" string into four bytes and reads the value in mode 2; a
     * malformed string yields null iids, and queryFlowItem then returns an empty string.
     */
    public String queryThrottleValve(String strIids){
        byte[] iids = ObdItem.convertString2Iids(strIids);
        return queryFlowItem(iids, null);
    }

    /**
     * Only identifiers of exactly 4 bytes are queried; anything else returns an empty string
     * without calling the engine.
     */
    public String queryFlowItem(byte[] iids, ObdImplment.ICallback call){
        if(iids != null && iids.length == 4){
            byte[][] iidList = {iids};
            String[] valueList = mObdImplment.getValueByIid((byte) 2, iidList, call);
            if(valueList != null && valueList.length > 0){
                return valueList[0];
            }
        }
        return "";
    }

    /**
     * Same as the one-argument form, but reads in the given mode instead of mode 2.
     */
    public String queryThrottleValve(String strIids,byte mode){
        byte[] iids = ObdItem.convertString2Iids(strIids);
        return queryFlowItem(iids, null,mode);
    }

    public String queryFlowItem(byte[] iids, ObdImplment.ICallback call,byte mode){
        if(iids != null && iids.length == 4){
            byte[][] iidList = {iids};
            String[] valueList = mObdImplment.getValueByIid(mode, iidList, call);
            if(valueList != null && valueList.length > 0){
                return valueList[0];
            }
        }
        return "";
    }

    /**
     * Checks a mode 3 status reply before listing anything: it must be non-empty, start with 0x42,
     * hold at least five bytes and have byte 3 or byte 4 non-zero. For example 42 00 00 00 00
     * returns an empty list, while 42 00 00 01 00 goes on to list items, whose values are left
     * empty.
     */
    public List<ObdDataItems> queryFreezeListItem() {
        List<ObdDataItems> listReturn = new ArrayList<>();
        byte[] statusList = mObdImplment.readStatus((byte) 3, (byte) 0, null);
        if(statusList == null || statusList.length == 0){
            return listReturn;
        }

        int iCheckIn = 0x42;

        if(statusList[0] != iCheckIn ){
            return listReturn;
        }

        if(statusList.length < 5 ){
            return listReturn;
        }
        if(statusList[3] == 0 && statusList[4] == 0){
            return  listReturn;
        }
        ArrayList<HashMap<String, Object>> listMap = mObdImplment.queryFreezeListItem(null);
        if(listMap == null){
            return listReturn;
        }
        for (int i = 0; i < listMap.size(); i++) {
            HashMap<String, Object> map = listMap.get(i);
            ObdDataItems info = new ObdDataItems();
            info.value = "";
            info.text = map.get("text").toString();
            info.unit = map.get("unit").toString();
            info.pid = (short) map.get("pid");
            info.iids = (byte[]) map.get("iids");
            listReturn.add(info);
        }
        return listReturn;
    }



    /**
     * Reads one item's value in mode 3, the same mode used for the status check in
     * queryFreezeListItem; identifiers must be 4 bytes.
     */
    public String queryFreezeItem(byte[] iids){
        if(iids != null && iids.length == 4){
            byte[][] iidList = {iids};
            String[] valueList = mObdImplment.getValueByIid((byte) 3, iidList, null);
            if(valueList != null && valueList.length > 0){
                return valueList[0];
            }
        }
        return "";
    }

    /**
     * Builds a JSON array with one object per map key, where name is the key and data is that
     * key's value serialised by Gson. Each value must serialise to a JSON array; otherwise the
     * exception ends the loop and the entries added so far are returned.
     */
    public JSONArray queryQueryMode6Item() {
        JSONArray listReturn = new JSONArray();
        try {
            HashMap map = mObdImplment.queryQueryMode6ListItem(null);
            if(map == null){
                return listReturn;
            }
            LogUtil.e("THL", "mode6 -> " + new Gson().toJson(map));
            BleConnector.getInstance().debugLog("APPLog","MODE6 = " + new Gson().toJson(map));
            // The raw map is cast to String keys, and HashMap order decides the order of the
            // entries, so it is not fixed.
            for (String s : (Set<String>) map.keySet()) {
                JSONObject jsonObject= new JSONObject();
                jsonObject.put("name",s);
                jsonObject.put("data",new JSONArray(new Gson().toJson(map.get(s))));
                listReturn.put(jsonObject);
            }
            LogUtil.e("THL", "mode6 -> json= " + listReturn.toString());

        }catch (Exception e){
            e.printStackTrace();
        }

        return listReturn;
    }

    /**
     * Row built from an ObdDataItems entry; index stores the identifier as text so
     * convertString2Iids can turn it back into bytes.
     */
    public  static class ObdItem {

        public  byte kind;
        public  boolean selected;
        public  String title;
        public  String content;
        public String index;
        public  String symbol;


        //以下为编程相关
        public List<Byte> obd;

        /**
         * Returns null unless iids has exactly 4 bytes; kind keeps only the low byte of pid, so
         * for example pid 0x1234 gives 0x34.
         */
        public static ObdItem convert(final ObdDataItems info){
            if(info.iids != null && info.iids.length == 4){
                ObdNewManager.ObdItem item = new ObdNewManager.ObdItem();
                item.kind = (byte) (info.pid & 0xFF);
                item.selected = false;
                item.title = info.text;
                item.content = "";
                item.symbol = info.unit;
                item.index = convertIids2String(info.iids);
                item.obd = new ArrayList<>();
                return item;
            }
            return null;
        }

        public static String convertIids2String(byte[] iids){
            if(iids != null && iids.length == 4){
                // Produces strings such as "0xF4,0x34,0x00,0x00", which is exactly the format
                // convertString2Iids accepts.
                String strIids = String.format("0x%02X,0x%02X,0x%02X,0x%02X", iids[0], iids[1], iids[2], iids[3]);
                return strIids;
            }
            return "";
        }

        /**
         * Accepts exactly four comma-separated tokens of exactly four characters each, with no
         * spaces, and parses the last two characters of each as hex; the first two characters are
         * not checked. "0xF4,0x34,0x00,0x00" gives F4 34 00 00, any other shape returns null, and
         * non-hex digits throw NumberFormatException instead.
         */
        public static byte[] convertString2Iids(String strIids){
            if(strIids == null){
                return null;
            }
            String[] arrays = strIids.split(",");
            if(arrays == null || arrays.length != 4){
                return null;
            }

            for (int i = 0;i < arrays.length ; i++){
                if(arrays[i].length() == 4){
                    arrays[i] = arrays[i].substring(2,4);
                } else {
                    return null;
                }
            }

            byte[] iids = new byte[4];
            for(int i = 0; i < 4; i++){
                // Parsing through short lets 0x80-0xFF parse before the cast wraps them into the
                // signed byte range; for example "F4" parses to 244 and becomes -12.
                iids[i] = (byte) Short.valueOf(arrays[i], 16).shortValue();
            }
            return iids;
        }

    }

}
