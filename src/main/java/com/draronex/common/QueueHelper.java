/*
 * Runs OBD device commands one at a time on a single background thread. Callers enqueue TaskModel
 * requests with put, and an endless loop takes each one and maps its name to a TASK. It refuses
 * the task when the VCI is restarting, a firmware update is pending or running, Bluetooth is down
 * or diagnosis is running; otherwise it dispatches it. Firmware checks and downloads, battery
 * reads, protocol scans and general commands each have their own branch, and battery and general
 * commands go through TaskManage under a time limit. Replies go out through the task's send or
 * setResultNoClose using one shared BaseModel. The current task, the reply object and the update
 * flags are fields shared with the download listeners.
 */
package com.draronex.common;

import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdImplment;
import com.peldatix.obdcore.ObdNewManager;
import com.peldatix.obdcore.TripRecordInfo;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.model.BaseModel;
import com.draronex.model.FirmwareInfo;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.model.TaskModel;
import com.draronex.msg.BluetoothMessage;
import com.draronex.msg.FeedbackMessage;
import com.draronex.msg.ObdMessage;
import com.draronex.msg.VehicleMessage;
import com.draronex.utils.LogUtil;
import com.draronex.utils.PulginUpdate;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.ralmezo.ad10.BluetoothHelper;
import com.ralmezo.platform.DiagnoseUtils;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton; the first getInstance call builds it and starts the worker loop, which then runs for
 * the life of the process.
 */
public class QueueHelper {
    private static final String TAG = "QueueHelper";

