/*
 * Stateless static helpers for checking network and location state, opening the location settings,
 * installing a downloaded APK and sleeping. The network checks all read the active NetworkInfo and
 * report false when the context or the manager is missing. isOpenLocation takes its context from
 * ContextHolder, so ContextHolder.init must have run first.
 */
package com.draronex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.ralmezo.ad10.BluetoothHelper;

import java.io.File;

public class Utils {

    /**
     * True when the active network is connected, whatever its type.
     */
    public static boolean isNetWorkAvailable(Context context) {
        // A null context or a missing ConnectivityManager gives null here, so the check returns
        // false.
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected cellular one.
     */
    public static boolean isMobileDataEnable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Requires both a connection and the mobile type; a connected Wi-Fi network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * True when the active network is a connected Wi-Fi one.
     */
    public static boolean isWifiDataEnable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    /**
     * 定位服务是否打开：GPS 或网络定位任一开启即可
     */
    public static boolean isOpenLocation() {
        Context context = ContextHolder.getContext();
        // Needs ContextHolder.init to have run, since getContext returns its stored context.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the system location settings. From an activity the result comes back as
     * BluetoothHelper.ACTION_LOCATION_SOURCE_SETTINGS, where the location is checked again.
     */
    public static void openGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Only an activity can receive the settings result; any other context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, BluetoothHelper.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 安装 apk：通过 FileProvider 交给系统安装器
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // This MIME type makes the system open its package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption is swallowed: the sleep ends early and the thread's interrupt flag
            // stays cleared.
            e.printStackTrace();
        }
    }
}
