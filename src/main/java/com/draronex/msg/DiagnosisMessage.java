/*
 * Runs vehicle diagnosis sessions requested as JSON: runDiaZero covers maintenance-reset and OBD
 * runs plus private-protocol scans, and runAutoExam covers manufacturer scans. On a worker thread
 * each request asks the server for a package list, keeps entries already present under
 * filesDir/Vehicles with a matching version, and downloads the rest with an MD5 check. When
 * checkDiagnosisComplete finds every entry flagged, runDiagnosis or runMaintenanceDiagnosis starts
 * the native program through DiagnosisHandler and a delayed executeDiagnosis. All these steps
 * share the parameter field, which exitDiagnosis clears; failures go out through sendErrMsg and
 * EventBus codes.
 */
package com.draronex.msg;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.draronex.ad10.MainApplication;
import com.draronex.clouds.HttpMessage;
import com.draronex.clouds.HttpRequestUtils;
import com.draronex.common.ACache;
import com.draronex.common.ContextHolder;
import com.draronex.common.FileHelper;
import com.draronex.common.OkHttpUtil;
import com.draronex.diagnosis.AppMessage;
import com.draronex.diagnosis.DiagnosisProcessor;
import com.draronex.diagnosis.EndMessage;
import com.draronex.model.BaseModel;
import com.draronex.model.DIagnsisUpdataInfo;
import com.draronex.utils.FileDownloadUtils;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.draronex.utils.TimerUtils;
import com.draronex.utils.UMManager;
import com.ralmezo.ad10.BluetoothHelper;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.RunDiagModel;
import com.ralmezo.platform.StartParameter;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry one session from the request to the native start; a new request replaces
 * parameter, so values set by an earlier session are lost.
 */
public class DiagnosisMessage extends BaseMapMessage {
    private final static String TAG = "DiagnosisMessage";
    /**
     * Private-protocol file list, possibly comma-separated. A full scan (scanType 6) replaces it;
     * other scan types keep an earlier value when one exists, from a previous scan or
     * setCtrl9File, and strip a .bin or .BIN suffix.
     */
    private String ctrl9File;
    private String lang;
    private String executePath;
    private String vin;
    /**
     * Set to true by the private-protocol branch for any scanType other than 6; nothing in this
     * class sets it back to false except the setter.
     */
    private boolean cleanCodeResult;//是否是清码
    /**
     * Filled only by the private-protocol branch of runDiaZero; 0 when the request has no
     * model_id.
     */
    private int model_id;
    private String folder;
    private int key;
    /**
     * 0 for maintenance, OBD and manufacturer runs; the private-protocol branch stores the request
     * value, or 6 when it is absent.
     */
    private int  scanType;
    /**
     * Session parameters shared by the download, start and execute steps. runDiaZero and
     * runAutoExam replace it, and exitDiagnosis sets it to null so that a start still in the queue
     * returns early. The private-protocol branch builds its own local StartParameter instead.
     */
    private StartParameter parameter = new StartParameter();
    /**
     * Last failure code passed to sendErrMsg: 1003 no server file, 1004 no download address, 1005
     * grant file download failed, 1006 empty package list, 1007 download failed with no cached
     * copy. It is not reset between requests, so the catch blocks report whatever was set last (0
     * at first).
     */
    int errorCode = 0;
    /**
     * Progress percentage with two decimals for the subscriber, e.g. 50 becomes "50.00" and 1 of 3
     * becomes "33.33".
     */
    private DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0

    /**
     * what codes that DiagnosisHandler maps to startDiagnosis and startMaintenaneDiagnosis;
     * exitDiagnosis drops both while they are still pending.
     */
    private static final int MSG_RUN_DIAGNOSIS_PACKAGE = 0;
    private static final int MSG_RUN_MAINTENANCE_DIAGNOSIS_PACKAGE = 1;
    /**
     * The implicit Handler() constructor binds to the looper of the constructing thread, so the
     * instance must be created on a thread that has one; queued starts and delayed executes then
     * run on that thread.
     */
    private final DiagnosisHandler handler = new DiagnosisHandler(this);

