/*
 * Finds an AD10 Bluetooth LE adapter and hands it over through a singleton. It scans for
 * advertisements, matches them against MAC addresses stored in preferences and in a mac.txt file,
 * decides whether the module is the new or old VCI kind, and passes the chosen device to an
 * ICallback. setActivity must be called with an Activity before the first getInstance, because
 * construction requests permissions, reads the Bluetooth system service and may finish that
 * Activity. Each scan arms a timeout: the first matching result cancels it, and otherwise the
 * timeout connects to a saved MAC or reports not found. Activity results come back as EventBus
 * MessageEvents, and a refused location setting leads to a dialog and delayed re-checks.
 */
package com.ralmezo.ad10;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.LocationDialog;
import com.draronex.common.MiscUtils;
import com.draronex.common.Utils;
import com.draronex.model.MessageEvent;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.draronex.utils.TimerUtils;
import com.ralmezo.platform.DiagnoseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothHelper {

    private static final String TAG = "BluetoothHelper";
    /**
     * Device name given to AD10Device objects built by the timeout fallback, which has no
     * advertised name to use.
     */
    private static final String SSID = "AD10";

    private BluetoothAdapter mBluetoothAdapter;
    private ICallback mAD10Callback;
    private static BluetoothHelper mBluetoothHelper = null;
    /**
     * Used for every cast to Activity, for dialogs, for system services and for ACache; it is
     * static and must be set before getInstance builds the helper.
     */
    private static Context mContext;

    /**
     * Scan timeout in milliseconds; when startTimer fires after 12000 ms, it falls back to a
     * direct connect by a saved MAC, or reports not found when there is none.
     */
    private int scanTime = 12000;

    public static final int REQUEST_COARSE_LOCATION = 1;
    public static final int REQUEST_ENABLE_BLUETOOTH = 2;
    private static final int REQUEST_EXTERNAL_STORAGE = 3;
    public static final int ACTION_LOCATION_SOURCE_SETTINGS = 4;
    private LocationDialog mLocationDialog = null;

    private BluetoothManager mBluetoothManager = null;//API 18后才能用
    private boolean mIsConnect = false;
    private boolean isBleScan = false;// begin scan
    private boolean isBleScanResult = false;// 是否已处理扫描结果

    /**
     * Holds a BluetoothAdapter.LeScanCallback below Lollipop or a ScanCallback from Lollipop on,
     * chosen once in initBluetooth; starting and stopping cast it by the same SDK test, so those
     * tests must stay in step.
     */
    private Object mBluetoothScanCallback;

    public boolean isBleScan() {
        return isBleScan;
    }

    /**
     * 设置activity上下文
     */
    public static void setActivity(Context context) {
        mContext = context;
    }

    /**
     * 获取activity上下文
     */
    public static Context getActivity() {
        return mContext;
    }

    /**
     * Registers with EventBus so onMessageEvent receives relayed activity results, then
     * initializes the adapter through the static context.
     */
    private BluetoothHelper() {
        EventBus.getDefault().register(this);
        initBluetooth();
    }


    /**
     * 获取单例对象
     */
    public static BluetoothHelper getInstance() {
        // Double-checked creation: the first call builds the helper, which needs the static
        // context already set, and later calls return that same object.
        if (mBluetoothHelper == null) {
            synchronized (BluetoothHelper.class) {
                if (mBluetoothHelper == null) {
                    mBluetoothHelper = new BluetoothHelper();
                }
            }
        }
        return mBluetoothHelper;
    }

/**
 * Forwards the disconnect notice and its version string to the callback; only the value "03" also
 * stops a running scan and clears the scan flag.
 */
public void blueDisConnect(String ver) {
	if (mAD10Callback != null) {
		mAD10Callback.bluetoothDisConnect(ver);
	}
	if ("03".equals(ver)) {
		stopBluetoothScan();
		isBleScan = false;
	}

}

    //停止蓝牙
    public void disConnect() {
        // Cancelling the TAG timer first keeps the scan timeout from starting a direct connect
        // while the link is being released.
        TimerUtils.getInstance().cancel(TAG);
        stopScan();
        getInstance().setConnect(false);
        BleConnector.getInstance().setBleConnected(false);
        try {
            LogUtil.d(TAG, TAG + "释放蓝牙连接。。。");
            // An active diagnosis session is ended before the OBD link is closed; any exception
            // during this teardown is only printed.
            if(DiagnoseUtils.getInstance().isStartDiag()) {
                DiagnoseUtils.getInstance().finish();
                DiagnoseUtils.getInstance().finishToPtEnd();
            }
			ObdNewManager.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopBluetoothScan() {
        stopScan();
    }

    /**
     * 返回是否已经连接
     */
    synchronized public boolean isConnect() {
        return mIsConnect;
    }

    /**
     * 设置是否已经连接
     */
    synchronized public void setConnect(boolean bValue) {
        mIsConnect = bValue;
    }

    // Bluetooth API
    /**
     * 是否打开蓝牙
     */
    synchronized public boolean isEnabled() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 打开蓝牙
     */
    synchronized public boolean open() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        // An adapter that is already on counts as success; otherwise the result is whatever
        // enable() returns for the request.
        if (mBluetoothAdapter.isEnabled())
            return true;
        else
            return mBluetoothAdapter.enable();
    }

    /**
     * 关闭蓝牙
     */
    synchronized public boolean close() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        // An adapter that is already off counts as success; otherwise the result is whatever
        // disable() returns.
        if (!mBluetoothAdapter.isEnabled())
            return true;
        else
            return mBluetoothAdapter.disable();
    }

    /**
     * 开始扫描
     */
    synchronized public void start(ICallback mICallback) {
        // The callback is stored before scanning, because scan results, the timeout and permission
        // events all report through mAD10Callback.
        mAD10Callback = mICallback;
        LogUtil.d(TAG, "定位已经打开，开始扫描...");
        beginStartScan();
    }

    /**
     * 开始扫描
     */
    synchronized public void beginStartScan() {
        // With Bluetooth off no scan starts here; the user is asked to enable it, and a refusal
        // comes back through onMessageEvent.
        boolean enable = isEnabled();
        BleConnector.getInstance().debugLog("APPLog", "beginStartScan 蓝牙是否可用 -》" + enable);
        if (enable) {
            startScan();
        } else {
            RequestEnableBluetooth(mAD10Callback);
        }
    }

    /**
     * 启动打开蓝牙
     */
    synchronized public void RequestEnableBluetooth(ICallback mICallback) {
        // The system enable dialog is started on the static context, which must be an Activity;
        // its outcome is handled by the REQUEST_ENABLE_BLUETOOTH case in onMessageEvent.
        mAD10Callback = mICallback;
        // 启动打开蓝牙
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity)mContext).startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
    }
    
    /**
     * Receives activity results relayed as MessageEvents on the main thread; only the
     * Bluetooth-enable and location-settings request codes are acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
    	int iCode = event.requestCode;
        switch (iCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                 // Only a refusal is reported; on success nothing here restarts the scan.
                 if (event.resultCode != Activity.RESULT_OK) {
                       mAD10Callback.rejectPermission(REQUEST_ENABLE_BLUETOOTH);

                   }
                break;
            case ACTION_LOCATION_SOURCE_SETTINGS:
                // If location was switched on, any pending re-check is cancelled before scanning
                // so that a timer does not start a second scan; otherwise the refusal is reported
                // and location is checked again after 6 seconds.
                if (Utils.isOpenLocation()) {
                    //开始蓝牙扫描
                    closeGpsPermissionLoop();
                    beginStartScan();
                }else{
                    mAD10Callback.rejectPermission(ACTION_LOCATION_SOURCE_SETTINGS);
                    checkGpsPermissionLoop(6);
                }
                break;
        }

    }

    /**
     * 启动请求开启定位
     */
    synchronized private void RequestEnableLocation() {
         // The dialog is shown only while the Activity is alive, and it is posted to the UI thread
         // because startScan can reach this method from a timer thread.
         if (mContext != null && !((Activity)mContext).isDestroyed() && !((Activity)mContext).isFinishing()) {
             ((Activity)mContext).runOnUiThread(()-> {
                // The dialog is built once and reused, so later calls only show it again.
                if(mLocationDialog==null) {
                    mLocationDialog = new LocationDialog(mContext);
                    // 设置对话框标题
                    mLocationDialog.setTitle(R.string.txt_location_permission_fail);
                    // 设置对话框内容
                    mLocationDialog.setContent(R.string.location_setting_text,R.string.location_setting_text_bottom);
                    // 设置按钮文本
                    mLocationDialog.setOkBtnText(R.string.btn_go_to_setting);
                    mLocationDialog.setCancelBtnText(R.string.text_btn_close);
                    // 设置按钮点击事件监听器
                    mLocationDialog.setOkClickListener((v) -> {   //禁止到下面的检查流程
                        // Cancelling the pending check first keeps a timer from rescanning while
                        // the user is in the location settings screen.
                        closeGpsPermissionLoop();
                        Utils.openGPS(mContext);
                        mLocationDialog.close();
                    });
                    mLocationDialog.setCancelClickListener((v)-> {
                        mLocationDialog.close();
                        checkGpsPermissionLoop(6);     // 6秒后再检查定位
                    });
                    }
                    mLocationDialog.show();
                 });
            }
    }

    /**
     * Purges, cancels and drops the timer, because a cancelled java.util.Timer cannot schedule
     * again; the next checkGpsPermissionLoop then creates a new one.
     */
    private void closeGpsPermissionLoop() {
        if (mTimerCheckGpsPermission != null) {
            mTimerCheckGpsPermission.purge();
            mTimerCheckGpsPermission.cancel();
            mTimerCheckGpsPermission = null;
        }
    }

    private Timer mTimerCheckGpsPermission = null;

    /**
     * Schedules a single check after iSeconds seconds (6 gives 6000 ms), reusing the existing
     * timer. If location is on by then, the scan restarts and the timer is released. If not, the
     * callback gets an AD10Device named AD10 with an empty MAC and rssi 0 on the UI thread, and
     * this task schedules no further check.
     */
    private void checkGpsPermissionLoop(long iSeconds) {
        if (mTimerCheckGpsPermission == null) {
            mTimerCheckGpsPermission = new Timer();
        }
        mTimerCheckGpsPermission.schedule(new TimerTask() {
            public void run() {
                boolean isLcOpen = Utils.isOpenLocation();
                if (isLcOpen) {
                    beginStartScan();
                    closeGpsPermissionLoop();
                } else if(mAD10Callback!=null) {
                	((Activity)mContext).runOnUiThread(()-> {
                        AD10Device device = new AD10Device("AD10", "", 0, null);
                        mAD10Callback.Callback(device);

                    });
                }
            }
        }, iSeconds * 1000);
    }

    /**
     * 开始扫描
     */
    synchronized private void startScan() {
        LogUtil.d("MMXX", "执行startScan...isBleScan = " + isBleScan);
        // Both stored addresses are reread at every scan start, so filterDevice and the timeout
        // use the values that are current then; tempLocalMac can hold several MACs separated by
        // ';'.
        tempMac = SharedUtils.getMac();
        //直接走MAC地址获取
        String filePath_Temp = FileUtil.getInstance().getMacPath()+"/mac.txt";
        tempLocalMac = FileUtil.getInstance().readLocalJson(filePath_Temp);
        BleConnector.getInstance().debugLog("APPLog", "开始准备扫描蓝牙 -》" + tempLocalMac+";isBleScan = " + isBleScan);
        // While a scan is flagged as running, startScanTime minus the current time is compared
        // with 1000. When it is below, startScanTime is reset and the call returns with the scan
        // left running; otherwise the scan is stopped and the thread sleeps one second before a
        // new scan starts.
        if (isBleScan) {
        	if((startScanTime-System.currentTimeMillis())<1000)
            {
        		startScanTime = System.currentTimeMillis();
            	// 重复操作1秒内直接显示
            	return;
            }
            stopScanBluetooth();
            MiscUtils.sleep(1000);
        }
        // 蓝牙未开启则打开
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        // Clearing the handled flag lets the first matching result of this new scan reach
        // scanBluetooth.
        isBleScanResult = false;
        // Below Lollipop the legacy LE API is used with no location check; the timeout is armed
        // before scanning, so a scan that finds nothing still ends after scanTime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 12秒后结束扫描
            startTimer();
            isBleScan = true;
            BleConnector.getInstance().debugLog("APPLog", "扫描蓝牙 1 -》");
            mBluetoothAdapter.startLeScan(((BluetoothAdapter.LeScanCallback) mBluetoothScanCallback));
        } else {
        	// From Lollipop on, scanning requires location services; when they are off, the dialog
        	// is shown and neither a scan nor a timeout is started.
        	if (!Utils.isOpenLocation()){
                RequestEnableLocation();
                return;  
            }
            LogUtil.d("MMXX", "蓝牙开始扫描: ");
            // The filter list is built, but null is passed to startScan, so every advertisement
            // reaches the callback and filterDevice does the matching.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .build();
            filters.add(scanFilter);
            ScanSettings settings = new ScanSettings.Builder() //扫描设置，已经设置好为高功率模式
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            BluetoothLeScanner scaner = mBluetoothAdapter.getBluetoothLeScanner();
            
            // 启动扫描
            if (scaner != null) {
                LogUtil.d("MMXX", "执行蓝牙runScan...ing ");
                BleConnector.getInstance().debugLog("APPLog", "扫描蓝牙 2 -》");
                // The timeout and the flag are set only when a scanner exists; with none, nothing
                // runs and no callback follows.
                startTimer();
                isBleScan = true;
                scaner.startScan(null,settings, (ScanCallback) mBluetoothScanCallback);
            }
        }
    }

    /**
     * 停止扫描
     */
    synchronized private void stopScanBluetooth() {
    	// The flag is cleared before the checks, so stopScan treats the scan as stopped even when
    	// no callback or adapter was available.
    	isBleScan = false;
        if (mBluetoothScanCallback != null && mBluetoothAdapter != null) { //还需要考虑是否开启蓝牙

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //认为5.0以下手机的版本
                if(mBluetoothAdapter!=null)
                {
                	mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mBluetoothScanCallback);
            	}
            } else {
                if(mBluetoothAdapter!=null&&mBluetoothAdapter.getBluetoothLeScanner()!=null)
                {
                	mBluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) mBluetoothScanCallback);
                }
            }
        }
    }
    
    /**
     * Public stop that skips the system call when no scan is flagged as running.
     */
    public void stopScan() {
        if (isBleScan) {
            stopScanBluetooth();
        }
    }

    //开启闹钟，12秒后提醒超时
    private void startTimer() {

    	// Any earlier timeout under the same TAG is cancelled, so a rescan restarts the full
    	// scanTime interval instead of keeping an older deadline.
    	TimerUtils.getInstance().cancel(TAG);
        TimerUtils.getInstance().timer(TAG, scanTime, new TimerUtils.TimerDoNext() {

            @Override
            public void doNext() {
            	TimerUtils.getInstance().cancel(TAG);
            	
                // Fallback order: the MAC saved in SharedUtils wins, then tempLocalMac when it is
                // non-empty and contains no ';', else notFind. A tempLocalMac holding two MACs
                // joined by ';' therefore skips direct connection. Each direct connect also marks
                // the module as the new VCI kind.
                if (!StringUtils.isNull(SharedUtils.getMac())) {
                    if (mAD10Callback != null) {
                    	stopScanBluetooth();
                        LogUtil.d(TAG, "蓝牙直接连接: " + SharedUtils.getMac());
                        BleCmdLogger.getInstance().writeLog("APPLog", " 定时器执行 mac地址直连1 = " + SharedUtils.getMac());
                        ObdNewManager.getInstance().setNewVci(true,SharedUtils.getMac());
                        AD10Device device = new AD10Device(SSID, SharedUtils.getMac(), 0, null);
                        mAD10Callback.Callback(device);
                    }
                } else     if (!StringUtils.isNull(tempLocalMac)&&!tempLocalMac.contains(";")) {
                    if (mAD10Callback != null) {
                    	stopScanBluetooth();
                        LogUtil.d(TAG, "蓝牙直接连接1: " + tempLocalMac);
                        BleCmdLogger.getInstance().writeLog("APPLog", " 定时器执行 mac地址直连2 = " + tempLocalMac);
                        ObdNewManager.getInstance().setNewVci(true,tempLocalMac);
                        AD10Device device = new AD10Device(SSID, tempLocalMac, 0, null);
                        mAD10Callback.Callback(device);
                    }
                } else if (mAD10Callback != null) {
                    stopScanBluetooth();
                    mAD10Callback.notFind();
                }
            }
        });
    }

    /**
     * 初始化蓝牙并创建扫描回调
     */
    private void initBluetooth() {
        // On Android M and later, coarse location is requested if it is missing; the request is
        // asynchronous, so initialization continues without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_COARSE_LOCATION);
        }
        mBluetoothManager =
                 (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        // Without an adapter the host Activity is finished and no scan callback is created, which
        // leaves mBluetoothScanCallback null.
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "mBluetoothAdapter=null ->finish", Toast.LENGTH_LONG).show();
            ((Activity)mContext).finish();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            createScanBluetooth(); // 此处创建5.0之前的版本
        } else {
            createScanBle();
        }
    }

    /**
     * 直接使用Scan方法建立
     */
    private void createScanBluetooth() {
        // The legacy callback passes the raw advertisement bytes straight to filterDevice,
        // together with the name, address and RSSI.
        mBluetoothScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssiValue, byte[] bytes) {
                String deviceName = bluetoothDevice.getName();
                String innnerDeviceName = deviceName;
                final String macAddr = bluetoothDevice.getAddress();
                final int rssi = rssiValue;
                filterDevice(bytes, innnerDeviceName, macAddr, rssi);

            }
        };
    }

    /**
     * tempMac holds the SharedUtils MAC and tempLocalMac holds the mac.txt contents, both read in
     * startScan; startScanTime is the timestamp used by the repeat-start check there.
     */
    private String tempMac = "";
    private String tempLocalMac = "";
    private long startScanTime = 0;
    private void createScanBle() {        // 搜索过程
        mBluetoothScanCallback = new ScanCallback() {
			// On failure the scan is stopped. For error code 2 the adapter is disabled and a
			// background thread polls every 800 ms until the state reads STATE_OFF, then calls
			// finish; any other code calls finish at once.
			@Override
			public void onScanFailed(int errorCode) {
				LogUtil.d(TAG, "onScanFailed: "+errorCode);
				BleConnector.getInstance().debugLog("APPLog", "onScanFailed  errorCode "+errorCode);
				
				BluetoothHelper.this.stopScanBluetooth();
				
				if(errorCode == 2)
				{
					if (BluetoothHelper.this.mBluetoothAdapter != null)
					{ //还需要考虑是否开启蓝牙
						BluetoothHelper.this.mBluetoothAdapter.disable();
						new Thread(new Runnable() {
				            @Override
				            public void run() {
				                //设置停止循环的条件
				                while (true) {
				                    try {
				                        Thread.sleep(800);
				                    } catch (InterruptedException e) {
				                        e.printStackTrace();
				                    }
				                	//必须检测到状态修改了才退出原来页面，重新打开蓝牙
				                    if(BluetoothHelper.this.mBluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF)
				                    {
				                    	break;
				                    }
				                }
				                
				                if(mAD10Callback!=null)
				                {
				                	mAD10Callback.finish();
				                }

				            }
				        }).start();
					}
				
				}
				else
				{
					if(mAD10Callback!=null)
		            {
		            	mAD10Callback.finish();
		            }
				}

                BleCmdLogger.getInstance().writeLog("APPLog", "onScanFailed errorCode = " + errorCode);
				
			}
			// Results without a scan record, or without record bytes, are dropped, since
			// filterDevice and isNewVci parse those bytes.
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				if (result.getScanRecord() == null) {
                    return;
                }
				byte[] bytes = result.getScanRecord().getBytes();

                if (bytes == null) {
                    return;
                }
                
                String deviceName = result.getDevice().getName();
                String macAddr = result.getDevice().getAddress();
                int rssi = result.getRssi();
                filterDevice(bytes, deviceName, macAddr, rssi);
			}
			// Batch results are ignored.
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
			}
			
		};

    }

    /**
     * Handles only the first matching result of a scan, because isBleScanResult blocks later ones
     * until startScan clears it. It cancels the timeout, stops scanning and reports the device
     * with the advertisement from index 5 on. For example, a 31-byte record gives bytes 5 to 30
     * (26 bytes), and a 3-byte record gives an empty array because Math.min(5, 3) is 3.
     */
    private synchronized void  scanBluetooth(byte[] scanRecord, String deviceName, String macAddr, int rssi)
    {
    	
        LogUtil.e(TAG, "onScanResult:-->name:" + (deviceName != null ? deviceName : "") + ",macAddr:" + (macAddr != null ? macAddr : "") + ",rssi="
                + rssi+";lenth => "+scanRecord.length);
        if(isBleScanResult)
		{
			BleConnector.getInstance().debugLog("APPLog", "ble扫描蓝牙,不执行链接-》" + deviceName+";MAC = "+macAddr+";rssi = "+rssi+";tempLocalMac = "+tempLocalMac);
			return;
		}
		isBleScanResult = true;

         logs(scanRecord);
        //直接停止扫描
        TimerUtils.getInstance().cancel(TAG);
        stopScanBluetooth();
        
        BleConnector.getInstance().debugLog("APPLog", "scanBluetooth end - 准备链接设备 MAC = " + macAddr);
        notifyAd10Found(new AD10Device(deviceName, macAddr, rssi,
                Arrays.copyOfRange(scanRecord, Math.min(5, scanRecord.length), scanRecord.length)));
        
    }
    
    /**
     * 搜索到设备
     */
    private void filterDevice(byte[] scanRecord, String deviceName, String macAddr, int rssi) {
        // Advertisements that lack a name or an address are ignored, and nothing matches while
        // tempLocalMac is empty.
        if (StringUtils.isNull(deviceName) || StringUtils.isNull(macAddr)) {
            return;
        }
        LogUtil.e(TAG, "filterDevice -->" + deviceName + "; " + macAddr+";"+"SharedUtils.getMac() = "+SharedUtils.getMac()+";tempLocalMac = "+tempLocalMac);
        BleConnector.getInstance().debugLog("APPLog", "ble扫描蓝牙广播 -》" + deviceName+";MAC = "+macAddr+";rssi = "+rssi+";tempLocalMac = "+tempLocalMac);
        // Both sides are uppercased so the substring test ignores case. A device matches when its
        // MAC appears anywhere in tempLocalMac, so any address of a ';'-separated list can match.
        // A match saves the MAC as the temporary MAC, records the VCI kind and passes the result
        // to scanBluetooth.
        if(!StringUtils.isNull(tempLocalMac))
        {
        	tempLocalMac = tempLocalMac.toUpperCase(Locale.ENGLISH);
        	macAddr = macAddr.toUpperCase(Locale.ENGLISH);
        	 if(!TextUtils.isEmpty(deviceName)&&(tempLocalMac.contains(macAddr)))
             {
             	if(tempLocalMac.contains(macAddr))
     			{
     				SharedUtils.setTempMAC(macAddr);// 广播
     				isNewVci(scanRecord, macAddr);
     				scanBluetooth(scanRecord, deviceName, macAddr, rssi);
     			}else
     			{
     				//扫描到离线数据
     		        if(!StringUtils.isNull(tempMac))// tempMac 表示当前保存的蓝牙MAC
     		        {
     		        	if(macAddr.equalsIgnoreCase(tempMac))
     		        	{
     		        		BleConnector.getInstance().debugLog("APPLog", "ble扫描到上次链接的蓝牙设备 -》" + deviceName+";MAC = "+macAddr+";rssi = "+rssi);
     		        		 isNewVci(scanRecord, macAddr);
     		        		scanBluetooth(scanRecord, deviceName, macAddr, rssi);
     		            }
     		        }else
     		        {
     		        	 //扫描到名称前缀为AD的蓝牙
     		            if (!StringUtils.isNull(deviceName) && deviceName.startsWith("AD"))
     		            {
     		            	BleConnector.getInstance().debugLog("APPLog", "ble扫描到AD20蓝牙广播 -》" + deviceName+";MAC = "+macAddr+";rssi = "+rssi);
     		            	
     		            	if(isNewVci(scanRecord, macAddr))
     		            	{
     		            		scanBluetooth(scanRecord, deviceName, macAddr, rssi);
     		            	}
     		            }
     		        }
     			}
             }
		}else
        {
        	BleConnector.getInstance().debugLog("APPLog", "ble扫描蓝牙广播 -》" + "tempLocalMac is null ");
		}
    }
    
    /**查看是新封装的VCI模块还是旧的VCI模块*/
	private boolean isNewVci(byte[] scanRecord, String macAddr) {
	    // Reads two length-prefixed fields and then two marker bytes. Byte 0 is the first length
	    // n, byte n+1 is the second length m, and the marker is read at n+m+4. For example, n=2
	    // and m=4 put the marker at bytes 10 and 11, so at least 12 bytes are needed. Each bounds
	    // failure records the old kind and returns false.
	    if (scanRecord == null || scanRecord.length < 1) {
	        return setOldVci(macAddr);
	    }
	    byte[] byH = new byte[1];//第一个字节的长度标识
	        byH[0] = scanRecord[0];
	        if (byH[0] < 0 || byH[0] + 2 > scanRecord.length) {
	            return setOldVci(macAddr);
	        }
	        byte[] byFrameData = new byte[byH[0]];
	        System.arraycopy(scanRecord, 1, byFrameData, 0, byH[0]);
	        String nameStr=new String(byFrameData);
	        LogUtil.e(TAG,"isNewVci>>>>>>>>>"+ nameStr);

			int iStartPos = (int) (byH[0] + 1);
	        byte[] byLen = new byte[1];//字节的长度标识
	        System.arraycopy(scanRecord, iStartPos, byLen, 0, 1);
	        
			if (byLen[0] < 0 || iStartPos + 1 + byLen[0] > scanRecord.length) {
				return setOldVci(macAddr);
			}
			byte[] buffer = new byte[byLen[0]];
	        System.arraycopy(scanRecord, iStartPos+1, buffer, 0, byLen[0]);
	        String buf=new String(buffer);
	        LogUtil.e(TAG,"isNewVci - deviceName = >>>>>>>>>"+ buf);
	        
	        int offsetTotal = iStartPos+1;
	        int iStartPos1 = (int) (byLen[0] + 2);
	        //值效是下面的字节==>   09 0A 
	        int offsetHead = offsetTotal + iStartPos1;
	        if (offsetHead + 2 > scanRecord.length) {
	            return setOldVci(macAddr);
	        }
	        byte[] byHead = new byte[2];//字节的长度标识
	        System.arraycopy(scanRecord, offsetHead, byHead, 0, 2);
	        // The bytes 0x09 0x0A at offsetHead mark the new VCI; the result is stored in
	        // ObdNewManager for this MAC either way.
	        if(byHead[0] == 0x09&&byHead[1] == 0x0A)
	        {
	        	ObdNewManager.getInstance().setNewVci(true,macAddr);
	        	return true;
	        }else
	        {
	        	ObdNewManager.getInstance().setNewVci(false,macAddr);
	        }
	        return false;
    }
    private boolean setOldVci(String macAddr) {
        ObdNewManager.getInstance().setNewVci(false, macAddr);
        return false;
    }

    private static void logs(byte[] scanRecord) {
    }

    /**
     * 设置连接
     */
    private void notifyAd10Found(AD10Device ad10Device) {
        // The MAC is cached under key_last_mac before the callback, so it is stored even when no
        // callback is set.
        ACache.get(mContext).put("key_last_mac", ad10Device.getMac());//先保存
        if (mAD10Callback != null) {
            mAD10Callback.Callback(ad10Device);
        }
    }

}
