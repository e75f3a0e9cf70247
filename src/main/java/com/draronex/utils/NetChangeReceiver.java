/*
 * Turns connectivity broadcasts into one of three status codes for a single listener. onReceive
 * drops any intent whose action is not the connectivity change. Then, only when a listener is set,
 * it reads the active network and passes the code on. The listener field is the only state, and
 * each setNetChangeListener call replaces it.
 */
package com.draronex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports connectivity changes: -1 no network, 0 mobile (or another non-Wi-Fi link), 1 Wi-Fi.
 */
public class NetChangeReceiver extends BroadcastReceiver {

    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    /**
     * Only one listener is held; null makes onReceive do nothing although the receiver keeps
     * getting broadcasts.
     */
    private NetChangeListener listener;

    public void setNetChangeListener(NetChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (listener != null) {
            listener.onChangeListener(getNetWorkState(context));
        }
    }

    private int getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the result is
        // NETWORK_NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is present but not connected also counts as none.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public interface NetChangeListener {
        void onChangeListener(int status);
    }
}
