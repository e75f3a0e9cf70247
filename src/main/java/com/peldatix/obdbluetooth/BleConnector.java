/*
 * Manages one Bluetooth LE GATT link to a single device address: it connects, finds a fixed
 * service with a write and a read characteristic, turns on notifications and offers a byte-stream
 * send and read on top of it. Work is routed through a Handler keyed by integer message codes.
 * Starting issues connectGatt and arms a timeout. The GATT callback moves mLastState from START
 * through CONNECTED to FOUND_UUID and reports progress to BleCallback. Outgoing data is cut into
 * 20-byte packets in mWriteQueue, and each successful characteristic write sends the next one.
 * Incoming notification bytes pile up in mReadQueue, where read polls them one at a time.
 * initConstructor must run before start so that a device exists.
 */
package com.peldatix.obdbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.ad10.R;
import com.draronex.common.ContextHolder;
import com.draronex.msg.BluetoothMessage;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MiscUtils;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleConnector {
    /**
     * Holds the connector weakly, so queued or delayed messages do not keep it reachable. A
     * message that arrives after the connector is gone is dropped.
     */
    private static class BleHandler extends Handler {
        private final WeakReference<BleConnector> mBleConnection;

        private BleHandler(BleConnector bleConnection) {
            this.mBleConnection = new WeakReference(bleConnection);
        }

        /**
         * Codes 0 to 5 deliver listener callbacks and codes 10 to 13 run connection commands. The
         * nested switch handles only the second range, and any other code is ignored.
         */
        public void handleMessage(Message message) {
            BleConnector bleConnection = this.mBleConnection.get();
            if (bleConnection != null) {
                switch (message.what) {
                    case 0:
                        bleConnection.onMsgConnected();
                        return;
                    case 1:
                        bleConnection.onMsgDisconnected();
                        return;
                    case 2:
                        bleConnection.onMsgFoundUuid(message.arg1);
                        return;
                    case 3:
                        bleConnection.onMsgNotFoundUuid();
                        return;
                    case 4:
                        bleConnection.onMsgNotify((byte[]) message.obj);
                        return;
                    case 5:
                        bleConnection.onMsgConnectTimeout();
                        return;
                    default:
                        switch (message.what) {
                            case 10:
                                bleConnection.onMsgStart();
                                return;
                            case 11:
                                bleConnection.onMsgStop();
                                return;
                            case 12:
                                bleConnection.onMsgDiscoverServices();
                                return;
                            case 13:
                                bleConnection.onMsgWrite((byte[]) message.obj);
                                return;
                            default:
                                return;
                        }
                }
            }
        }
    }

    /**
     * Not every method arrives on the handler's thread. onDisconnected on link loss, onFoundUuid,
     * onNotFoundUuid after a failed lookup, and onBleError from the immediate failure branch are
     * called straight from the GATT callback thread.
     */
    public interface BleCallback {
        void onBleError(String error);

        void onConnectTimeout();

        void onConnected();

        void onDisconnected();

        /**
         * The shown code always passes 0 here, from onServicesDiscovered.
         */
        void onFoundUuid(int time);

        void onNotFoundUuid();
    }

    /**
     * onSend gets the whole unsplit buffer, even when the link is down. onRecv gets each
     * notification payload before its bytes are queued for read.
     */
    public interface CmdCallback {
        void onRecv(byte[] data);

        void onSend(byte[] data);
    }

    /**
     * The single instance, created lazily by getInstance.
     */
    private static BleConnector mBleConnector;

    private static LogExt mLogExt;
    private static final int MSG_CALLBACK_CONNECTED = 0;

    private static final int MSG_CALLBACK_DISCONNECTED = 1;

    private static final int MSG_CALLBACK_FOUND_UUID = 2;

    private static final int MSG_CALLBACK_NOTIFY = 4;

    private static final int MSG_CALLBACK_NOT_FOUND_UUID = 3;

    private static final int MSG_DISCOVER_SERVICES = 12;

    private static final int MSG_START = 10;

    private static final int MSG_STOP = 11;

    private static final int MSG_WRITE = 13;
    private static final int MSG_CALLBACK_CONNECT_TIMEOUT = 5;

    /**
     * Moves from STOP to START in onMsgStart, to CONNECTED when the link comes up and to
     * FOUND_UUID when the service and both characteristics exist. The timeout runnables look at
     * this value to decide whether to fire.
     */
    enum LastState {
        STATE_STOP,
        STATE_START,
        STATE_CONNECTED,
        STATE_FOUND_UUID,
        STATE_DISCONNECTED;
    }

    static {
        mBleConnector = null;
        mLogExt = new LogExt();
    }

    private static final int CONNECT_ERR_TIME_SLEEP = 3000;
    private Context mContext;

    private String mMacAddress;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothGatt mBluetoothGatt;

    private BluetoothDevice mBluetoothDevice;

    private BluetoothGattCharacteristic mWriteCharacteristic;

    private BluetoothGattCharacteristic mReadCharacteristic;

    private long mStartTime;

    private BleCallback mBleCallback;

    private CmdCallback mCmdCallback;

    private LastState mLastState = LastState.STATE_STOP;

    /**
     * Time of the last onBleError delivery, used to allow at most one error report per 1000 ms. It
     * starts at 0, so the first error always passes.
     */
    private long currentTime = 0;
    /**
     * Time of the last onFoundUuid report, which throttles repeated discoveries to one report per
     * 1000 ms.
     */
    private long findUUIDTime = 0;
    /**
     * Time of the last line written normally by debugLog, used to spot duplicate lines.
     */
    private long debugReadTime = 0;
    /**
     * Set true by the connected message and false on disconnect message or stop. isConnected also
     * needs the characteristics and the GATT object to be present.
     */
    AtomicBoolean mIsConnected = new AtomicBoolean(false);
    /**
     * FIFO of received bytes. The GATT callback thread fills it and read drains it, so a
     * concurrent queue is used.
     */
    private ConcurrentLinkedQueue<Byte> mReadQueue;
    /**
     * Pending outgoing packets. It is a plain list, so every access locks on the list itself.
     */
    private List<byte[]> mWriteQueue;
    /**
     * When set, the next successful service discovery waits 2500 ms before the lookup and then
     * clears the flag.
     */
    private boolean isRestartVCI = false;

    public void setBleConnected(boolean isBleConnected){
        this.mIsConnected.set(isBleConnected);
    }
    public boolean isBleConnected(){
        return this.mIsConnected.get();
    }

    public boolean isIsRestartVCI() {
        return this.isRestartVCI;
    }

    public void setIsRestartVCI(boolean isRestartVCI) {
        this.isRestartVCI = isRestartVCI;
    }
    private BleHandler handler;

    /**
     * Connect timeout, posted TIMEOUT ms after each start.
     */
    private Runnable runnable;

    private BluetoothGattCallback mGattCallback;

    public BluetoothDevice getmBluetoothDevice() {
        return this.mBluetoothDevice;
    }

    private BleConnector() {
        this.handler = new BleHandler(this);
        this.mReadQueue = new ConcurrentLinkedQueue<>();
        this.mWriteQueue = new ArrayList<>();
        this.runnable = new Runnable() {
            public void run() {
                // Runs only if no connection came up in time. The three messages run in order on
                // the handler: report the timeout, stop, then start again 3000 ms later. This
                // repeats each cycle until the state leaves START.
                if (BleConnector.this.mLastState == LastState.STATE_START) {
                    BleConnector.this.handler.sendEmptyMessage(5);
                    BleConnector.this.handler.sendEmptyMessage(11);
                    BleConnector.this.handler.sendEmptyMessageDelayed(10, 3000);
                }
            }
        };
        this.mGattCallback = new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                LogUtil.d("BleConnector","Time--> onConnectionStateChange status=" + status + " ,newState =" + newState + ",last state = "+mLastState);
                BleConnector.getInstance().debugLog("APPLog", "onConnectionStateChange status=" + status + " ,newState =" + newState);
                // Status 0 is GATT success. newState 2 means connected and 0 means disconnected.
                if (status == 0) {
                    LogUtil.e("BleConnector", "成功建立蓝牙通道");
                    if (newState == 2) {
                        LogUtil.e("BleConnector", "蓝牙连接成功!");
                        BleConnector.getInstance().debugLog("APPLog", "Bluetooth 蓝牙连接成功 开始寻找UUID服务");
                        BleConnector.this.mLastState = LastState.STATE_CONNECTED;
                        // Connected is queued before discovery, so the listener hears onConnected
                        // before service discovery begins.
                        BleConnector.this.handler.sendEmptyMessage(0);
                        BleConnector.this.handler.sendEmptyMessage(12);

                    } else {
                        if (newState == 0) {
                            LogUtil.e("BleConnector", "蓝牙连接断开!");
                            BleConnector.getInstance().debugLog("APPLog", "Bluetooth 蓝牙连接断开");
                            // Closes and drops the GATT object. After this isConnected is false
                            // because mBluetoothGatt is null, even though mIsConnected is not
                            // cleared on this path.
                            disConnectBlue();
                            if (BleConnector.this.mBleCallback != null) {
                                BleConnector.getInstance().debugLog("APPLog", "蓝牙状态-- 通知UI蓝牙断开");
                                BleConnector.this.mBleCallback.onDisconnected();
                            } else {
                                BleConnector.getInstance().debugLog("APPLog", "蓝牙状态-- 通知UI蓝牙断开 mBleCallback is null");
                                // With no listener, the disconnect is sent through
                                // BluetoothMessage with a localized text and status 1.
                                String message =
                                        ContextHolder.getContext().getString(R.string.text_bluetooth_disconnected);
                                BluetoothMessage.getInstance().sendH5BlueConnectStatus(message, 1);
                            }
                        }
                    }
                } else {
                    LogUtil.e("BleConnector", "建立蓝牙通道失败" + status);
                    BleConnector.getInstance().debugLog("APPLog", "Bluetooth 建立蓝牙通道失败 " + status);
                    // On a failed state change, the GATT object is closed, the temporary MAC is
                    // cleared and the error is reported 3000 ms later if the handler exists,
                    // otherwise at once.
                    try {
                        if (BleConnector.this.mBluetoothGatt != null) {
                            BleConnector.this.mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        SharedUtils.setTempMAC("");
                        if (BleConnector.this.handler != null) {
                            BleConnector.this.handler.postDelayed(new Runnable() {
                                public void run() {
                                    LogUtil.i("BleConnector", "链接报错: ");
                                    // Throttle example: failures reported at t=5000 ms and t=5600
                                    // ms give one onBleError, because 600 is not above 1000. A
                                    // third at t=6200 ms is delivered.
                                    if (BleConnector.this.mBleCallback != null && System.currentTimeMillis() - BleConnector.this.currentTime>1000) {
                                        BleConnector.this.mBleCallback.onBleError("Bluetooth channel onConnectionStateChange " + status);
                                        BleConnector.this.currentTime = System.currentTimeMillis();
                                    }
                                }
                            }, 3000);
                        } else {
                            if (BleConnector.this.mBleCallback != null && System.currentTimeMillis() - BleConnector.this.currentTime>1000) {
                                BleConnector.this.mBleCallback.onBleError("Bluetooth channel -- onConnectionStateChange " + status);
                                BleConnector.this.currentTime = System.currentTimeMillis();
                            }
                        }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }
            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                LogUtil.i("BleConnector"," onServicesDiscovered status:" + status);
                BleConnector.getInstance().debugLog("APPLog","onServicesDiscovered status=" + status);
                // A non-zero status does nothing here. The 10-second watchdog from
                // onMsgDiscoverServices then reports not found while the state is still CONNECTED.
                if (status == 0) {
                    if(isIsRestartVCI())
                    {
                        try {
                            // This blocks the GATT callback thread for the whole wait.
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        setIsRestartVCI(false);
                    }
                    boolean bfoundUUID = false;
                    BluetoothGattService service = gatt.getService(BleConnector.AD10_SERVICE_UUID);
                    if (service != null) {
                        bfoundUUID = true;
                        BleConnector.this.mWriteCharacteristic = service.getCharacteristic(BleConnector.AD10_WRITE_UUID);
                        BleConnector.this.mReadCharacteristic = service.getCharacteristic(BleConnector.AD10_READ_UUID);
                        // Both characteristics must exist, or the service counts as not found.
                        // Notifications are enabled on both, and the enable value is written to
                        // every descriptor of the read characteristic.
                        if (BleConnector.this.mWriteCharacteristic != null && BleConnector.this.mReadCharacteristic != null) {
                            gatt.setCharacteristicNotification(BleConnector.this.mWriteCharacteristic, true);
                            gatt.setCharacteristicNotification(BleConnector.this.mReadCharacteristic, true);
                            List<BluetoothGattDescriptor> descriptors = BleConnector.this.mReadCharacteristic.getDescriptors();
                            for (BluetoothGattDescriptor cccd : descriptors) {
                                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(cccd);
                            }
                        } else {
                            BleConnector.this.mWriteCharacteristic = null;
                            BleConnector.this.mReadCharacteristic = null;
                            bfoundUUID = false;
                        }
                    }
                    if (bfoundUUID) {
                        // Leaving CONNECTED stops the discovery watchdog from reporting not found.
                        BleConnector.this.mLastState = LastState.STATE_FOUND_UUID;
                        if(System.currentTimeMillis() - BleConnector.this.findUUIDTime>1000) {
                            // Called directly, not through the handler, so the listener runs on
                            // the GATT callback thread.
                            BleConnector.this.onMsgFoundUuid(0);
                            BleConnector.this.findUUIDTime = System.currentTimeMillis();
                        }
                    } else {
                        LogUtil.i("BleConnector"," onServicesDiscovered MSG_CALLBACK_NOT_FOUND_UUID:" + status);
                        // Reports the failure to the listener and then closes the GATT object.
                        BleConnector.this.onMsgNotFoundUuid();
                        disConnectBlue();
                    }
                }
            }

            // Only notifications from the read characteristic are used; changes on any other
            // characteristic are dropped. Payload bytes are queued one by one in arrival order.
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BluetoothGattCharacteristic readCharacteristic = BleConnector.this.mReadCharacteristic;
                if (readCharacteristic != null && characteristic.getUuid().equals(readCharacteristic.getUuid())) {
                    byte[] rawData = characteristic.getValue();
                    BleConnector.this.cmdCallbackOnRecv(rawData);
                    BleConnector.this.debugDataLog("read ", rawData);
                    for (byte item : rawData) {
                        BleConnector.this.mReadQueue.add(item);
                    }
                }
            }

            // Each successful write takes the head of the queue and writes it, so a multi-packet
            // send goes out one packet per completed write. On a non-zero status the chain stops
            // and the rest stays queued until the next send writes the head.
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == 0) {
                    byte[] data = null;
                    synchronized (BleConnector.this.mWriteQueue) {
                        if (BleConnector.this.mWriteQueue.size() > 0) {
                            data = BleConnector.this.mWriteQueue.get(0);
                            BleConnector.this.mWriteQueue.remove(0);
                        }
                    }
                    if (data != null) {
                        BleConnector.this.onMsgWrite(data);
                    }
                }
            }
        };
    }

    /**
     * Double-checked creation of the single instance. The first caller's thread builds the
     * Handler, which binds to that thread's Looper.
     */
    public static BleConnector getInstance() {
        if (mBleConnector == null) {
            synchronized (BleConnector.class) {
                if (mBleConnector == null) {
                    mBleConnector = new BleConnector();
                }
            }
        }
        return mBleConnector;
    }


    /**
     * Sets both loggers to the app's files directory plus /Logging when no directory is set yet,
     * then returns the command logger's directory.
     */
    public String getCmdLogDir() {
        if (StringUtils.isNull(BleCmdLogger.getInstance().getLogFileDir())) {
            String dir = ContextHolder.getContext().getFilesDir() + "/Logging";
            BleCmdLogger.getInstance().setLogFileDir(dir);
            WebLogger.getInstance().setLogFileDir(dir);
        }
        return BleCmdLogger.getInstance().getLogFileDir();
    }

    public static LogExt getLogger() {
        return mLogExt;
    }

    /**
     * Always resets both log directories. A null context falls back to ContextHolder. If the
     * adapter or the device cannot be resolved, for example from a malformed address, the
     * temporary MAC is cleared and mBluetoothDevice keeps its earlier value.
     */
    public void initConstructor(Context context, String macAddress) {
        String dir = ContextHolder.getContext().getFilesDir() + "/Logging";
        BleCmdLogger.getInstance().setLogFileDir(dir);
        WebLogger.getInstance().setLogFileDir(dir);
        if (context == null) {
            context = ContextHolder.getContext();
        }
        this.mContext = context;
        this.mMacAddress = macAddress;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
            this.mBluetoothAdapter = bluetoothManager.getAdapter();
            this.mBluetoothDevice = this.mBluetoothAdapter.getRemoteDevice(this.mMacAddress);
        } catch (Exception e) {
            e.printStackTrace();
            SharedUtils.setTempMAC("");
        }
    }

    public void addBleCallback(BleCallback bleCallback) {
        this.mBleCallback = bleCallback;
    }

    public void removeBleCallback() {
        this.mBleCallback = null;
    }

    /**
     * Runs onMsgStart on the caller's thread, unlike stop, which is queued on the handler.
     */
    public void start() {
        LogUtil.i("BleConnector", "start()>>>>>>s");
        onMsgStart();
    }

    /**
     * True only from a start until the link comes up or a stop sets another state.
     */
    public boolean isConnecting() {
        return this.mLastState == LastState.STATE_START;
    }

    /**
     * Asynchronous: the stop runs later on the handler thread.
     */
    public void stop() {
        this.handler.sendEmptyMessage(11);
        LogUtil.i("BleConnector", "run: send stop 188");
    }

    /**
     * Needs both characteristics, a live GATT object and the connected flag. Both send and read
     * check this.
     */
    public synchronized boolean isConnected() {
        if (this.mWriteCharacteristic == null || this.mReadCharacteristic == null || this.mBluetoothGatt == null)
            return false;
        return this.mIsConnected.get();
    }

    /**
     * Checks only the characteristics. These are set after a successful service lookup and cleared
     * by stop or a failed lookup.
     */
    public synchronized boolean isBluetoothGattConnected() {
        return this.mWriteCharacteristic != null && this.mReadCharacteristic != null;
    }

    public void releaseCharacteristic() {
        this.mWriteCharacteristic = null;
        this.mReadCharacteristic = null;
    }

    /**
     * Returns false for null or empty data or when the link is not ready. Otherwise it returns the
     * result of starting the characteristic write, not of finishing it.
     */
    private boolean onMsgWrite(byte[] data) {
        if (this.mBluetoothGatt != null && data != null && data.length > 0 && this.mWriteCharacteristic != null) {
            debugDataLog("write", data);
            this.mWriteCharacteristic.setValue(data);
            return this.mBluetoothGatt.writeCharacteristic(this.mWriteCharacteristic);
        }
        return false;
    }

    private void onMsgNotify(byte[] value) {
    }

    private void onMsgConnected() {
        this.mIsConnected.set(true);
        if (this.mBleCallback != null) {
            this.mBleCallback.onConnected();
        }
    }

    private void onMsgDisconnected() {
        this.mIsConnected.set(false);
        if (mBleCallback != null) {
            mBleCallback.onDisconnected();
        }
    }

    private void onMsgFoundUuid(int result) {
        if (this.mBleCallback != null) {
            this.mBleCallback.onFoundUuid(result);
        }
    }

    private void onMsgNotFoundUuid() {
        if (this.mBleCallback != null) {
            this.mBleCallback.onNotFoundUuid();
        }
    }

    private void onMsgConnectTimeout() {
        if (this.mBleCallback != null) {
            this.mBleCallback.onConnectTimeout();
        }
    }

    /**
     * Without a device, only an error is reported and the state is left unchanged. Otherwise
     * autoConnect is off and the timeout is re-armed, so only one timeout is ever pending.
     */
    private void onMsgStart() {
        if (this.mBluetoothDevice == null) {
            LogUtil.e("BleConnector", "Bluetooth Device is null");
            if (this.mBleCallback != null) {
                this.mBleCallback.onBleError("Bluetooth Device is null");
            }
            return;
        }
        LogUtil.d("BleConnector", "connectGatt");
        this.mLastState = LastState.STATE_START;
        this.mBluetoothGatt = this.mBluetoothDevice.connectGatt(this.mContext, false, this.mGattCallback);
        this.handler.removeCallbacks(this.runnable);
        this.handler.postDelayed(this.runnable, TIMEOUT);
    }

    /**
     * Disconnects, closes and nulls the GATT object under the instance lock; exceptions are only
     * printed.
     */
    private synchronized void disConnectBlue() {
        if (this.mBluetoothGatt != null) {
            try {
                this.mBluetoothGatt.disconnect();
                this.mBluetoothGatt.close();
                mBluetoothGatt = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When connected, it only disconnects and keeps the state and GATT object, and the later
     * disconnected callback closes it. In any other state it closes at once and sets STOP. The
     * characteristics are always cleared, so isConnected turns false right away.
     */
    private void onMsgStop() {
        this.mIsConnected.set(false);
        if (this.mBluetoothGatt != null) {
            if (mLastState == LastState.STATE_CONNECTED || this.mLastState == LastState.STATE_FOUND_UUID) {
                this.mBluetoothGatt.disconnect();
            } else {
                mLastState = LastState.STATE_STOP;
                if (this.mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        }
        releaseCharacteristic();
    }

    /**
     * Starts discovery with a 10000 ms watchdog. If the state is still CONNECTED then, it reports
     * not found and stops.
     */
    private void onMsgDiscoverServices() {
        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.discoverServices();
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    if (BleConnector.this.mLastState == LastState.STATE_CONNECTED) {
                        LogUtil.i("BleConnector"," onMsgDiscoverServices MSG_CALLBACK_NOT_FOUND_UUID:");
                        BleConnector.this.handler.sendEmptyMessage(3);
                        BleConnector.this.handler.sendEmptyMessage(11);
                    }
                }
            }, 10000);
        }
    }

    /**
     * Service looked up after discovery, which holds the two characteristics below.
     */
    public static final UUID AD10_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Characteristic that outgoing packets are written to.
     */
    public static final UUID AD10_WRITE_UUID = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Characteristic whose notifications fill mReadQueue.
     */
    public static final UUID AD10_READ_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Connect timeout in milliseconds before the runnable reports and restarts.
     */
    private static final int TIMEOUT = 18000;
    public static final String TAG = "BleConnector";
    /**
     * Writes raw bytes to the command log, tagged with the prefix; null data is skipped.
     */
    private void debugDataLog(final String strPrefix,final byte[] data)
    {
        if(data==null)
            return;
        BleCmdLogger.getInstance().writeLog(strPrefix, data);
    }
    private String currentLog = "";
    /**
     * A line equal to the previous one within 50 ms is logged with a repeat marker and does not
     * move debugReadTime. Example: the same text at t=0, 30 and 60 ms gives a normal line, a
     * marked line, then a normal line, since 60 - 0 is not below 50.
     */
    public synchronized void debugLog(final String strPrefix, String data) {
        if(!StringUtils.isNull(data))
        {
            if(!StringUtils.isNull(currentLog)&& currentLog.equals(data)) {
                if(System.currentTimeMillis() - debugReadTime < 50) {
                    BleCmdLogger.getInstance().writeLog(strPrefix, "100ms重复日志--》" + data);
                    return;
                }
            }
                currentLog = data;
                 debugReadTime = System.currentTimeMillis();
                BleCmdLogger.getInstance().writeLog(strPrefix, data);
        }else
            BleCmdLogger.getInstance().writeLog(strPrefix, "debugLog--》data is null");
    }
    /**
     * Null or empty text is not logged.
     */
    public void debugWebLog(final String strPrefix, String data) {
        if(!StringUtils.isNull(data))
        {
            WebLogger.getInstance().writeLog(strPrefix, data);
        }
    }
    /**
     * Uses the same lock as cmdCallbackOnSend and cmdCallbackOnRecv, so swapping the callback
     * never overlaps a call to it.
     */
    public synchronized void setCmdCallback(CmdCallback cmdCallback) {
        this.mCmdCallback = cmdCallback;
    }

    private synchronized void cmdCallbackOnSend(byte[] data) {
        if (this.mCmdCallback != null) {
            this.mCmdCallback.onSend(data);
        }
    }

    private synchronized void cmdCallbackOnRecv(byte[] data) {
        if (this.mCmdCallback != null) {
            this.mCmdCallback.onRecv(data);
        }
    }

    private static boolean connectJNI(String params) {
        return true;
    }

    private static boolean isConnectedJNI() {
        return true;
    }

    private static void closeJNI() {
        Log.e(TAG, ">>>>>>>>>>>>..closeJNI");
    }

    /**
     * Returns false for null or empty data or when not connected. Otherwise it returns true even
     * if the first write could not start, because the packets stay queued.
     */
    private static boolean sendDataJNI(byte[] data) {
        if (data != null && data.length > 0) {
            getInstance().cmdCallbackOnSend(data);
            if (!getInstance().isConnected())
                return false;
            // Split into 20-byte packets; the first is written now, the rest from onCharacteristicWrite.
            List<byte[]> writeList = new ArrayList<byte[]>();
            // Ceiling division: 45 bytes gives (45 + 19) / 20 = 2 with remainder, so 3 packets of
            // 20, 20 and 5 bytes.
            int packetNum = (data.length + 20 - 1) / 20;
            for (int j = 0; j < packetNum; j++) {
                byte[] packet;
                if (j == packetNum - 1) {
                    packet = new byte[data.length - j * 20];
                } else {
                    packet = new byte[20];
                }
                System.arraycopy(data, j * 20, packet, 0, packet.length);
                writeList.add(packet);
            }
            byte[] firstPacket = null;
            try {
                // New packets go after any still queued, so the head written may be older data. If
                // the write cannot start, the head goes back to the front to keep the order.
                synchronized (getInstance().mWriteQueue) {
                    getInstance().mWriteQueue.addAll(writeList);
                    if (getInstance().mWriteQueue.size() > 0) {
                        firstPacket = getInstance().mWriteQueue.get(0);
                        getInstance().mWriteQueue.remove(0);
                        if (!getInstance().onMsgWrite(firstPacket)) {
                            getInstance().mWriteQueue.add(0, firstPacket);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "sendDataJNI发生异常:" + e.getMessage());
            }
            return true;
        }
        return false;
    }

    public boolean send(byte[] data) {
        return sendDataJNI(data);
    }

    /**
     * Polls every 50 ms until a byte arrives or the timeout passes. A timeout of 0 or less returns
     * at once. The connection is checked only on entry.
     */
    private static char getDataJNI(int iTimeoutMillseconds) {
        if (!getInstance().isConnected())
            return (char) 0xffff;
        long startTime = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() - startTime < iTimeoutMillseconds) {
                if (getInstance().mReadQueue.size() > 0) {
                    Byte temp = getInstance().mReadQueue.poll();
                    // Another consumer can take the byte between size and poll; the loop then
                    // keeps waiting.
                    if (temp == null) {
                        continue;
                    }
                    else {
                        // Maps the signed byte to 0 to 255, so -1 becomes 255 (0x00FF) and never
                        // collides with 0xFFFF.
                        int value = temp.byteValue();
                        if (value < 0)
                            value = value + 256;
                        return (char) value;
                    }
                } else {
                    MiscUtils.sleep(50);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogUtil.e("BleConnector", "getDataJNI发生异常:"+ex.getMessage());
        }
        // 0xffff signals a timeout or no connection
        return (char) 0xffff;
    }

    public char read(int timeout) {
        return getDataJNI(timeout);
    }

    /**
     * Drops all unread bytes held by the single instance.
     */
    private static void clearBufferJNI() {
        getInstance().mReadQueue.clear();
    }
    /**
     * Drops unread bytes, so the next read waits for new notifications.
     */
    public void clear()
    {
        mReadQueue.clear();
    }

    /**
     * Returns the live queue, so anything the caller removes is no longer seen by read.
     */
    public ConcurrentLinkedQueue<Byte> getReadQueue() {
        return this.mReadQueue;
    }
    /**
     * Logs the name and address of each bonded device. It calls BluetoothDevice's non-public
     * isConnected through reflection and only prints any reflection exception.
     */
    private void showBondedDevice(BluetoothAdapter mBluetoothAdapter) {
        Set<BluetoothDevice> bluetoothDeviceSet = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bluetoothDeviceSet) {
            LogUtil.d("Morgan", "Name:" + bluetoothDevice.getName() + "   Mac:" + bluetoothDevice.getAddress());
            Method method = null;
            try {
                method = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                method.setAccessible(true);
                LogUtil.d("Morgan", "isConnected：" + (boolean) method.invoke(bluetoothDevice, (Object[]) null));
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
