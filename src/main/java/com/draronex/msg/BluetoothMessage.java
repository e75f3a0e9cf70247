/*
 * Bridges Cordova calls from the web page to a Bluetooth OBD adapter. execute reads a "func" code
 * from the first JSON argument and routes it to one of these actions: toggling the radio,
 * scanning, connecting by MAC, registering a status channel, starting OBD work, disconnecting,
 * stopping a scan or reading the adapter state. A scan passes permission checks and a dialog, then
 * BluetoothHelper reports back through the ICallback methods here; a found device flows through
 * Callback, connectDevice and connect, whose BleCallback handles link events. Status reaches the
 * page through notiViewInit, which pushes a BluetoothStutas over MainApplication.callbackContext04
 * (set by func "04") or, failing that, over the callback from Init.
 */
package com.draronex.msg;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.draronex.ad10.MainActivity;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.ContextHolder;
import com.draronex.common.LocationDialog;
import com.draronex.common.QueueHelper;
import com.draronex.common.TASK;
import com.draronex.model.BaseModel;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.model.TaskModel;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.draronex.utils.TimerUtils;
import com.ralmezo.ad10.AD10Device;
import com.ralmezo.ad10.BluetoothHelper;
import com.ralmezo.ad10.ICallback;
import com.yanzhenjie.permission.AndPermission;
import com.brivito.lib_third.util.PermissionUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothMessage extends BaseMessage implements ICallback {

    /**
     * Lazily created shared instance; getInstance checks it twice, the second time under the class
     * lock, so concurrent first calls create only one object.
     */
    private static BluetoothMessage bluetoothMessage = null;
    private String TAG = BluetoothMessage.class.getSimpleName();
    LocationDialog dialog = null;
    /**
     * Permissions that gate scanning; checkPremission, checkLocationPermission and
     * requestLocationPermission replace this array, adding the Bluetooth scan, advertise and
     * connect permissions on API level S and above.
     */
    String[] LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static BluetoothMessage getInstance() {
        if (bluetoothMessage == null) {
            synchronized (BluetoothMessage.class) {
                if (bluetoothMessage == null) {
                    bluetoothMessage = new BluetoothMessage();
                }
            }
        }
        return bluetoothMessage;
    }

    /**
     * Stores the callback for replies to the current call; notiViewInit also falls back to it when
     * no status channel is registered.
     */
    @Override
    public void Init(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * 蓝牙开关
     *
     * @param json 蓝牙操作状态
     */
    private void toggleBluetooth(JSONObject json) {
        BaseModel base = getBase();
        // A missing or non-boolean "data" leaves this false, so the request is treated as a close.
        // Code 0 means BluetoothHelper accepted the open or close; code 1 carries the localized
        // operation error.
        boolean data = false;
        try {
            data = json.getBoolean("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data) {
            if (BluetoothHelper.getInstance().open()) {
                base.code = 0;
            } else {
                base.code = 1;
                base.msg = context.getResources().getString(R.string.text_bluetooth_oper_error);
            }
        } else {
            if (BluetoothHelper.getInstance().close()) {
                base.code = 0;
            } else {
                base.code = 1;
                base.msg = context.getResources().getString(R.string.text_bluetooth_oper_error);
            }
        }
        setResult(base);
    }


    /**
     * BluetoothHelper calls this with a found device; the device is stored as the base model's
     * data, then its MAC goes through connectDevice.
     */
    @Override
    public void Callback(AD10Device dv) {
        getBase().data = dv;
        connectDevice(dv.getMac());
    }

    /**
     * Status payload built by notiViewInit: connect, type and isNewVci change per call, binding,
     * vin and travelNum are sent as zero or empty, and serialNo comes from the "SERIALNO"
     * preference.
     */
    public static class BluetoothStutas {
        public boolean connect;
        public String type;
        public String agreement;
        public boolean isNewVci;
        public long binding;
        public String vin = "";
        public int travelNum;
        public String serialNo = "";
    }

    /**
     * Reports status code 1 with type "02" and connect false.
     */
    @Override
    public void finish() {
        notiViewInit(1, "02", false);
    }

    /**
     * Marks the helper unconnected and answers with code 404 and the not-found text.
     */
    @Override
    public void notFind() {
        BluetoothHelper.getInstance().setConnect(false);
        setBaseResult(404, getString(R.string.text_bluetooth_notfind));
    }

    /**
     * The reported code is 1000 plus the given code; requestLocationPermission passes 1, so a
     * denied request reaches the page as 1001.
     */
    @Override
    public void rejectPermission(int code) {
        BluetoothHelper.getInstance().setConnect(false);
        BleCmdLogger.getInstance().writeLog("APPLog", "rejectPermission 用户拒绝了定位权限");
        setBaseResult(1000 + code, ContextHolder.getContext().getResources().getString(R.string.txt_you_must_open_permission_to_connect_to_the_device));
        BleConnector.getInstance().debugLog("APPLog", "用户拒绝权限 -》" + (1000 + code));
    }

    /**
     * Single scan results are ignored here; a connection starts from Callback.
     */
    @Override
    public void scanBle(String name, String mac, boolean isNewVCI) {
    }

    //蓝牙断开
    @Override
    public void bluetoothDisConnect(String type) {
        // Passes the disconnect type through as the status type, with code 1.
        notiViewInit(1, "" + type, false);
    }

    /**
     * True only when every permission in the list is granted; returns false at the first one that
     * is not.
     */
    boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        }
        for (String locationPermission : LocationPermissions) {
            if (!(checkSelfPermission(locationPermission))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows an explanation dialog before asking the system. Allow requests the list through
     * AndPermission, whose rationale step continues at once. If granted, it closes the dialog and
     * starts scanning. If denied, it reports rejectPermission(1) and opens the settings screen
     * when a permission is marked always denied. Quit closes the dialog and posts status code 1
     * with type "03" on the UI thread, but only when MainActivity has an activity.
     */
    void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        }
        LogUtil.d(TAG, "BluetoothMsg:" + System.currentTimeMillis());
        String formatString = context.getString(R.string.permission_request_text) + "\n" + context.getString(R.string.permission_android6_upper);
        // Each call replaces the field; the listeners close whichever dialog the field holds when
        // clicked.
        dialog = new LocationDialog(activity);
        dialog.setTitle(R.string.permission_request);
        dialog.setContent(formatString);
        dialog.setOkBtnText(R.string.btn_allow);
        dialog.setCancelBtnText(R.string.text_quit);
        dialog.setOkClickListener(view -> AndPermission.with(activity).permission(LocationPermissions).rationale((context, permissions1, executor) -> executor.execute()).onGranted(permissions1 -> {
                    dialog.close();
                    start();
                }).onDenied(permissions1 -> {
                    dialog.close();
                    //获取定位失败
                    rejectPermission(1);
                    if (AndPermission.hasAlwaysDeniedPermission(activity, permissions1)) {
                        AndPermission.permissionSetting(activity).execute();
                    }
                })
                .start());
        dialog.setCancelClickListener(view -> {
            dialog.close();
            if (MainActivity.getActivity() != null)
                MainActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notiViewInit(1, "03", false);
                    }
                });
        });
        dialog.show();
    }

    /**
     * 扫描蓝牙
     *
     * @param protocol OBD协议类型
     */
    private void scanBluetooth(String protocol) {
        // Resets the list first so it matches the running API level.
        checkPremission();
        boolean isLocal = false;
        // This loop only logs the first permission not granted; the decision below comes from
        // PermissionUtil, using the activity when set and the application context otherwise.
        for (String itemPermiss : LocationPermissions) {
            isLocal = PermissionChecker.checkSelfPermission(ContextHolder.getContext(), itemPermiss) == PermissionChecker.PERMISSION_GRANTED;
            if (!isLocal) {
                BleCmdLogger.getInstance().writeLog("APPLog", "前端扫描蓝牙 isLocal = " + isLocal + ";itemPermiss = " + itemPermiss);
                break;
            }
        }
        BleCmdLogger.getInstance().writeLog("APPLog", "前端扫描蓝牙 isLocal2 = " + isLocal);
        if (activity == null) {
            isLocal = PermissionUtil.checkPermission(ContextHolder.getContext(), LocationPermissions);
        } else {
            isLocal = PermissionUtil.checkPermission(activity, LocationPermissions);
        }
        BleCmdLogger.getInstance().writeLog("APPLog", "checkPermission isLocal3 = " + isLocal);
        if (!isLocal) {
            requestLocationPermission();
        } else {
            // Scans at most once per 2000 ms. For example, a call at 10000 ms after one at 9000 ms
            // gives 1000, which is not above 2000, so it is only logged. onFoundUuid resets
            // currentScanTime to 0, so the next request passes this check at once.
            if (System.currentTimeMillis() - currentScanTime > 2000) {
                currentScanTime = System.currentTimeMillis();
                BleCmdLogger.getInstance().writeLog("APPLog", "前端开启扫描蓝牙方法  ;isBleConnected = " + BleConnector.getInstance().isBleConnected() + ";isLocal = " + isLocal);
                // No scan is started while BleConnector reports a link.
                if (!BleConnector.getInstance().isBleConnected()) {
                    start();
                } else {
                    BleCmdLogger.getInstance().writeLog("APPLog", "当前蓝牙已经链接，不执行扫描蓝牙方法 ;isLocal = " + isLocal);
                }
            } else {
                BleCmdLogger.getInstance().writeLog("APPLog", "当前蓝牙扫描太频繁，不执行扫描蓝牙方法;isLocal = " + isLocal);
            }
        }
    }

    /**
     * Time in milliseconds of the last scan that scanBluetooth started; 0 lets the next one run.
     */
    private long currentScanTime = 0;

    /**
     * 用户扫描蓝牙
     */
    public synchronized void startScanBle() {
        checkPremission();
        boolean isLocal = false;
        if (activity == null) {
            isLocal = PermissionUtil.checkPermission(ContextHolder.getContext(), LocationPermissions);
        } else {
            isLocal = PermissionUtil.checkPermission(activity, LocationPermissions);
        }
        if (!isLocal) {
            requestLocationPermission();
        } else {
            BleCmdLogger.getInstance().writeLog("APPLog", "用户打开蓝牙，开始执行扫描 ");
            start();
        }
    }

    /**
     * 判断权限
     */
    private void checkPremission() {
        // Rebuilds the list on every call: two location permissions below API level S, five from S
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
    }

    /**
     * 开始扫描蓝牙
     */
    private void start() {
        // Stamps the scan start time on MainApplication and resets num, then hands this object to
        // BluetoothHelper as the receiver of scan callbacks.
        MainApplication.getInstance().startSacnTime = System.currentTimeMillis();
        LogUtil.d(TAG, "开始扫描蓝牙...");
        num = 0;
        BluetoothHelper.getInstance().start(this);
    }

    /**
     * 直连或者扫描连接
     */
    private void connectDevice(String mac) {
        LogUtil.d(TAG, "蓝牙fun_03...调用 " + mac);
        // With the adapter off, it only asks BluetoothHelper to enable it and does not connect. An
        // empty or null MAC sets code 1 and the connect error text, then pushes status code 1 with
        // type "02". If BluetoothHelper already reports a connection, it answers code 0 instead of
        // reconnecting.
        if (!BluetoothHelper.getInstance().isEnabled()) {
            BluetoothHelper.getInstance().RequestEnableBluetooth(this);
        } else {
            BaseModel base = getBase();
            if (TextUtils.isEmpty(mac)) {
                base.code = 1;
                base.msg = getString(R.string.text_bluetooth_con_error);

                notiViewInit(1, "02", false);
                return;
            }
            if (!BluetoothHelper.getInstance().isConnect()) {
                LogUtil.d(TAG, "开始蓝牙连接：" + mac);
                connect(mac);
            } else {
                base.code = 0;
                setResult(base);
            }
        }
    }

    public void connect(String mac) {
        // Fetched once, so every callback below writes the same reply model; the MAC is set on
        // ObdNewManager before connect is called.
        BaseModel mBase = getBase();
        ObdNewManager.getInstance().setMacAddr(mac);
        //连接蓝牙适配器
        ObdNewManager.getInstance().connect(BluetoothHelper.getActivity(), new BleConnector.BleCallback() {

            public String msg = "";

            @Override
            public void onBleError(String msg1) {
                // A link lost to the adapter (non-zero GATT status) ends the drive as well.
                try {
                    com.draronex.manager.TravelMgr.Companion.getIns().endTravel(true);
                } catch (IllegalAccessException e) {
                    // An IllegalAccessException from endTravel is only printed, so the rest of the
                    // error handling still runs.
                    e.printStackTrace();
                }
                // A link error removes the cached last MAC, as a timeout does; onDisconnected
                // keeps it.
                ACache.get(context).remove("key_last_mac");
                LogUtil.d(TAG, "蓝牙连接错误：" + msg1);
                sendH5BlueConnectStatus(msg1, 1);
                LogUtil.d(TAG, "蓝牙连接错误....");
            }

            @Override
            public void onConnected() {
                LogUtil.d(TAG, "蓝牙连接成功...");
            }

            @Override
            public void onDisconnected() {
                // The drive ends with the adapter link: the trip recorded so far is saved.
                try {
                    com.draronex.manager.TravelMgr.Companion.getIns().endTravel(true);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                msg = getString(R.string.text_bluetooth_disconnected);
                sendH5BlueConnectStatus(msg, 1);
                LogUtil.d(TAG, "蓝牙断开连接...");
            }

            @Override
            public void onConnectTimeout() {
                LogUtil.d(TAG, "蓝牙连接超时...");
                ACache.get(context).remove("key_last_mac");
                // A timeout also clears the temporary MAC that onFoundUuid sets.
                SharedUtils.setTempMAC(null);
                msg = getString(R.string.text_bluetooth_timeout);
                sendH5BlueConnectStatus(msg, 1);
                BleConnector.getInstance().debugLog("APPLog", "蓝牙连接超时...");
            }

            @Override
            public void onFoundUuid(int agreement) {
                // Only when the service UUID is found are the helper and BleConnector marked
                // connected and the MAC saved as the temporary MAC; the page then gets code 0 with
                // data false.
                BluetoothHelper.getInstance().setConnect(true);
                SharedUtils.setTempMAC(mac);
                // Resetting to 0 lets the next scanBluetooth pass its 2000 ms check at once.
                currentScanTime = 0;
                mBase.code = 0;
                mBase.data = false;
                mBase.msg = "蓝牙连接成功";
                MainApplication.getInstance().connBlueTime = System.currentTimeMillis();
                setResult(mBase);
                BleConnector.getInstance().setBleConnected(true);
                BleConnector.getInstance().debugLog("APPLog", "蓝牙链接成功 -》");
                index = 0;
                // ObdType is reset only when a status channel was registered through func "04".
                if (MainApplication.callbackContext04 != null) {
                    MainApplication.ObdType = 0;
                }
                // Cancelling first keeps repeated connections from stacking timers. The "ble" key
                // differs from the plain TAG key used by the polling in sendBlueToothMsg, so
                // neither cancels the other.
                TimerUtils.getInstance().cancel("ble" + TAG);
                TimerUtils.getInstance().timer("ble" + TAG, 1000, new TimerUtils.TimerDoNext() {
                    @Override
                    public void doNext() {
                        sendBlueToothMsg();
                    }
                });
            }

            @Override
            public void onNotFoundUuid() {
                // Without the expected UUID the link counts as failed: status code 1 with type
                // "02".
                LogUtil.d(TAG, "蓝牙未找到UUID...");
                BleConnector.getInstance().debugLog("APPLog", "蓝牙未找到UUID...");
                notiViewInit(1, "02", false);
            }
        });
    }

    /**
     * runTime counts the milliseconds waited by the polling in sendBlueToothMsg; start resets num.
     */
    public int runTime = 0;
    public int num = 0;

    private void sendBlueToothMsg() {
        //查询插件的信息，服务器
        String JSON = (String) SharedPreferencesHelper.getInstance().get("PLUGIN_MODEL", "");
        //表示插件还未获取到，就让他联网查询一次
        if (StringUtils.isNull(JSON) || JSON.equals("-1")) {
            if (isNetWorkAvailable()) {
                //查询
                new VehicleMessage().WCB_getPluginVersion(null);
                runTime = 0;
                TimerUtils.getInstance().cancel(TAG);
                TimerUtils.getInstance().interval(TAG, 500, new TimerUtils.TimerDoNext() {
                    @Override
                    public void doNext() {
                        runTime += 500;
                        String JSON = (String) SharedPreferencesHelper.getInstance().get("PLUGIN_MODEL", "");
                        LogUtil.e(TAG, "runTime = " + runTime + ";JSON = " + JSON);
                        BleConnector.getInstance().debugLog("APPLog", "runTime : " + runTime +";服务器固件信息 =" + JSON);
                        // Stops when the stored value is no longer empty or after 3000 ms. With no
                        // data, runTime reads 500, 1000 and so on, and the sixth tick at 3000
                        // cancels the timer and reports.
                        if (runTime >= 3000 || !StringUtils.isNull(JSON) || JSON.equals("-1")) {
                            TimerUtils.getInstance().cancel(TAG);
                            notiViewInit(0, "02", false);
                        }
                    }
                });
            } else {
                notiViewInit(0, "02", false);
            }
        } else {
            notiViewInit(0, "02", false);
        }
    }

    private void disconnect() {
        // Replies right away with setResult(), without waiting for onDisconnected.
        BluetoothHelper.getInstance().disConnect();
        setResult();
    }

    private void bluetoothStatus() {
        // Needs activity to be set. Replies 1 when the adapter is enabled and 2 otherwise,
        // including when the system returns no BluetoothManager.
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter;
        boolean isBlue = false;
        if (manager != null) {
            mAdapter = manager.getAdapter();
            isBlue = mAdapter.isEnabled();
        }
        setBaseResult(isBlue ? 1 : 2);
    }

    private void stopScan() {

        BluetoothHelper.getInstance().stopBluetoothScan();
    }

    private void registerCallback() {
        // Keeps this call's callback as the shared status channel for every later notiViewInit
        // push.
        MainApplication.callbackContext04 = callbackContext;
    }


    /**
     * Static counter, reset to 0 on each successful connection in onFoundUuid.
     */
    public static int index = 0;

    /**
     * Time of the last accepted connectObd call; notiViewInit resets it to 0, so a call right
     * after a status push is not throttled.
     */
    private long connectOBDTime = 0;

    private void connectObd() {

        LogUtil.e(TAG, "bleSta == > " + BleConnector.getInstance().isConnected());
        // Accepts at most one call per 1000 ms. With an adapter link it queues a SCAN task for
        // QueueHelper; without one it asks BluetoothHelper to start scanning.
        if (System.currentTimeMillis() - connectOBDTime > 1000) {
            BleConnector.getInstance().debugLog("APPLog", "开始链接OBD -》" + BleConnector.getInstance().isConnected());
            connectOBDTime = System.currentTimeMillis();
            //判断当前是否已经链接到蓝牙适配器
            if (BleConnector.getInstance().isConnected()) {
                TaskModel model = new TaskModel();
                model.cmd = TASK.SCAN.name();
                QueueHelper.getInstance().put(model);
            } else {
                BluetoothHelper.getInstance().beginStartScan();
            }
        } else {
            BleConnector.getInstance().debugLog("APPLog", "开始 - 链接OBD太频繁不执行，避免错误调用-");
        }
    }

    final void notiViewInit(int code, String agreementType, boolean isSucc) {
        LogUtil.e(TAG, "notiViewInit: code = " + code + "; agreementType = " + agreementType + ";isSucc = " + isSucc);
        // Uses this instance's callback as the status channel when none is registered yet; with
        // neither, the status is only logged.
        if (MainApplication.callbackContext04 == null && callbackContext != null) {
            MainApplication.callbackContext04 = callbackContext;
        }
        if (MainApplication.callbackContext04 != null) {
            BaseModel base = getBase();
            // code, agreementType and isSucc become base.code, the payload type and connect; the
            // result is sent with setResultNoClose over the shared channel.
            base.code = code;
            BluetoothStutas stutas = new BluetoothStutas();
            stutas.connect = isSucc;
            stutas.type = agreementType;
            connectOBDTime = 0;
            stutas.isNewVci = ObdNewManager.getInstance().isNewVci();
            stutas.binding = 0l;
            stutas.vin = "";
            stutas.travelNum = 0;
            stutas.serialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
            if (stutas.isNewVci) {


                try {
                    BleConnector.getInstance().isConnected();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            base.data = stutas;
            setResultNoClose(MainApplication.callbackContext04, base);
            // The same JSON form of the base goes to both BleConnector's debug log and LogUtil.
            BleConnector.getInstance().debugLog("APPLog", "发送前端蓝牙状态 : " + new Gson().toJson(base));
            LogUtil.e(TAG, "发送前端蓝牙状态:" + new Gson().toJson(base));
        } else {
            LogUtil.d(TAG, "callbackContext04 为空");
            BleConnector.getInstance().debugLog("APPLog", "发送前端蓝牙状态 : callbackContext04 为空 ");
        }
    }

    @Override
    public void execute(CordovaArgs args) {
        try {

            // Unknown func values send no reply. A missing first argument makes json null, so
            // optString throws and the catch answers code 500 with the exception message, as for
            // any exception while handling a func.
            JSONObject json = args.optJSONObject(0);
            String func = json.optString("func");
            BleCmdLogger.getInstance().writeLog("APPLog", "前端调用蓝牙方法 func = " + func);
            if (func.equals("01")) {
                toggleBluetooth(json);
            } else if (func.equals("02")) {
                LogUtil.d(TAG, "execute: 直接连接 || 扫描连接");
                scanBluetooth(json.optString("protocol"));//扫描蓝牙连接
            } else if (func.equals("03")) {
                connectDevice(json.optString("data"));//固定MAC连接
            } else if (func.equals("04")) {
                LogUtil.e(TAG, "前端调用fun_04");
                registerCallback();
            } else if (func.equals("05")) {
                connectObd();
            } else if (func.equals("disconnect")) {
                disconnect();
            } else if (func.equals("stopScan")) {
                stopScan();
            } else if (func.equals("bluetoothStatus")) {
                bluetoothStatus();
            }
        } catch (Exception e) {
            setBaseResult(500, e.getMessage());
        }
    }

    public void sendH5BlueConnectStatus(String msg, int code) {
        // Resets shared connection state after a failure or disconnect. It clears
        // MainApplication's base list, key streams and the task queue, sets ObdType to 0, marks
        // the helper unconnected and pushes status code 1 with type "02". msg is only logged.
        MainApplication.mBaseList.clear();
        MainApplication.keyStreams = null;
        QueueHelper.getInstance().getQueue().clear();
        LogUtil.d(TAG, "蓝牙连接出错 原因: " + msg);
        MainApplication.ObdType = 0;
        BluetoothHelper.getInstance().setConnect(false);
        notiViewInit(1, "02", false);
        BleConnector.getInstance().debugLog("APPLog", "蓝牙连接出错 原因: " + msg);
    }
}