    /**
     * Static registry of ObdMessage by task id: put(id, obd) keeps the first entry for an id,
     * Release removes one entry, and clearQueue empties it.
     */
    private static HashMap<String, ObdMessage> mMap = new HashMap<String, ObdMessage>();
    private static BlockingQueue<Runnable> bqueue = new ArrayBlockingQueue<Runnable>(1);
    /**
     * One core and one maximum thread with a one-slot queue. mRun never returns, so it holds the
     * only thread for good; a second submission would wait in the slot, and any later one runs on
     * the caller's thread under CallerRunsPolicy.
     */
    protected static ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 1, 1, TimeUnit.HOURS, bqueue, new ThreadPoolExecutor.CallerRunsPolicy());
    private static QueueHelper helper = null;
    private static QueueHelper INSTANCE = null;
    /**
     * Set by the worker loop from the name of the task last taken, and read by scan and by the
     * TaskManage callables.
     */
    private TASK cmd;//当前命令
    /**
     * Created on first use inside a TaskHelper call, then reused for every later battery or
     * general command.
     */
    private TaskManage taskManage;
    /**
     * Takes the number after a V, ignoring case: "ble_V3.12" gives "3.12".
     */
    public Pattern verPattern = Pattern.compile("V(\\d+\\.\\d+)",
            Pattern.CASE_INSENSITIVE); // 正则

    /**
     * Has no set capacity; put fills it and only the worker loop drains it, so commands run in
     * arrival order.
     */
    private LinkedBlockingQueue<TaskModel> queue = null;
    /**
     * One reply object reused for every task. Each branch writes only the fields it sets, so the
     * other fields keep values from earlier replies. The general path may replace it with the
     * object TaskManage returns.
     */
    private BaseModel<Object> mBase = null;
    /**
     * The task being run. The download listeners and notiViewInit read this field when they fire,
     * not a copy taken when the work started.
     */
    private TaskModel task = null;
    /**
     * True while a firmware download is in progress: set when one starts or reports progress, and
     * cleared when it finishes.
     */
    private boolean isUpdate = false;
    /**
     * Set as soon as a hardware_update request is enqueued, and cleared when the update check or
     * download ends. While either flag is set, the loop refuses every command except the two
     * firmware commands and battery.
     */
    private boolean isHashardwareupdate = false;
    /**
     * Serial number last found by notiViewInit; it is posted with event 1002 after a successful
     * download.
     */
    private String serialNo = "";
    /**
     * Failed download count for upDataVCI; it is reset to 0 only when the hardware_update branch
     * starts a download.
     */
    private int upDateVCINum = 0;
    private int maxTryVCINum = 3;
    private String obdType = "扫描协议失败 ";

    /**
     * Only sets the hardware-update flag. That makes scan return early and blocks most commands
     * until an update check or download clears the flag.
     */
    public void cancelScan() {
        isHashardwareupdate = true;
    }

    /**
     * Runs after the field initializers, so mRun is already assigned when it is handed to the
     * executor.
     */
    private QueueHelper() {
        mBase = new BaseModel<>();
        queue = new LinkedBlockingQueue<>();
        executorService.execute(mRun);
    }

    int conut = 0;
    /**
     * The inner loop keeps taking tasks until one passes every gate, and the chain below then
     * handles it. Each path that ends in continue has already answered or released the task.
     */
    private Runnable mRun = () -> {

        while (true) {
            try {
                while (true) {

                    task = queue.take();

                    if (null == task)
                        continue;
                    // An unknown command name is answered with an error and released.
                    try {
                        cmd = TASK.valueOf(task.cmd);
                    } catch (IllegalArgumentException e) {
                        task.setResultError("no cmd");
                        Release(task);
                        continue;
                    }
                    // This flag is set after a successful firmware download; while it stays set,
                    // each task is refused with an error.
                    if (BleConnector.getInstance().isIsRestartVCI()) {
                        task.setResultError(".............");
                        LogUtil.d(TAG, "固件重启中,取消" + task.cmd + "发送");
                        Release(task);
                        continue;
                    }
                    // While an update is pending or running, only the two firmware commands and
                    // battery get through.
                    if ((isUpdate || isHashardwareupdate)
                            && cmd != TASK.initFirmwareUpdate
                            && cmd != TASK.hardware_update
                            && cmd != TASK.battery) {
                        task.setResultError("Update Hardware...");
                        LogUtil.d(TAG, "固件升级中,取消" + task.cmd + "发送");
                        Release(task);
                        continue;

                    }
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!BluetoothHelper.getInstance().isConnect()) {
                LogUtil.d(TAG, "蓝牙未连接-->" + task.cmd);
                task.setResultError("Bluetooth not connected");
                Release(task);
                continue;
            }

            // While diagnosis runs, the task is dropped from the registry with no reply at all.
            if (DiagnoseUtils.getInstance().isStartDiag()) {
                Release(task);
                continue;
            }
            // Picks the firmware image for the VCI generation and copies it out of app data if it
            // is not yet in writable storage. It then asks the device whether it needs that image.
            if (cmd == TASK.hardware_update) {//固件升级
                FileHelper fileHelper = new FileHelper(MainApplication.getInstance());
                String binName = "ble_obd.bin";
                if (ObdNewManager.getInstance().isNewVci()) {
                    binName = "ble_obd_new.bin";
                }
                String fileOldPath = fileHelper.getmWritablePath() + "/" + binName;
                if (!(new File(fileOldPath).exists())) {
                    fileOldPath = fileHelper.copyDataFile(binName);
                }

                LogUtil.d(TAG, "初始化固件 " + fileOldPath);

                // A negative value means the check timed out, a positive one that an update is
                // needed, and zero that the firmware is current.
                int iUpdateRet = ObdNewManager.getInstance().isNeedUpdateFirmware(fileOldPath);
                if (iUpdateRet < 0) {
                    LogUtil.d(TAG, " 检查固件是否需要升级超时...");
                    mBase.code = 1;
                    mBase.data = false;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_bluetooth_ini_timeout);
                    task.send(mBase);
                    isUpdate = false;
                    isHashardwareupdate = false;
                    continue;
                } else if (iUpdateRet > 0) {
                    isUpdate = true;
                    upDateVCINum = 0;
                    LogUtil.d(TAG, "检查固件是否需要升级成功，固件需要升级，开始升级固件...");
                    // No continue follows, so once this call returns the loop goes back to take
                    // the next task. The listener reports through the task and mBase fields as
                    // they stand when each callback fires.
                    ObdNewManager.getInstance().downloadFirmware(fileOldPath, new ObdNewManager.DownloadFileProgressListener() {
                        @Override
                        public void progress(double per) {
                            LogUtil.d(TAG, ">>>" + per);
                            isUpdate = true;
                            mBase.code = 0;
                            // per 0.25 is sent as 25.0, and the task stays open for further
                            // progress.
                            mBase.data = per * 100;
                            mBase.msg = "";
                            task.setResultNoClose(mBase);
                            //写 log
                            BleCmdLogger.getInstance().writeLog("APPLog", "固件升级进度 = " + mBase.data);
                        }

                        @Override
                        public void isSuccess(boolean isSuccess) {
                            isUpdate = false;
                            if (isSuccess) {
                                // Marks the VCI as restarting, so the loop refuses every new task
                                // until the flag is cleared.
                                BleConnector.getInstance().setIsRestartVCI(true);
                                mBase.code = 0;
                                mBase.data = 100;
                                // Event 1002 carries the serial number found by notiViewInit; a
                                // failure posts 1001 with 10000 instead.
                                EventBusUtils.post(new EventMessage<>(1002, serialNo));
                                //写 log
                                BleConnector.getInstance().debugLog("APPLog", "固件升级成功 ");
                            } else {
                                mBase.code = 1;
                                mBase.msg = MainApplication.getInstance().getString(R.string.text_hardware_update_error);
                                //写 log
                                BleConnector.getInstance().debugLog("APPLog", "固件升级失败 ");
                                EventBusUtils.post(new EventMessage<>(1001, Integer.valueOf(10000)));
                            }
                            LogUtil.d(TAG, "固件升级结束:" + isSuccess);
                            task.send(mBase);
                            isHashardwareupdate = false;
                        }
                    });
                } else {
                    LogUtil.d(TAG, "检查固件是否需要升级成功，固件不需要更新...");
                    isUpdate = false;
                    mBase.code = 0;
                    mBase.data = false;
                    isHashardwareupdate = false;
                    task.send(mBase);
                    continue;
                }
            } else if (cmd == TASK.initFirmwareUpdate) {//hard_version

                // Reports the image and box versions for the caller to compare instead of
                // downloading. Unlike hardware_update, an image still missing after the copy is
                // answered with an error.
                LogUtil.d(TAG, "通过读版本号来检测固件是否需要升级...");
                FileHelper fileHelper = new FileHelper(MainApplication.getInstance());
                String binName = "ble_obd.bin";
                boolean ret = ObdNewManager.getInstance().isNewVci();
                if (ret) {
                    binName = "ble_obd_new.bin";
                }
                String fileOldPath = fileHelper.getmWritablePath() + "/" + binName;
                File f = new File(fileOldPath);
                if (!f.exists()) {
                    fileOldPath = fileHelper.copyDataFile(binName);
                    f = new File(fileOldPath);
                }
                if (!f.exists()) {
                    mBase.code = 1;
                    mBase.data = false;
                    mBase.msg = MainApplication.getInstance().getString(R.string.text_hardware_update_copy_error);
                    task.send(mBase);
                    continue;
                }
                String binVersion = ObdNewManager.getInstance().readBinFileVersion(f.getAbsolutePath());
                FirmwareInfo updInfoModel = new FirmwareInfo();
                // For an older VCI the version is parsed from the image and then from the box. For
                // a newer VCI the version string, model, reply object, task and file path all go
                // to PulginUpdate.
                if (!ret) {
                    Matcher m = verPattern.matcher(binVersion);
                    boolean binFileFind = m.find();
                    LogUtil.d(TAG, "app固件版本号为:" + binVersion + ",binFileFind=" + binFileFind);
                    if (binFileFind) {
                        String fileVer = m.group(1);
                        String boxVersion = "";
                        updInfoModel.setBinFileVersion(fileVer);
                        MainApplication.getInstance().binFileVersion = updInfoModel.getBinFileVersion();
                        // Polls the box up to 5 times, calling MiscUtils.sleep(200) after each
                        // empty answer, and stores every answer in MainApplication.boxInfo.
                        for (int i = 0; i < 5; i++) {
                            MainApplication.getInstance().boxInfo = ObdNewManager.getInstance().getBoxInfo();
                            boxVersion = MainApplication.getInstance().boxInfo.strVersion;
                            if (!TextUtils.isEmpty(boxVersion))
                                break;
                            MiscUtils.sleep(200);
                        }

                        Matcher m2 = verPattern.matcher(boxVersion);
                        boolean boxFind = m2.find();
                        LogUtil.d(TAG, "下位机固件文件版本：" + boxVersion + ",boxFind:"
                                + boxFind);
                        // Code 0 only when both versions parsed; otherwise code 1 with whichever
                        // version was found.
                        if (boxFind) {
                            try {
                                String boxVer = m2.group(1);
                                updInfoModel.setBoxVersion(boxVer);
                                mBase.code = 0;
                                mBase.data = updInfoModel;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            mBase.code = 1;
                            mBase.data = updInfoModel;
                        }

                    } else {
                        mBase.code = 1;
                        mBase.data = updInfoModel;
                    }
                    task.send(mBase);
                } else {
                    PulginUpdate obj = new PulginUpdate();
                    obj.upDatePlugin(binVersion, updInfoModel, mBase, task, f.getAbsolutePath());
                }
            } else if (cmd == TASK.battery) {
                conut++;
                // Runs the battery read through TaskManage with a limit of 60, where general
                // commands get 120 and the scan 180. A String result counts as success; any other
                // result or any exception gives code 1.
                TaskHelper<Object> taskHelper = new TaskHelper<Object>(60) {
                    @Override
                    protected Object Tcall() {
                        if (taskManage == null) {
                            taskManage = new TaskManage();
                        }
                        Object str = new Object();
                        taskManage.setData(str);
                        taskManage.setTaskCmd(cmd);
                        taskManage.setTasModel(task);
                        taskManage.setDataBase(mBase);
                        str = taskManage.run();
                        return str;
                    }
                };

                Object str;
                try {
                    str = taskHelper.get();
                    if (str instanceof String) {
                        mBase.code = 0;
                        mBase.data = str;
                    } else {
                        mBase.code = 1;
                    }
                } catch (Exception e) {
                    LogUtil.d(TAG, "task Exception " + e.getStackTrace().toString());
                    mBase.code = 1;
                }
                task.send(mBase);
            } else {
                // SCAN replies only through notiViewInit, which leaves the task open; nothing is
                // sent or released here.
                if (cmd == TASK.SCAN) {
                    scan();
                } else {
                    mBase.msg = "";
                    // The same update gate as at the top of the loop, checked again just before
                    // the command is handed to TaskManage.
                    if (isUpdate || isHashardwareupdate) {
                        task.setResultError("Update Hardware...");
                        LogUtil.d(TAG, "固件升级中,取消" + task.cmd + "发送");
                        Release(task);
                        continue;
                    }
                    TaskHelper<Object> taskHelper = new TaskHelper<Object>(120) {
                        @Override
                        protected Object Tcall() {
                            if (taskManage == null) {
                                taskManage = new TaskManage();
                            }
                            Object str = new Object();
                            taskManage.setData(str);
                            taskManage.setTaskCmd(cmd);
                            taskManage.setTasModel(task);
                            taskManage.setDataBase(mBase);
                            // Preset to success, so a handler that sets no code reports 0.
                            mBase.code = 0;
                            str = taskManage.run();
                            // A handler may supply its own reply object, which then replaces mBase
                            // for this task and every later one.
                            if (taskManage.getBase() != null) {
                                mBase = taskManage.getBase();
                            }
                            if (cmd == TASK.run_avgfuel) {
                                str.toString();
                            }
                            return str;
                        }
                    };
                    try {
                        if (mBase == null)
                            mBase = new BaseModel<>();
                        Object str = taskHelper.get();
                        // A result of "NaN" in any letter case becomes "0".
                        if (str != null && str instanceof String && "nan".equals(str.toString().toLowerCase())) {
                            str = "0";
                        }
                        // The code is the one the handler left (0 unless it set another). A null
                        // result also starts an ObdRecorder with an empty argument.
                        mBase.data = str;
                        if (str == null) {
                            new ObdRecorder().startRecord("");
                        }
                    } catch (InterruptedException e) {
                        LogUtil.d(TAG, "InterruptedException " + e.getStackTrace().toString());
                        e.printStackTrace();
                        mBase.code = 1;
                        mBase.msg = MainApplication.getInstance().getString(R.string.text_interruption_error);
                    } catch (ExecutionException e) {
                        LogUtil.d(TAG, "ExecutionException " + CrashUtils.stackInfo(e));
                        e.printStackTrace();
                        mBase.code = 1;
                        mBase.msg = MainApplication.getInstance().getString(R.string.text_exe_error);
                    } catch (TimeoutException e) {
                        LogUtil.d(TAG, "TimeoutException " + e.getStackTrace().toString());
                        e.printStackTrace();
                        mBase.code = 1;
                        mBase.msg = MainApplication.getInstance().getString(R.string.text_timeout_error);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "Exception " + e.getStackTrace().toString());
                        e.printStackTrace();
                    } finally {
                        // Cancelled on every path, success included, before the reply goes out.
                        taskHelper.cancel();
                    }
                    task.send(mBase);
                    Release(task);
                }
            }

        }

    };


    /**
     * Enters the vehicle system under a limit of 180, using the first saved protocol as the hint,
     * records the result and reports it through notiViewInit. It returns the manager's current
     * protocol. If enterSystem returns 0, MainApplication.ObdType becomes 0 but the returned value
     * stays the one recorded before.
     */
    private int scan() {
        LogUtil.e(TAG, "扫描协议 === > ");
        //停止蓝牙扫描
        BluetoothHelper.getInstance().stopScan();

        //写 log
        BleCmdLogger.getInstance().writeLog("APPLog", "QueueHelper scan ");
        // When called from the loop, cmd is SCAN here, so only the hardware-update flag causes an
        // early return. That return gives the protocol already recorded without scanning.
        if (isHashardwareupdate || cmd == TASK.initFirmwareUpdate
                || cmd == TASK.hardware_update || cmd == TASK.battery) {
            return ObdNewManager.getInstance().getObdTypeCurrent();
        }
        LogUtil.d(TAG, "Start scanning protocol...");
        MainApplication.getInstance().startSacn = System.currentTimeMillis();
        TaskHelper<Integer> taskHelper = new TaskHelper<Integer>(180) {
            @Override
            protected Integer Tcall() {
                // Needs a non-empty saved protocol list; its first entry is the one tried.
                int iObdType = MainApplication.getInstance().userProtoList.get(0);
                LogUtil.d(TAG, "Start entering the system:iObdType=" + iObdType);
                int iRet = ObdNewManager.getInstance().enterSystem(iObdType);
                boolean isSucc = false;
                // A non-zero return is the protocol found; 0 means entering failed.
                if (iRet != 0) {
                    isSucc = true;
                }
                if (isSucc) {
                    //保存扫描的到协议类型
                    SharedUtils.addUserProto(iRet);
                    ObdNewManager.getInstance().setObdTypeCurrent(iRet);
                    MainApplication.getInstance().userProtoList = SharedUtils.getUserProtoList();
                    // The supported data streams, which the OBD readers check before reading.
                    List<String> keys = new ArrayList<>();
                    for (ObdNewManager.ObdDataItems item : ObdNewManager.getInstance().queryFlowListItem(null, true)) {
                        keys.add(ObdNewManager.ObdItem.convertIids2String(item.iids).toLowerCase());
                    }
                    MainApplication.keyStreams = keys;
                    BleCmdLogger.getInstance().writeLog("APPLog", "扫描到的协议类型 = " + ObdImplment.obdTypeName(iRet) + "(" + iRet + ")");
                } else {

                    BleCmdLogger.getInstance().writeLog("SendH5", "enterSystem fail ");
                }
                // Called on success and failure alike with code 0; isSucc goes out as the connect
                // flag.
                notiViewInit(0, "05", isSucc);
                return iRet;
            }
        };
        try {
            // On an exception, ObdType keeps its previous value.
            MainApplication.ObdType = taskHelper.get();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            taskHelper.cancel();
        }

        LogUtil.d(TAG, "Scanning protocol completed：iObdType=" + ObdNewManager.getInstance().getObdTypeCurrent());
        VehicleMessage.updateCarStandard(MainApplication.ObdType);
        return ObdNewManager.getInstance().getObdTypeCurrent();
    }


    /**
     * Sends a Bluetooth status through the current task after rebinding it to
     * MainApplication.callbackContext04. Device details are filled in only for a new VCI that is
     * connected, with connect true and an implementation present; otherwise they stay at their
     * empty defaults.
     */
    public void notiViewInit(int code, String type, boolean connect) {
        if (MainApplication.callbackContext04 == null || task == null) {
            LogUtil.d(TAG, "notiviewInit callbackContext04 is null");
        } else {
            task.callbackContext = MainApplication.callbackContext04;
            BaseModel<Object> vc = new BaseModel<>();
            vc.code = code;
            BluetoothMessage.BluetoothStutas bluetoothStutas = new BluetoothMessage.BluetoothStutas();
            bluetoothStutas.connect = connect;
            bluetoothStutas.type = type;
            bluetoothStutas.isNewVci = ObdNewManager.getInstance().isNewVci();
            bluetoothStutas.binding = 0;
            bluetoothStutas.vin = "";
            bluetoothStutas.serialNo = "";
            bluetoothStutas.travelNum = 0;

            if (bluetoothStutas.isNewVci && BleConnector.getInstance().isConnected() && connect) {
                if (ObdNewManager.getInstance().getObdImplment() != null) {
                    int iObdType = ObdNewManager.getInstance().getObdTypeCurrent();
                    String obdTypeName = ObdImplment.obdTypeName(ObdNewManager.getInstance().getObdTypeCurrent());
                    bluetoothStutas.agreement = obdTypeName + "(" + iObdType + ")";

                    VehicleMessage vehicleMessage = new VehicleMessage();
                    vehicleMessage.setUtcTime();

                    long lBindCode = ObdNewManager.getInstance().getObdImplment().GetBindCode();
                    // The bind code is also cached as a string under BING_CODE.
                    SharedPreferencesHelper.getInstance().put("BING_CODE", lBindCode + "");
                    bluetoothStutas.binding = lBindCode;

                    bluetoothStutas.vin = ObdNewManager.getInstance().getObdImplment().GetVehicleVIN();
                    BleCmdLogger.getInstance().writeLog("SendH5", "vin = " + bluetoothStutas.vin);
                    // The cached serial number wins. The device is read only when nothing is
                    // cached, and the value read is then cached.
                    String tempSerialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
                    if (StringUtils.isNull(tempSerialNo)) {
                        bluetoothStutas.serialNo = ObdNewManager.getInstance().getObdImplment().getSerialNo();
                        serialNo = bluetoothStutas.serialNo;
                        SharedPreferencesHelper.getInstance().put("SERIALNO", bluetoothStutas.serialNo);
                    } else {
                        bluetoothStutas.serialNo = tempSerialNo;
                        serialNo = tempSerialNo;
                    }

                    TripRecordInfo tripRecordInfo = ObdNewManager.getInstance().getObdImplment().ReadTripRecordInfo();
                    if (tripRecordInfo != null) {
                        bluetoothStutas.travelNum = tripRecordInfo.iQuantity;
                    }
                    // Counts above 0xffff are folded: for 70000, 70000 / 65535 = 1, times 256
                    // gives 256, plus 70000 % 256 = 112, giving 368.
                    if (bluetoothStutas.travelNum > 0xffff)
                        bluetoothStutas.travelNum = bluetoothStutas.travelNum / 0xffff * 256 + bluetoothStutas.travelNum % 256;


                }

            }
            vc.data = bluetoothStutas;
            LogUtil.e("tmj", "json ==> " + new Gson().toJson(vc));
            //写 log
            BleCmdLogger.getInstance().writeLog("SendH5", new Gson().toJson(vc));
            BluetoothHelper.getInstance().stopScan();
            // Leaves the task open so later status updates can reuse it; a connected status also
            // triggers log upload 10020.
            task.setResultNoClose(vc);
            if (connect) {
                new FeedbackMessage().AutoUpLoadLog(10020);
            }
        }
    }


    /**
     * Drops the task's id from the ObdMessage registry and requests garbage collection. It sends
     * nothing, so callers reply first when a reply is due.
     */
    private void Release(TaskModel task) {
        if (mMap.containsKey(task.id) && mMap.get(task.id) != null)
            mMap.remove(task.id);
        System.gc();
    }


    /***
     * 添加命令
     *
     * @param model
     */
    public void put(TaskModel model) {
        try {
            // A hardware_update sets the update flag at enqueue time, so tasks already waiting
            // ahead of it are refused as well when they are taken.
            if (model.cmd.equals(TASK.hardware_update.name())) {
                cancelScan();
            }
            // The queue has no set capacity, so this fails only when the calling thread is
            // interrupted; that case is answered with a plain string.
            queue.put(model);
        } catch (InterruptedException e) {
            e.printStackTrace();
            model.send("add queue fail");
            LogUtil.d(TAG, "添加队列失败");
        }

    }

    /**
     * The first registration for an id wins; later ones are ignored.
     */
    public void put(String id, ObdMessage obd) {
        if (!mMap.containsKey(id)) {
            mMap.put(id, obd);
        }
    }

    public int getMapSize() {
        return mMap.size();
    }

    /**
     * The first call builds the instance, which starts the worker loop on the shared executor.
     */
    public static QueueHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (QueueHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new QueueHelper();
                }
            }
        }
        return INSTANCE;
    }

    /***
     * 清空队列
     */
    public void clearQueue() {
        // Pending tasks are discarded without any reply; the task already running is untouched.
        mMap.clear();
        if (queue != null)
            queue.clear();
    }

    /**
     * Returns the live queue itself, not a copy.
     */
    public LinkedBlockingQueue getQueue() {
        return queue;
    }


    /**
     * Downloads the firmware at fileOldPath with at most maxTryVCINum attempts in all, counted by
     * upDateVCINum; num is only logged. With the counter at 0, the first two failures each start a
     * new download and the third reports the error.
     */
    public void upDataVCI(String fileOldPath, int num) {
        LogUtil.d(TAG, "upDataVCI - 固件升级开始:" + fileOldPath + ";num = " + num);
        ObdNewManager.getInstance().downloadFirmware(fileOldPath, new ObdNewManager.DownloadFileProgressListener() {
            @Override
            public void progress(double per) {
                LogUtil.d(TAG, ">>>" + per);
                isUpdate = true;
                // Progress is dropped quietly when no reply object or task exists.
                if (mBase == null)
                    return;
                mBase.code = 0;
                mBase.data = per * 100;
                mBase.msg = "";
                if (task == null)
                    return;
                task.setResultNoClose(mBase);
            }

            @Override
            public void isSuccess(boolean isSuccess) {
                isUpdate = false;
                if (isSuccess) {
                    //写 log
                    BleConnector.getInstance().debugLog("APPLog", "固件更新成功 ");
                    // Unlike the download started by the loop, success here posts no 1002 event.
                    BleConnector.getInstance().setIsRestartVCI(true);
                    if (mBase != null) {
                        mBase.code = 0;
                        mBase.data = 100;
                    }
                } else {
                    upDateVCINum++;
                    if (upDateVCINum < maxTryVCINum) {
                        BleConnector.getInstance().debugLog("APPLog", "固件下载失败 ");
                        // A retry returns before the flags are cleared, so isHashardwareupdate
                        // stays set across attempts.
                        upDataVCI(fileOldPath, upDateVCINum);
                        return;
                    }
                    if (mBase != null) {
                        mBase.code = 1;
                        mBase.msg = MainApplication.getInstance().getString(R.string.text_hardware_update_error);
                    }
                    EventBusUtils.post(new EventMessage<>(1001, Integer.valueOf(10000)));

                }
                LogUtil.d(TAG, "固件升级结束:" + isSuccess + ";num = " + num);
                if (task != null && mBase != null)
                    task.send(mBase);
                isHashardwareupdate = false;
            }
        });
    }

}
