/*
 * Declares what BluetoothHelper reports to its caller: found or fallback devices, not found,
 * finish, refused request codes and disconnects.
 */
package com.ralmezo.ad10;

public interface ICallback {

    /**
     * 结束AD10查找
     */
    void finish();

    /**
     * 回调
     */
    void Callback(AD10Device ad10Device);

    /**
     * 未找到AD20的操作
     */
    void notFind();
    
    /**
     * 拒绝某个权限的操作
     */
    void rejectPermission(int requestCode);

    void bluetoothDisConnect(String mac);

	/** 扫描到蓝牙的状态 */
	void scanBle(String string, String mac,boolean isNewVci);
}
