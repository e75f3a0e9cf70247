/*
 * Reacts to system Bluetooth broadcasts for the adapter turning on or off and for ACL links coming
 * up or going down. Adapter-on starts a BLE scan when mac.txt holds a saved name. Adapter-off, and
 * an ACL drop from a device whose name starts with "AD", clear the connected flag, disconnect,
 * wipe stored device details and post an event, but only when ObdNewManager reports a new VCI.
 * Link state lives in the BleConnector, BluetoothHelper and ObdNewManager singletons, which this
 * receiver updates without keeping state of its own.
 */
package com.draronex.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.msg.BluetoothMessage;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.ralmezo.ad10.BluetoothHelper;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

public class BluetoothStateBroadcastReceive extends BroadcastReceiver {

    private String TAG = BluetoothStateBroadcastReceive.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Adapter state broadcasts carry no device, so this is null there; the ACL branches
        // therefore check it before every use.
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        switch (action) {

            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Defaults to 0 when the extra is missing; only STATE_ON and STATE_OFF are
                // handled, so the intermediate turning-on and turning-off states fall through.
                final int intExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (intExtra) {

                    case BluetoothAdapter.STATE_ON:
                        LogUtil.d(TAG, "监听到蓝牙已开启");
                        BleConnector.getInstance().debugLog("APPLog", "蓝牙广播 STATE_ON-》监听到蓝牙已开启");
                        onBluetoothStateOn();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        LogUtil.d(TAG, "监听到蓝牙已关闭");
                        // Teardown order: clear the connected flag, stop scanning, disconnect,
                        // reset the saved device fields, post the event, then call blueDisConnect
                        // with "03", where an ACL drop passes "02".
                        if (ObdNewManager.getInstance().isNewVci()) {
                            BleConnector.getInstance().setBleConnected(false);
                            BluetoothHelper.getInstance().stopScan();
                            onBluetoothStateOff();
                            initPrams();
                            EventBusUtils.post(new EventMessage<>(1001, 10012));
                            BleConnector.getInstance().debugLog("APPLog", "蓝牙广播 STATE_OFF-》监听到蓝牙已关闭 - 用户主动关闭");
                            onBlueDisConnect("03");
                        }

                        break;
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                LogUtil.d(TAG, "蓝牙设备:" + (device != null ? device.getName() : "") + ": ->" + (device != null ? device.getAddress() : "") + "已链接");
                try {
                    // Only devices whose name starts with "AD" count, and the isNull check keeps a
                    // null name from reaching startsWith.
                    if (device != null && !StringUtils.isNull(device.getName()) && device.getName().startsWith("AD")) {
                        if (ObdNewManager.getInstance().isNewVci()) {
                            BleConnector.getInstance().setBleConnected(true);
                            BleConnector.getInstance().debugLog("APPLog", "蓝牙广播 ACTION_ACL_CONNECTED-》" + (device != null ? device.getName() : "") + ": ->" + (device != null ? device.getAddress() : "") + "已链接");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                try {
                    LogUtil.d(TAG, "蓝牙设备:" + (device != null ? device.getName() : "") + ": ->" + (device != null ? device.getAddress() : "") + "已断开");
                    if (device != null && !StringUtils.isNull(device.getName()) && device.getName().startsWith("AD")) {
                        // Unlike adapter-off, scanning is not stopped here, and blueDisConnect
                        // runs only when the GATT link is also down, so an ACL drop with GATT
                        // still connected only resets state and posts the event.
                        if (ObdNewManager.getInstance().isNewVci()) {
                            BleConnector.getInstance().setBleConnected(false);
                            onBluetoothStateOff();
                            initPrams();
                            BleConnector.getInstance().debugLog("APPLog", "蓝牙广播 ACTION_ACL_DISCONNECTED-》" + (device != null ? device.getName() : "") + ": ->" + (device != null ? device.getAddress() : "") + "已断开;isGattConnect = " + BleConnector.getInstance().isBluetoothGattConnected());
                            EventBusUtils.post(new EventMessage<>(1001, 10007));

                            if (!BleConnector.getInstance().isBluetoothGattConnected()) {
                                onBlueDisConnect("02");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }
    }


    public void onBluetoothStateOff() {
        BluetoothHelper.getInstance().disConnect();
    }

    private void onBlueDisConnect(String data) {
        BluetoothHelper.getInstance().blueDisConnect(data);
    }

    public void onBluetoothStateOn() {
        // The file content is only tested for being non-empty; startScanBle is called without it.
        String blueName = FileUtil.getInstance().readLocalJson(FileUtil.getInstance().getMacPath() + "/mac.txt");
        if (!StringUtils.isNull(blueName)) {
            BluetoothMessage.getInstance().startScanBle();
        }
    }

    /**
     * Resets the cached device identity keys to empty strings and UTC_TIME to false, so values
     * from the previous device are not left in preferences.
     */
    public void initPrams() {
        SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "");
        SharedPreferencesHelper.getInstance().put("SERIALNO", "");
        SharedPreferencesHelper.getInstance().put("DEVICE_VERSION", "");
        SharedPreferencesHelper.getInstance().put("VCI_VERSION", "");
        SharedPreferencesHelper.getInstance().put("UTC_TIME", false);
    }
}
