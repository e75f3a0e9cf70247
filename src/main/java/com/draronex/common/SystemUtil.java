/*
 * Collects device and system facts: language, available locales, OS release, model, brand and a
 * Chinese-labelled summary of the last three. It also offers an app restart helper and a check for
 * a 32-bit-only ABI list. All members except is32Phone are static and read Build or Locale
 * directly. is32Phone is reached through the singleton that getInstance creates lazily with
 * double-checked locking.
 */
package com.draronex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;

import java.util.Locale;

public class SystemUtil {
    private static SystemUtil mSystemUtil;

    public static SystemUtil getInstance() {

        if (mSystemUtil == null) {
            synchronized (SystemUtil.class) {
                if (mSystemUtil == null) {
                    mSystemUtil = new SystemUtil();
                }
            }
        }
        return mSystemUtil;
    }

    private SystemUtil() {
    }

    /**
     * 功能描述：重启app
     */
    public static void restart() {
        // The launch intent of the app's own package is tagged with the REBOOT extra, so the
        // relaunched activity can tell a restart from a normal start. If the package has no
        // launcher activity, getLaunchIntentForPackage returns null and putExtra throws.
        Intent localIntent = MainApplication.getInstance().getPackageManager().getLaunchIntentForPackage(MainApplication.getInstance().getPackageName());
        localIntent.putExtra("REBOOT", "reboot");
        PendingIntent restartIntent = PendingIntent.getActivity(MainApplication.getInstance(), 0, localIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The alarm must be set before the process is killed, because nothing after killProcess
        // runs. The RTC alarm fires one second later and starts the one-shot pending intent.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);// 1秒钟后重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 功能描述：得到系统语言
     *
     * @return: 系统语言
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 功能描述：得到系统可用语言列表
     *
     * @return: 可用语言列表
     */
    public static Locale[] getSystemLanguageList() {
        return Locale.getAvailableLocales();
    }

    /**
     * 版本号
     */
    public static String getSystemVersion() {
        String sv = Build.VERSION.RELEASE;
        return sv;
    }

    /**
     * 获取手机型号
     */
    public static String getSystemModel() {
        String mn = Build.MODEL;
        return mn;
    }

    /**
     * 获取手机厂商
     *
     * @return 手机厂商
     */
    public static String getDeviceBrand() {
        String bd = Build.BRAND;
        return bd;
    }


    public static String getResult() {
        String manufacturerParam = "手机厂商：" + getDeviceBrand();
        String modelParam = "手机型号：" + getSystemModel();
        String versionParam = "Android系统版本号：" + getSystemVersion();

        // The three parts are joined with no separator, giving one run-on string of label and
        // value pairs.
        return "系统参数：" + manufacturerParam + modelParam + versionParam;
    }

    /**
     * 是否为32位手机：没有64位ABI且支持的ABI中包含 armeabi 或 armeabi-v7a 时返回 true，其他情况返回 false
     * <p>
     * 注意由于 Build.SUPPORTED_64_BIT_ABIS 是 Android 5.0 之后才有的东西，所以 5.0 以下直接返回 false
     */
    public boolean is32Phone() {
        boolean bRet = false;
        // Below API 21 the check is skipped and the result is false.
        if (Build.VERSION.SDK_INT >= 21) {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            String[] supported64BitAbis = Build.SUPPORTED_64_BIT_ABIS;
            // Any reported 64-bit ABI makes the phone count as not 32-bit, so the result is false.
            if (supported64BitAbis != null && supported64BitAbis.length > 0) {
                BleConnector.getInstance().debugLog("APPLog", "supported64BitAbis: " + supported64BitAbis);
                LogUtil.e("HTL", "supported64BitAbis => " + new Gson().toJson(supported64BitAbis));
                return bRet;
            } else {
                if (supportedAbis != null && supportedAbis.length > 0) {
                    // The ABI array is turned into JSON text, such as ["armeabi-v7a","armeabi"],
                    // and searched for "arm64-v8a" as a second guard before the loop.
                    String cpuType = new Gson().toJson(supportedAbis);
                    LogUtil.e("HTL", "supportedAbis => " + cpuType);
                    BleConnector.getInstance().debugLog("APPLog", "cpu信息: " + cpuType);
                    if (cpuType.contains("arm64-v8a")) {
                        return bRet;
                    } else {
                        // The first entry equal to "armeabi-v7a" or "armeabi", ignoring case,
                        // gives true. A list with only "x86" gives false.
                        for (String supportedAbi : supportedAbis) {
                            if (!StringUtils.isNull(supportedAbi)) {
                                if (supportedAbi.equalsIgnoreCase("armeabi-v7a") || supportedAbi.equalsIgnoreCase("armeabi")) {
                                    bRet = true;
                                    break;
                                }
                            }
                        }
                        return bRet;
                    }
                }
                return bRet;
            }
        }
        return bRet;
    }


}