    /**
     * Starts a maintenance-reset or OBD run (runType 0 or 2) or, for any other runType, a
     * private-protocol scan. A null request returns at once; all other work, the Bluetooth check
     * included, runs on a new thread, and any exception there ends in sendErrMsg plus event 10014.
     */
    public void runDiaZero(final JSONObject jsonObject){
        if (jsonObject == null){
            return;
        }
        // A fresh parameter with empty paths, so nothing from the previous session, such as its
        // package list or linkDir, reaches this one.
        parameter = new StartParameter();
        parameter.diagPath = "";
        parameter.executePath = "";
        // Timers left from an earlier session are cancelled before the new one starts.
        TimerUtils.getInstance().cancelAllTimes();
        new Thread(() -> {
            try {
                LogUtil.d("runDiaZero", jsonObject.toString());
                BleConnector.getInstance().debugLog("APPLog","runDiaZero -》" + jsonObject.toString());
                // Without a Bluetooth link the front end is told of the disconnect with code "02"
                // and nothing else runs, so no error message is sent.
                if (!BleConnector.getInstance().isBleConnected()){ //没链接上蓝牙 直接返回
                    BluetoothHelper.getInstance().blueDisConnect("02");
                    BleConnector.getInstance().debugLog("APPLog","runDiaZero -》告诉前端蓝牙断开");
                    return;
                }
                scanType = 0;
                // A missing runType counts as 0, the maintenance reset.
                int runType = jsonObject.optInt("runType", 0);
                if (runType == 0 || runType == 2) { //运行保养/OBD
                    parameter.vehicleInfo = "";
                    BleConnector.getInstance().debugLog("APPLog"," 保养/OBD -》" + new Gson().toJson(jsonObject));
                    // runId looks like "<system,function,menu>". For "<0x1A,0x02,ENG>" the text
                    // before '>' loses its '<' and splits into 0x1A, 0x02 and ENG, giving systemId
                    // 26, funcId 2 and funcMenu ENG.
                    String runId = jsonObject.optString("runId", "");
                    if (!TextUtils.isEmpty(runId)) {
                      String[] strings = runId.split(">")[0].replaceAll("<", "")
                                .split(",");
                        // Long.decode accepts decimal, 0x/0X/# hex and leading-zero octal; a bad
                        // system id throws out to the outer catch and ends the session through
                        // sendErrMsg.
                        parameter.systemId = Long.decode(strings[0]);
                        try {
                            if (1 < strings.length) {
                                String funcIdStr = strings[1];
                                if (!StringUtils.isNull(funcIdStr)) {
                                    // Hex-prefixed function ids go through Long.decode and others
                                    // through parseLong in base 10, so "010" gives 10 here, not
                                    // the octal 8 that decode would give. A parse failure is
                                    // caught locally and leaves funcId at its default.
                                    if (funcIdStr.startsWith("0x") || funcIdStr.startsWith("0X")) {
                                        parameter.funcId = Long.decode(strings[1]);
                                    } else {
                                        parameter.funcId = Long.parseLong(strings[1]);
                                    }
                                } else {
                                    parameter.funcId = 0L;
                                }


                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // With only one or two items the menu is empty.
                        parameter.funcMenu = (2 < strings.length ? strings[2] : "");
                    } else {
                        // Without a runId the menu, and so the maintenance package name, is fixed
                        // to CHINA.
                        parameter.funcMenu = "CHINA";
                    }
                    parameter.xlsFile = "";
                    BaseModel model;
                    // This local hides the lang field; the saved locale is used, or EN when none
                    // is saved.
                    String lang = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
                    if (StringUtils.isNull(lang)) {
                        lang = "EN";
                    }
                    // The maintenance package key is OST plus the menu, e.g. menu ENG requests
                    // OSTENG; diag_pack keeps the bare menu because startMaintenaneDiagnosis adds
                    // the AD_OST prefix itself.
                    if (runType == 0) {   //保养
                        UMManager.getInstance().markOnEvent("CBSRset");
                        parameter.diag_pack = parameter.funcMenu;
                        ACache.get(activity).put("diagnoseKey", "OST" + parameter.funcMenu);
                        model = HttpRequestUtils.getDiagnosePackage("OST" + parameter.funcMenu, lang);
                    } else {  //  OBD+
                        parameter.diag_pack = "OBD";
                        parameter.funcMenu = "OBD";
                        ACache.get(activity).put("diagnoseKey", "AD_OBD");
                        model = HttpRequestUtils.getDiagnosePackage("AD_OBD", lang);
                    }
                    LogUtil.e("HTC", "==> " + new Gson().toJson(model));
                    // runType 4 makes each finished download continue through
                    // runMaintenanceDiagnosis instead of runDiagnosis.
                    checkMaintenanceDiagUpDate(model, 4);
                } else {//私有协议汽车检测
                    UMManager.getInstance().markOnEvent("vehicleDiagnosis");
                    BleConnector.getInstance().debugLog("APPLog","私有协议 汽车检测 -》" + new Gson().toJson(jsonObject));
                    // The private-protocol path fetches its files through grantfile and starts
                    // libscan.so directly, without the package list or the handler.
                    DiagnoseUtils diagnoseUtils = DiagnoseUtils.getInstance();
                    // The trimmed folder name is needed, together with the file list, for the
                    // grant request below.
                    folder = jsonObject.optString("folder", "");
                    if (!StringUtils.isNull(folder)) {
                        folder = folder.trim();
                    }
                    String ctrl9File = jsonObject.optString("file", "");
                    String oper = jsonObject.optString("oper", "");
                    if (StringUtils.isNull(oper)) {
                        oper = "";
                    }
                    model_id = jsonObject.optInt("model_id", 0);
                    vin = jsonObject.optString("vin", "");
                    // scanType 6, the default, is the full system scan: it replaces the file list
                    // and clears the collected DTCs. Any other value is a code-clearing run that
                    // reuses the earlier file list and strips its extension, e.g. "A12.bin"
                    // becomes "A12".
                    scanType = jsonObject.optInt("scanType", 6);
                    if (scanType == 6){
                        //说明就是全系统扫描
                        this.ctrl9File=ctrl9File;
                        setDTCInfos(null);
                    }else {
                        //清除私有协议码状态
                        UMManager.getInstance().markOnEvent("ClearPrivateCode");
                        if (TextUtils.isEmpty(this.ctrl9File)){
                            this.ctrl9File=ctrl9File;
                        }
                        setCleanCodeResult(true);
                        if (!StringUtils.isNull(this.ctrl9File)) {
                            if (this.ctrl9File.contains(".bin")) {
                                this.ctrl9File = this.ctrl9File.replace(".bin", "");
                            }
                            if (this.ctrl9File.contains(".BIN")) {
                                this.ctrl9File = this.ctrl9File.replace(".BIN", "");
                            }
                        }
                    }
                    BleConnector.getInstance().debugLog("APPLog","汽车检测 ctrl9File -》" + this.ctrl9File + ";"+ctrl9File);
                    // The working directory comes from the AD10 package; the grant files are
                    // downloaded into it and libscan.so runs from there.
                    RunDiagModel runDiagModel = DiagnoseUtils.getInstance().initDiagnose("AD10", "libscan.so");
                    // A local StartParameter that hides the field, so this run leaves the shared
                    // session parameters as set above.
                    StartParameter parameter = new StartParameter();
                    parameter.executePath = new File(runDiagModel.diagPath).getParent();
                    parameter.executeFileName = "libscan.so";
                    executePath = parameter.executePath;
                    parameter.culture = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
                    parameter.xlsFile = this.ctrl9File;
                    parameter.title = runDiagModel.title;
                    parameter.strIDM = oper;
                    parameter.scanType = scanType;//扫描类型
                    parameter.vin = vin;//车架号
                    // Either value missing means the server gave no file for this vehicle: code
                    // 1003 and event 10013.
                    if (TextUtils.isEmpty(folder) || TextUtils.isEmpty(this.ctrl9File)) {//当服务器无对应的文件时
                        LogUtil.e(TAG, ">>>>>>>>>>>>The server has no corresponding file");
                        errorCode = 1003;
                        BleConnector.getInstance().debugLog("APPLog","获取服务器私有协议文件 The server has no corresponding file");
                        EventBusUtils.post(new EventMessage<>(1001, 10013));
                    } else {
                        // Only the text after the first comma is sent to the server, e.g.
                        // "A12,B34" sends "B34"; a list with no comma is sent whole.
                        String fileParams = this.ctrl9File;
                        if (fileParams.contains(",")) {
                            fileParams = fileParams.substring(this.ctrl9File.indexOf(",") + 1);
                        }
                        BleConnector.getInstance().debugLog("APPLog","汽车检测 Diagnosis fileParams -》" + fileParams + ";"+ctrl9File);
                        BaseModel<HttpMessage.GrantFile[]> grantfile = HttpRequestUtils.grantfile(folder, fileParams);
                        // Needs code 0 and at least one entry; anything else gives code 1004 and
                        // event 10006.
                        if (grantfile != null && grantfile.code == 0 && grantfile.data != null && grantfile.data.length > 0) {
                            // true means every file arrived with its MD5; the native run then
                            // starts and the method returns before the shared error report below.
                            boolean isOk = DowGrantFile(grantfile.data, parameter.executePath);
                            if (isOk) {
                                BleConnector.getInstance().debugLog("APPLog","4汽车检测 诊断参数 -》" + new Gson().toJson(parameter));
                                diagnoseUtils.execute(parameter, true);
                                return;
                            } else {
                                LogUtil.e(TAG, ">>>>>>File download error");
                                errorCode = 1005;
                                BleConnector.getInstance().debugLog("APPLog","私有协议文件下载异常");
                                EventBusUtils.post(new EventMessage<>(1001, 10005));
                            }
                        } else {
                            LogUtil.e(TAG, ">>>>>>No file download address requested");
                            errorCode = 1004;
                            BleConnector.getInstance().debugLog("APPLog","获取服务器私有协议文件链接异常");
                            EventBusUtils.post(new EventMessage<>(1001, 10006));
                        }
                    }
                    // Reached for codes 1003, 1004 and 1005, to close the session on the front
                    // end.
                    sendErrMsg(errorCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendErrMsg(errorCode);
                BleConnector.getInstance().debugLog("APPLog","运行报错 --》 " + e.getMessage());
                EventBusUtils.post(new EventMessage<>(1001, 10014));
            }
        }).start();
    }

    /**
     * Ends the native run, removes every pending handler message and delayed runnable (queued
     * starts and executeDiagnosis calls), and nulls parameter so a start that was already taken
     * from the queue returns early.
     */
    public void exitDiagnosis(JSONObject jsonObject) {
        BleConnector.getInstance().debugLog("APPLog","前端调用，强制退诊断");
        DiagnoseUtils.getInstance().finish();
        handler.removeCallbacksAndMessages(null);
        parameter = null;
    }
    /**
     * Prepares a manufacturer scan from the request. Unlike runDiaZero, the Bluetooth check runs
     * on the caller's thread; only after it passes does a worker thread parse the request and
     * fetch packages.
     */
    public void runAutoExam(JSONObject jsonObject) {
        if (jsonObject == null){
            return;
        }

        LogUtil.d("runAutoExam", jsonObject.toString());
        parameter = new StartParameter();
        parameter.executePath = "";
        BleConnector.getInstance().debugLog("APPLog","原厂检测参数 --》 " + jsonObject.toString());
        if (!BleConnector.getInstance().isBleConnected()){ //没链接上蓝牙 直接返回
            BluetoothHelper.getInstance().blueDisConnect("02");
            BleConnector.getInstance().debugLog("APPLog","runAutoExam -》告诉前端蓝牙断开");
            return;
        }
        new Thread(() -> {
            try {
                scanType = 0;
                // 1：运行CHAD20，forscan的数据包，启动CHAD20和对应的诊断包程序
                // 2：仅运行对应的诊断包程序
                // 3：代表先下载CHAD20的诊断包；然后下载多个系统对应的诊断包；最后启动CHAD20诊断包程序，跳转到指定的诊断路径
                String AllDiagId = "";// 例："all_diag_id":"<34443,=>TAPE,<34444,=>TAPE>"
                String diag_pack = "";
                if (jsonObject.has("all_diag_id")) { // CHAD20ID,ID//多选框 单个的系统ID，和其他类型
                    AllDiagId = jsonObject.optString("all_diag_id", "");
                }
                if (jsonObject.has("diag_pack")) {
                    diag_pack = jsonObject.optString("diag_pack", "");//就是和服务器通信所用的版本参数 VW_18-20_Type_A
                }
                parameter.diag_pack = diag_pack;
                // The default device scan type is 33; deviceType 2 selects 34 and any other value
                // keeps 33. getInt throws for a non-numeric value, which the outer catch reports
                // as event 10014.
                parameter.scanType = 33;
                if (jsonObject.has("deviceType")) {
                    int deviceType = jsonObject.getInt("deviceType");

                    if (deviceType==1){
                        parameter.scanType = 33;
                    }else if (deviceType==2){
                        parameter.scanType = 34;
                    }
                }

                // Stored as JSON text; a key holding something other than an object gives an empty
                // string, and a missing key leaves vehicleInfo at its default.
                if (jsonObject.has("VehicleInfo")) {
                    JSONObject VehicleInfo = jsonObject.optJSONObject("VehicleInfo");
                    if (VehicleInfo != null) {
                        parameter.vehicleInfo = VehicleInfo.toString();
                    } else {
                        parameter.vehicleInfo = "";
                    }
                }
                // runType selection: an all_diag_id naming CHAD20 gives 1; otherwise a single
                // diag_pack gives 2 and a comma-separated one gives 3. With neither, runType stays
                // at the default of the new parameter.
                if (StringUtils.isNull(AllDiagId)) {
                    if (!StringUtils.isNull(diag_pack)) {
                        if (!diag_pack.contains(",")) {
                            parameter.runType = 2;
                        } else {
                            parameter.runType = 3;
                        }
                    }
                } else {
                    try {
                        if (AllDiagId.contains("CHAD20")) {
                            parameter.runType = 1;
                        } else if (!StringUtils.isNull(diag_pack)) {
                            if (!diag_pack.contains(",")) {
                                parameter.runType = 2;
                            } else {
                                parameter.runType = 3;
                            }
                        }
                        BleConnector.getInstance().debugLog("APPLog","原厂检测参数 runType --》 " + parameter.runType);
                        // Brackets are removed before splitting, e.g. "<0x10,5,ENG>" becomes
                        // "0x10,5,ENG", giving systemId 16, funcId 5 and funcMenu ENG.
                        AllDiagId = AllDiagId.replace("<", "");
                        AllDiagId = AllDiagId.replace(">", "");
                        BleConnector.getInstance().debugLog("APPLog","原厂检测参数 all_diag_id --》 " + AllDiagId);
                        if (!StringUtils.isNull(AllDiagId)) {
                            if (AllDiagId.contains(",")) {
                                String[] strings = AllDiagId.split(",");
                                if (strings != null && strings.length > 0) {
                                    parameter.systemId = Long.decode(strings[0]);
                                    try {
                                        if (1 < strings.length) {
                                            String funcIdStr = strings[1];
                                            if (!StringUtils.isNull(funcIdStr)) {
                                                if (funcIdStr.startsWith("0x") || funcIdStr.startsWith("0X")) {
                                                    parameter.funcId = Long.decode(strings[1]);
                                                } else {
                                                    parameter.funcId = Long.parseLong(strings[1]);
                                                }
                                            } else {
                                                parameter.funcId = 0L;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A third item that names CHAD20 is not a menu, so funcMenu is
                                    // cleared for it; with fewer than three items funcMenu is left
                                    // unchanged.
                                    if (2 < strings.length) {
                                        if (!strings[2].contains("CHAD20")) {
                                            parameter.funcMenu = (2 < strings.length ? strings[2] : "");
                                        } else {
                                            parameter.funcMenu = "";
                                        }
                                    }
                                }
                            } else {
                                // A single id without commas is decoded whole; an id text that is
                                // empty after bracket removal gives system 0.
                                parameter.systemId = Long.decode(AllDiagId);
                            }
                        } else {
                            parameter.systemId = 0L;
                        }

                    } catch (Exception e) {
                        // Decode failures here are swallowed, so the scan continues with the
                        // runType already chosen and whatever ids were set before the failure.
                        e.printStackTrace();
                    }
                }
                parameter.xlsFile = "";
                String vin = jsonObject.optString("vin", "");
                this.vin=vin;
                // The request language, or EN, is stored in the lang field and used for the
                // package list request.
                if (jsonObject.has("lang")) {
                    lang = jsonObject.getString("lang");
                } else {
                    lang = "EN";
                }
                BaseModel diagnosePackage;
                // For runType 1 the CHAD20 package is added to the request, e.g. PACK_A becomes
                // PACK_A,CHAD20, so both come back in one list.
                if (parameter.runType == 1) {
                    diagnosePackage = HttpRequestUtils.getDiagnosePackage(diag_pack + ",CHAD20", lang);
                } else {
                    diagnosePackage = HttpRequestUtils.getDiagnosePackage(diag_pack, lang);
                }
                // The pack name is cached under diagnoseKey before the list is checked, even when
                // the server request fails.
                ACache.get(activity).put("diagnoseKey", diag_pack);
                if (diagnosePackage != null) {
                    LogUtil.e("HH", "diagnosePackage --> " + new Gson().toJson(diagnosePackage));
                    BleConnector.getInstance().debugLog("APPLog","原厂检测下载诊断包参数 --》 runType = " + parameter.runType + new Gson().toJson(diagnosePackage));
                }
                // The chosen runType decides which file checkDiagUpDate looks for in each cached
                // package.
                checkDiagUpDate(diagnosePackage, parameter.runType);
            } catch (Exception e) {
                e.printStackTrace();
                sendErrMsg(errorCode);
                BleConnector.getInstance().debugLog("APPLog", "原厂检测运行报错 --》 " + e.getMessage());
                EventBusUtils.post(new EventMessage<>(1001, 10014));
            }

        }).start();
    }

    /**
     * Closes a session with an error: posts event 1005, sends an empty progress 10001 when a
     * subscriber exists, and delivers an end message (code 14) carrying the error code. Delivery
     * goes to the message MessageUtils currently holds, which need not be this instance; when it
     * holds none, the error is only logged.
     */
    private void sendErrMsg(int code) {
        EventBusUtils.post(new EventMessage<>(1005, 0));
        if (MainApplication.subscribeMessageCallBack != null) {
            DIagnsisUpdataInfo dIagnsisUpdataInfo = new DIagnsisUpdataInfo();
            sendDiagProgress(10001, dIagnsisUpdataInfo);
        }
        AppMessage appMessage = new AppMessage();
        EndMessage endMessage = new EndMessage();
        endMessage.errorCode = code;
        endMessage.errorText = "R.text.DIAGNOSEEND";
        appMessage.setBody(new Gson().toJson(endMessage));
        appMessage.setCode(14);
        DiagnosisMessage diagnosisMessage = MessageUtils.getInstance().getMessage();
        if (diagnosisMessage == null) {
            Log.e("TAG", "消息异常,无法发送前端");
            return;
        }
        diagnosisMessage.setResult(appMessage);
    }

    /**
     * 通过诊断输入键来触发程序向下执行
     *
     * @param jsonObject Json对象
     */
    public void input(JSONObject jsonObject) {
        //pt, key, parameters
        int pt = jsonObject.optInt("pt");
        // pt and key default to 0 when absent.
        int key = jsonObject.optInt("key");
        String[] par = null;
        // A missing or JSON-null parameters entry leaves par null; an element that fails to read
        // stays null in the array.
        if (!jsonObject.isNull("parameters")) {
            JSONArray parray = jsonObject.optJSONArray("parameters");
            par = new String[parray.length()];
            for (int i = 0; i < parray.length(); i++) {
                try {
                    par[i] = parray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The input goes to the show processor of the running program, which decides how the
        // diagnosis continues.
        DiagnosisProcessor.UserInput uinput = new DiagnosisProcessor.UserInput(pt, key, par);
        DiagnoseUtils.getInstance().getShowProcessor().userInput(uinput);
    }

    /**
     * Downloads each granted file into executePath under its URL file name and compares its MD5
     * ignoring case. Each file gets five attempts; the first file that still fails makes the call
     * return false, so later files are not fetched. An empty array returns false.
     */
    public boolean DowGrantFile(HttpMessage.GrantFile[] grantfile, String executePath) {
        boolean result = false;
        for (int i = 0; i < grantfile.length; i++) {
            boolean isFlag = false;
            HttpMessage.GrantFile model = grantfile[i];
            String fileUrl = model.url;
            int count = 0;
            while (true) {
                // count is 1 on the first try; after the fifth failed try it exceeds 4 and the
                // loop gives up on this file.
                count++;
                String file = executePath + File.separator + FileHelper.getUrlFileNameEx(fileUrl);
                String fileP = OkHttpUtil.getInstance().dowfile(fileUrl, file, null);
                File file1 = new File(fileP);
                if (!TextUtils.isEmpty(fileP) && file1.exists()) {
                    String md5 = model.md5;
                    // A file that downloads but has the wrong hash is retried like a failed
                    // download.
                    if (md5.equalsIgnoreCase(FileHelper.getFileMD5(file1.getPath()))) {
                        isFlag = true;
                        break;
                    }
                }
                if (count > 4) {
                    isFlag = false;
                    break;
                }
            }
            if (!isFlag) {
                LogUtil.e("Message", ">>>>>>>>>File download exception");
                return false;
            }
            result = true;
        }
        return result;
    }

    public HttpMessage.DTCInfo[] getDTCInfos() {
        return DTCInfos;
    }

    /**
     * null clears the list, as a new full scan does; otherwise the new infos are appended, e.g. 3
     * held plus 2 new gives 5, with the new ones at indices 3 and 4.
     */
    public void setDTCInfos(HttpMessage.DTCInfo[] tempInfos) {
        if (tempInfos != null) {
            if (DTCInfos == null) {
                DTCInfos = tempInfos;
            } else {
                int len = DTCInfos.length;
                int clen = tempInfos.length;
                // copyOf grows the array with null slots that arraycopy then fills.
                DTCInfos = Arrays.copyOf(DTCInfos, len + clen);
                System.arraycopy(tempInfos, 0, DTCInfos, len, clen);
            }
        } else {
            this.DTCInfos = tempInfos;
        }
    }

    private HttpMessage.DTCInfo[] DTCInfos;

    public int getModel_id() {
        return model_id;
    }

    /**
     * Set only by the private-protocol branch of runDiaZero.
     */
    public String getExecutePath() {
        return executePath;
    }

    /**
     * Set by both the private-protocol branch and runAutoExam.
     */
    public String getVin() {
        return vin;
    }

    public String getFolder() {
        return folder;
    }

    public void setCtrl9File(String ctrl9File) {
        this.ctrl9File = ctrl9File;
    }
    public boolean isCleanCodeResult() {
        return cleanCodeResult;
    }
    public void setCleanCodeResult(boolean cleanCodeResult) {
        this.cleanCodeResult = cleanCodeResult;
    }

    public int getScanType() {
        return scanType;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    /**
     * Holds the owner weakly so pending start messages do not keep it alive; a message that
     * arrives after the owner is collected does nothing.
     */
    private static class DiagnosisHandler extends Handler {
        private final WeakReference<DiagnosisMessage> diagnosisMessageWeakReference;

        private DiagnosisHandler(DiagnosisMessage diagnosisMessage) {
            diagnosisMessageWeakReference = new WeakReference<>(diagnosisMessage);
        }

        @Override
        public void handleMessage(Message msg) {
            DiagnosisMessage diagnosisMessage = diagnosisMessageWeakReference.get();
            if (diagnosisMessage == null) return;
            switch (msg.what) {
                case MSG_RUN_DIAGNOSIS_PACKAGE:
                    diagnosisMessage.startDiagnosis();
                    break;
                case MSG_RUN_MAINTENANCE_DIAGNOSIS_PACKAGE:
                    diagnosisMessage.startMaintenaneDiagnosis();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decides per maintenance or OBD package whether the local copy can be used. A package counts
     * as present when a folder for its packid is found under Vehicles, it holds libscan_x64.so,
     * and the folder with that library has the version in its name; anything else is downloaded
     * with runType 4. A null result, a non-zero code or an empty list ends with code 1006 and
     * event 10015.
     */
    private void checkMaintenanceDiagUpDate(BaseModel<HttpMessage.DiagnosisInfo[]> diagnosePackageList, int runType) {
        if (diagnosePackageList != null && diagnosePackageList.code == 0) {
            if (diagnosePackageList.data != null && diagnosePackageList.data.length > 0) {
                // Storing the same array lets checkDiagnosisComplete count the isDownLoad flags
                // set here and by the download callbacks.
                parameter.diagnosePackageList = diagnosePackageList.data;
                for (int i = 0; i < diagnosePackageList.data.length; i++) {
                    HttpMessage.DiagnosisInfo diagnosisInfo = diagnosePackageList.data[i];
                    File file = null;
                    String queryFile = ContextHolder.getContext().getFilesDir() + "/Vehicles";
                    String data = "";
                    // Without a Vehicles directory nothing is cached, so every entry is
                    // downloaded.
                    if (!new File(queryFile).exists()) {
                        downLoadFile(diagnosisInfo, runType);
                        continue;
                    } else {
                        data = FileHelper.queryFile2(queryFile, diagnosisInfo.packid);
                        if (!StringUtils.isNull(data)) {
                            file = new File(data);
                        }
                    }
                    if (file == null || !file.exists()) {
                        downLoadFile(diagnosisInfo, runType);
                    } else {
                        String libscan = "libscan_x64.so";
                        String queryFile2 = FileHelper.queryFile2(file.getPath(), libscan);
                        if (StringUtils.isNull(queryFile2)) {
                            downLoadFile(diagnosisInfo, runType);
                        } else {
                            File file1 = new File(queryFile2);
                            // Version check on the folder name, e.g. a library in folder X_V2.1
                            // passes for version V2.1 and is downloaded again for V2.2.
                            if (!new File(file1.getParent()).getName().contains(diagnosisInfo.version)) {
                                downLoadFile(diagnosisInfo, runType);
                            } else {
                                diagnosePackageList.data[i].isDownLoad = true;
                                // Only the last entry triggers the check, so all present entries
                                // are flagged first; while downloads are still running the check
                                // fails here and the last finished download starts the run
                                // instead.
                                if (i == (diagnosePackageList.data.length - 1) && checkDiagnosisComplete(diagnosePackageList.data[i])) {
                                    runMaintenanceDiagnosis();
                                }
                            }
                        }
                    }
                }
            } else {
                errorCode = 1006;
                sendErrMsg(errorCode);
                BleConnector.getInstance().debugLog("APPLog","全系统诊断获取诊断包，服务器返回空 --》 ");
                EventBusUtils.post(new EventMessage<>(1001, 10015));
            }
        } else {
            errorCode = 1006;
            sendErrMsg(errorCode);
            BleConnector.getInstance().debugLog("APPLog","全系统诊断获取诊断包，服务器返回空 -11-》 ");
            EventBusUtils.post(new EventMessage<>(1001, 10015));
        }
    }

    /**
     * Same presence check as checkMaintenanceDiagUpDate, for manufacturer scans, with two
     * differences: in runType 1 the non-CHAD20 packages must hold CN_DATA.MDB instead of the
     * library, and runType 3 packages may be satisfied by link.txt. Every download passes runType
     * 0, so each one finishes through runDiagnosis.
     */
    private void checkDiagUpDate(BaseModel<HttpMessage.DiagnosisInfo[]> diagnosePackageList, int runType) {
        if (diagnosePackageList != null && diagnosePackageList.code == 0) {
            if (diagnosePackageList.data != null && diagnosePackageList.data.length > 0) {
                parameter.diagnosePackageList = diagnosePackageList.data;
                for (int i = 0; i < diagnosePackageList.data.length; i++) {
                    HttpMessage.DiagnosisInfo diagnosisInfo = diagnosePackageList.data[i];
                    File file = null;
                    String queryFile = ContextHolder.getContext().getFilesDir() + "/Vehicles";
                    String data = "";
                    if (!new File(queryFile).exists()) {
                        downLoadFile(diagnosisInfo, 0);
                        continue;
                    } else {
                        data = FileHelper.queryFile2(queryFile, diagnosisInfo.packid);
                        if (!StringUtils.isNull(data)) {
                            file = new File(data);
                        }
                    }
                    if (file == null || !file.exists()) {
                        downLoadFile(diagnosisInfo, 0);
                    } else {
                        String libscan = "libscan_x64.so";
                        // In a runType 1 session only the CHAD20 package carries the program; the
                        // others supply its database.
                        if (runType == 1 && !diagnosisInfo.packid.contains("CHAD20")) {
                            libscan = "CN_DATA.MDB";
                        }
                        String queryFile2 = FileHelper.queryFile2(file.getPath(), libscan);
                        if (StringUtils.isNull(queryFile2)) {
                            if (runType == 3) {
                                // For runType 3 a package that has no library counts as present
                                // when it is under 10000 in size and has a link.txt; otherwise
                                // it is downloaded again.
                                if (diagnosisInfo.size < 10000 && !StringUtils.isNull(FileHelper.queryFile2(file.getPath(), "link.txt"))) {
                                    diagnosePackageList.data[i].isDownLoad = true;
                                    if (i == (diagnosePackageList.data.length - 1) && checkDiagnosisComplete(diagnosePackageList.data[i])) {
                                        runDiagnosis();
                                    }
                                } else {
                                    downLoadFile(diagnosisInfo, 0);
                                }
                            } else {
                                downLoadFile(diagnosisInfo, 0);
                            }
                        } else {
                            File file1 = new File(queryFile2);
                            if (!new File(file1.getParent()).getName().contains(diagnosisInfo.version)) {
                                downLoadFile(diagnosisInfo, 0);
                            } else {
                                diagnosePackageList.data[i].isDownLoad = true;
                                if (i == (diagnosePackageList.data.length - 1) && checkDiagnosisComplete(diagnosePackageList.data[i])) {
                                    runDiagnosis();
                                }
                            }
                        }
                    }
                }
            } else {
                errorCode = 1006;
                sendErrMsg(errorCode);
                BleConnector.getInstance().debugLog("APPLog","全系统诊断获取诊断包，服务器返回空 --》 ");
                EventBusUtils.post(new EventMessage<>(1001, 10015));
            }
        } else {
            errorCode = 1006;
            sendErrMsg(errorCode);
            BleConnector.getInstance().debugLog("APPLog","全系统诊断获取诊断包，服务器返回空 -11-》 ");
            EventBusUtils.post(new EventMessage<>(1001, 10015));
        }
    }

    /**
     * Downloads one package into the diagnosis package path under its file name; the result
     * arrives later in the callbacks. A good download reports 100 percent and then, for runType 4
     * or 0, starts the matching run once every package is flagged; any other runType goes straight
     * to runMDB.
     */
    public void downLoadFile(HttpMessage.DiagnosisInfo info, int runType) {
        BleConnector.getInstance().debugLog("APPLog","诊断包下载开始 --》 " + info.url);
        String path = FileUtil.getInstance().getDiagnosisPackagePath() + "/" + info.filename;
        FileDownloadUtils.getInstance().startDownLoadFileSingle(info.url, path, new FileDownloadUtils.FileDownLoaderCallBack() {
            @Override
            public void downLoadCompleted(BaseDownloadTask task) {
                File file = new File(path);
                BleConnector.getInstance().debugLog("APPLog","诊断包下载完成 --》 " + info.packid);
                boolean md5Matched = false;
                if (file.exists()) {
                    String fileMD5 = FileUtil.getInstance().getFileMD5(file);
                    // A missing file or a null hash counts as a mismatch.
                    md5Matched = fileMD5 != null && fileMD5.equalsIgnoreCase(info.md5);
                    BleConnector.getInstance().debugLog("APPLog","诊断包下载完成 --》 MD5 = " + fileMD5 + ";info.md5 = " + info.md5 + ";isOK = " + md5Matched);
                } else {
                    BleConnector.getInstance().debugLog("APPLog","诊断包下载完成 --》 不存在 = ");
                }
                // A mismatched file is deleted and handled like a failed download, so a cached
                // copy of the package may still be used.
                if (!md5Matched) {
                    if (file.exists()) {
                        file.delete();
                    }
                    downLoadError(task, new Exception("MD5 mismatch: " + info.packid));
                    return;
                }

                if (MainApplication.subscribeMessageCallBack != null) {
                    DIagnsisUpdataInfo dIagnsisUpdataInfo = new DIagnsisUpdataInfo();
                    dIagnsisUpdataInfo.setPackageId(info.packid);
                    dIagnsisUpdataInfo.setProgress("100");
                    sendDiagProgress(10000, dIagnsisUpdataInfo);
                }
                if (runType == 4) {
                    if (checkDiagnosisComplete(info)) {
                        runMaintenanceDiagnosis();
                    }
                } else if (runType == 0) {
                    if (checkDiagnosisComplete(info)) {
                        runDiagnosis();
                    }
                } else {
                    runMDB(parameter.diag_pack, "libscan_x64.so");
                }

            }

            @Override
            public void downLoadError(BaseDownloadTask task, Throwable e) {
                LogUtil.e(TAG, "onDownLoadFail ==> " + e.getMessage());
                BleConnector.getInstance().debugLog("APPLog","下载诊断包 失败 --》pkid =  " + info.packid + ";" + e.getMessage());
                String queryFile = ContextHolder.getContext().getFilesDir() + "/Vehicles";
                // With no cached folder for this packid the session ends with code 1007 and event
                // 10016.
                if (StringUtils.isNull((FileHelper.queryFile2(queryFile, info.packid)))) {
                    errorCode = 1007;
                    sendErrMsg(errorCode);
                    if (info != null) {
                        BleConnector.getInstance().debugLog("APPLog","诊断包下载失败(手机无缓存文件) --》code = 10016 " + new Gson().toJson(info));
                        EventBusUtils.post(new EventMessage<>(1001, 10016));
                    }
                } else {
                    // With a cached copy, runType 1 prepares the CHAD20 run; other types count the
                    // cached package as done and start the run once all packages are flagged.
                    if (runType == 1) {
                        runMDB(parameter.diag_pack, "libscan_x64.so");
                        return;
                    }
                    BleConnector.getInstance().debugLog("APPLog","诊断包下载失败(手机有缓存文件) --》code = 10016 " + new Gson().toJson(info));
                    if (checkDiagnosisComplete(info)) {
                        if (runType == 4) {
                            runMaintenanceDiagnosis();
                        } else {
                            runDiagnosis();
                        }
                    }
                }
            }

            @Override
            public void downLoadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Whole-number percentage for the log, e.g. 512 of 2048 bytes gives 25; the
                // subscriber gets the two-decimal form "25.00".
                LogUtil.e(TAG, "downLoadProgress ==> " + soFarBytes + ";totalBytes = " + totalBytes + ";info -> " + info.packid + ";Progress = " + (soFarBytes * 100) / totalBytes);
                if (MainApplication.subscribeMessageCallBack != null) {
                    DIagnsisUpdataInfo dIagnsisUpdataInfo = new DIagnsisUpdataInfo();
                    dIagnsisUpdataInfo.setPackageId(info.packid);
                    dIagnsisUpdataInfo.setProgress(df.format(soFarBytes * 100.0 / (double) totalBytes));
                    sendDiagProgress(10000, dIagnsisUpdataInfo);
                }
            }
        });
    }

    /**
     * Posts event 1005, then starts the package. With a subscriber, progress 10001 goes out first
     * and the start is queued 500 ms later on the handler, where exitDiagnosis can still cancel
     * it; without one, it starts at once on the calling thread.
     */
    private void runDiagnosis() {
        BleConnector.getInstance().debugLog("APPLog","原厂检测诊断包下载完毕 ，开始执行程序 --》 ");
        EventBusUtils.post(new EventMessage<>(1005, 0));
        if (MainApplication.subscribeMessageCallBack != null) {
            sendDiagProgress(10001, new DIagnsisUpdataInfo());
            handler.sendEmptyMessageDelayed(MSG_RUN_DIAGNOSIS_PACKAGE, 500);
        } else {
            startDiagnosis();
        }
    }

    /**
     * Same sequence as runDiagnosis, but for the maintenance and OBD packages.
     */
    private void runMaintenanceDiagnosis() {
        BleConnector.getInstance().debugLog("APPLog","保养灯归零诊断包下载完毕 ，开始执行程序 --》 ");
        EventBusUtils.post(new EventMessage<>(1005, 0));
        if (MainApplication.subscribeMessageCallBack != null) {
            sendDiagProgress(10001, new DIagnsisUpdataInfo());
            handler.sendEmptyMessageDelayed(MSG_RUN_MAINTENANCE_DIAGNOSIS_PACKAGE, 500);
        } else {
            startMaintenaneDiagnosis();
        }
    }

    /**
     * Prepares the maintenance or OBD program: the folder is AD_OBD for OBD and AD_OST plus the
     * menu otherwise, e.g. ENG gives AD_OSTENG. After filling the paths it calls startDiag on the
     * OBD side and runs executeDiagnosis(2) two seconds later.
     */
    private void startMaintenaneDiagnosis() {
        BleConnector.getInstance().debugLog("APPLog","保养/OBD断包下载完毕 ，开始解压 --》 ");
        if (parameter == null) return;
        String diag_pack = parameter.diag_pack;
        String filePath = "";
        if (!StringUtils.isNull(diag_pack)) {
            if (diag_pack.equals("OBD")) {
                filePath = "AD_" + diag_pack;
            } else {
                filePath = "AD_OST" + diag_pack;
            }
        }
        BleConnector.getInstance().debugLog("APPLog","保养/OBD断包下载完毕 ，keyPack --》 " + filePath);
        RunDiagModel runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), filePath, "libscan_x64.so");
        parameter.executePath = new File(runDiagModel.diagPath).getParent();
        //防止executePath 获取不到重新试3遍
        if (StringUtils.isNull(parameter.executePath)) {
            LogUtil.e(TAG, "parameter.executePath is null");
            for (int i = 0; i < 3; i++) {
                runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), filePath, "libscan_x64.so");
                if (!StringUtils.isNull(runDiagModel.diagPath)) {
                    parameter.executePath = new File(runDiagModel.diagPath).getParent();
                    LogUtil.e(TAG, "parameter.executePath is not null ");
                    break;
                } else {
                    LogUtil.e(TAG, "parameter.executePath is null is again index = " + i);
                }
            }
        }
        // diagPath is cleared here; among the steps that build a session, only runMDB sets it to a
        // database folder.
        parameter.diagPath = "";
        parameter.executeFileName = "libscan_x64.so";
        String lan = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
        parameter.culture = lan;
        parameter.title = runDiagModel.title;
        BleConnector.getInstance().debugLog("APPLog","运行保/OBD参数 -》" + new Gson().toJson(parameter));
        // startDiag comes before the execute; the 2 s delay is posted on the handler, so
        // exitDiagnosis can still cancel the execute.
        ObdNewManager.getInstance().getObdImplment().startDiag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeDiagnosis(2);
            }
        }, 2000);
    }

    /**
     * Prepares the manufacturer scan by runType: 1 goes through runMDB for the CHAD20 program and
     * database, 2 uses the AD_ folder of diag_pack, and any other value with a comma-separated
     * pack follows link.txt in the first package to the package that holds the program. It then
     * calls startDiag and runs executeDiagnosis(1) after ten seconds.
     */
    private void startDiagnosis() {
        BleConnector.getInstance().debugLog("APPLog","原厂检测诊断包下载完毕 ，开始解压 --》 ");
        if (parameter == null) return;
        String diag_pack = parameter.diag_pack;
        RunDiagModel runDiagModel;
        if (parameter.runType == 1) {// CHAD20
            runMDB(diag_pack, "libscan_x64.so");
        } else if (parameter.runType == 2) { //对应的诊断包
            String filePath2 = "AD_" + diag_pack;
            LogUtil.e("HH", "filePath2 = " + filePath2);
            runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), filePath2, "libscan_x64.so");
            parameter.executePath = new File(runDiagModel.diagPath).getParent();
            //防止executePath 获取不到重新试3遍
            if (StringUtils.isNull(parameter.executePath)) {
                LogUtil.e(TAG, "parameter.executePath is null");
                for (int i = 0; i < 3; i++) {
                    runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), filePath2, "libscan_x64.so");
                    if (!StringUtils.isNull(runDiagModel.diagPath)) {
                        parameter.executePath = new File(runDiagModel.diagPath).getParent();
                        LogUtil.e(TAG, "parameter.executePath is not null ");
                        break;
                    } else {
                        LogUtil.e(TAG, "parameter.executePath is null is again index = " + i);
                    }
                }
            }
            parameter.diagPath = "";
        } else { //CHAD20 + 对应的诊断包
            //判断该诊断包是不是连接的CHAD20,需要先获到link.txt
            if (!StringUtils.isNull(diag_pack) && diag_pack.contains(",")) {
                String[] str = diag_pack.split(",");
                String filePath3 = "AD_" + str[0];
                LogUtil.e("HH", "filePath3 = " + str.toString());
                // e.g. pack A,B: link.txt is read from AD_A, and if it names C the program comes
                // from AD_C; the folder holding link.txt is passed on as linkDir.
                String forscanDir = DiagnoseUtils.getInstance().unZipMDB(FileUtil.getInstance().getDiagnosisPackagePath(), filePath3, "link.txt");
                String linkName = FileUtil.getInstance().readLocalJson(forscanDir + "/link.txt");
                //获取link.txt指向的诊断包
                runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), "AD_" + linkName, "libscan_x64.so");
                parameter.executePath = new File(runDiagModel.diagPath).getParent();
                //防止executePath 获取不到重新试3遍
                if (StringUtils.isNull(parameter.executePath)) {
                    for (int i = 0; i < 3; i++) {
                        runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), "AD_" + linkName, "libscan_x64.so");
                        if (!StringUtils.isNull(runDiagModel.diagPath)) {
                            parameter.executePath = new File(runDiagModel.diagPath).getParent();
                            break;
                        } else {
                            LogUtil.e(TAG, "parameter.executePath is null is again index = " + i);
                        }
                    }
                }
                parameter.diagPath = "";
                parameter.linkDir = forscanDir;
            }
        }
        parameter.executeFileName = "libscan_x64.so";
        String lan = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
        parameter.culture = lan;
        // Unlike the maintenance path, the title is the pack name, not the title read from the
        // package.
        parameter.title = diag_pack;
        parameter.vin = vin;
        BleConnector.getInstance().debugLog("APPLog","全系统自动扫描 -》" + new Gson().toJson(parameter));
        ObdNewManager.getInstance().getObdImplment().startDiag();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeDiagnosis(1);
            }
        }, 10000);
    }

    /**
     * Starts the prepared program with execute(parameter, false). Only a positive return counts as
     * failure: it becomes an end message (code 14) carrying that value and goes to the message
     * MessageUtils holds. msg only picks the log text: 1 manufacturer scan, 2 maintenance, 3
     * runMDB without a package.
     */
    private void executeDiagnosis(int msg) {
        int ret = DiagnoseUtils.getInstance().execute(parameter, false);
        if (ret > 0) {
            AppMessage appMessage = new AppMessage();
            EndMessage endMessage = new EndMessage();
            endMessage.errorCode = ret;
            endMessage.errorText = "R.text.DIAGNOSEEND";
            appMessage.setBody(new Gson().toJson(endMessage));
            appMessage.setCode(14);
            String endMsg = new Gson().toJson(appMessage);

            DiagnosisMessage diagnosisMessage = MessageUtils.getInstance().getMessage();
            if (msg == 2) {
                BleConnector.getInstance().debugLog("APPLog","保养灯归零初始下位机 失败 -》" + endMsg);
            } else if (msg == 1) {
                BleConnector.getInstance().debugLog("APPLog","原厂检测初始下位机 失败 -》" + endMsg);
            } else if (msg == 3) {
                BleConnector.getInstance().debugLog("APPLog","原厂检测 runMDB 失败 -》");
            }
            if (diagnosisMessage == null) {
                LogUtil.e(TAG, "消息异常,无法发送前端->" + endMsg);
                return;
            }
            diagnosisMessage.setResult(appMessage);
        }
    }

    /**
     * Unzips CN_DATA.MDB from the AD_ folder of diag_pack and points the CHAD20 program at it:
     * executePath is the folder of the CHAD20 program named by queryFile, diagPath the unzip
     * folder. It does not start the program itself; when the CHAD20 package cannot be prepared it
     * runs executeDiagnosis(3) with the current parameters.
     */
    private void runMDB(String diag_pack, String queryFile) {
        String filePath2 = "AD_" + diag_pack;
        LogUtil.e("HH", "filePath = " + filePath2);
        //解压CN_DATA.MDB
        String unZipDir = DiagnoseUtils.getInstance().unZipMDB(FileUtil.getInstance().getDiagnosisPackagePath(), filePath2, "CN_DATA.MDB");
        RunDiagModel runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), "AD_CHAD20", queryFile);
        if (runDiagModel == null) {
            BleConnector.getInstance().debugLog("APPLog","runMDB runDiagModel is null");
            executeDiagnosis(3);
            return;
        }
        parameter.executePath = new File(runDiagModel.diagPath).getParent();
        //防止executePath 获取不到重新试3遍
        if (StringUtils.isNull(parameter.executePath)) {
            for (int i = 0; i < 3; i++) {
                runDiagModel = DiagnoseUtils.getInstance().initDiagnoseTemp(FileUtil.getInstance().getDiagnosisPackagePath(), "AD_CHAD20", queryFile);
                if (!StringUtils.isNull(runDiagModel.diagPath)) {
                    parameter.executePath = new File(runDiagModel.diagPath).getParent();
                    break;
                } else {
                    LogUtil.e(TAG, "parameter.executePath is null is again index = " + i);
                }
            }
        }

        // The unzip folder gets a trailing separator.
        parameter.diagPath = unZipDir + File.separator;
        File file = new File(runDiagModel.diagPath);
        // The path and MD5 of the program are logged only when the file exists.
        if (file.exists()) {
            BleConnector.getInstance().debugLog("APPLog","runMDB -》path = " + runDiagModel.diagPath);
            BleConnector.getInstance().debugLog("APPLog","runMDB -》md5 = " + FileUtil.getInstance().getFileMD5(file));
        }
    }

    /**
     * Flags every entry whose packid equals that of info, then counts the flagged entries. The
     * result is true only when that count equals the list length, so a null entry keeps it false;
     * an empty list gives true and a missing list false. Example: three entries, two flagged, info
     * matching the third gives 3 and true.
     */
    public boolean checkDiagnosisComplete(HttpMessage.DiagnosisInfo info) {
        boolean isOK = false;
        if (parameter.diagnosePackageList != null) {
            int sum = 0;
            for (HttpMessage.DiagnosisInfo d : parameter.diagnosePackageList) {
                if (d != null) {
                    if (info != null) {
                        if (d.packid.equals(info.packid)) {
                            d.isDownLoad = true;
                        }
                    }
                    if (d.isDownLoad) {
                        sum = sum + 1;
                    }
                }
            }
            if (sum == parameter.diagnosePackageList.length) {
                isOK = true;
            }
        }
        LogUtil.e(TAG, "检测诊断包是否下载完毕 -》 " + isOK);
        return isOK;
    }
}
