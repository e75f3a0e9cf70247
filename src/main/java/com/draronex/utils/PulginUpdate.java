/*
 * Checks whether the connected device's firmware needs an update and reports the result through a
 * task callback. `upDatePlugin` fetches the server's plugin record for the stored serial number
 * and caches it in preferences. It then polls the device for its software version and compares the
 * two as plain integers once any V/v letters are removed. When the versions differ it deletes the
 * file at `path` and downloads the new one. Every outcome ends in `sendMsg`, which fills the
 * FirmwareInfo and sends the BaseModel through the TaskModel. `isBluthVersionOK` later reads the
 * VCI_VERSION value this flow stores.
 */
package com.draronex.utils;

import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.draronex.clouds.HttpRequestUtils;
import com.draronex.common.MiscUtils;
import com.draronex.model.BaseModel;
import com.draronex.model.FirmwareInfo;
import com.draronex.model.PluginModel;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.model.TaskModel;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.io.File;

import org.json.JSONObject;

/**
 * 插件后台升级检测
 */
public class PulginUpdate {
    private String TAG = PulginUpdate.class.getSimpleName();

    /**
     * 插件后台升级，升级检测信息
     */
    public void upDatePlugin(final String url, final FirmwareInfo fi, final BaseModel<Object> mBase, final TaskModel task, final String path) {
        PluginModel pluginModel = null;
        String pulginMode = "";
        // Declared before the try so the final catch can still report whatever local version was
        // read; if the failure comes before the device poll, both reported versions are empty.
        String vciVersion = "";
        String serVersion = "";
        try {
            // The server is queried with the serial number stored under SERIALNO, or an empty
            // string when none is stored.
            pulginMode = HttpRequestUtils.getPluginVersion((String) SharedPreferencesHelper.getInstance().get("SERIALNO", ""));
            if (!StringUtils.isNull(pulginMode)) {
                try {
                    // The reply must be JSON with an int "code" and a string "data". A missing key
                    // or malformed text throws and is swallowed here, which leaves pluginModel
                    // null, so the method later reports only the local version.
                    JSONObject str = new JSONObject(pulginMode);
                    int code = str.getInt("code");
                    if (code == 0) {
                        if (!StringUtils.isNull(str.getString("data"))) {
                            // The raw data string is cached under PLUGIN_MODEL; the failure
                            // branches below store "-1" there instead.
                            SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", str.getString("data"));
                            pluginModel = KingSoftParasJson.getObjectByJson(str.getString("data"), PluginModel.class);
                        } else {
                            pluginModel = null;
                            SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "-1");
                        }
                    } else {
                        pluginModel = null;
                        SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "-1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Up to five reads, with a one-second sleep after each empty reply, including the last
            // one, so a silent device delays the check by about five seconds. The raw reply, with
            // any prefix kept, is stored as DEVICE_VERSION and posted as event 1003.
            for (int i = 0; i < 5; i++) {
                vciVersion = ObdNewManager.getInstance().getObdImplment().getSoftVer(null);
                if (!TextUtils.isEmpty(vciVersion)) {
                    SharedPreferencesHelper.getInstance().put("DEVICE_VERSION", vciVersion);
                    EventBusUtils.post(new EventMessage<>(1003, vciVersion));
                    break;
                }
                MiscUtils.sleep(1000);
            }
            // Removes every V and v so the value can be parsed as an integer later, e.g. "V12"
            // becomes "12".
            vciVersion = vciVersion.replace("V", "");
            vciVersion = vciVersion.replace("v", "");
            // VCI_VERSION is the value isBluthVersionOK compares against 10.
            SharedPreferencesHelper.getInstance().put("VCI_VERSION", vciVersion);
            BleCmdLogger.getInstance().writeLog("APPLog", "\u56fa\u4ef6\u5347\u7ea7-\u300b\u83b7\u53d6\u672c\u5730\u56fa\u4ef6\u7248\u672c\u4fe1\u606f  = " + vciVersion);
            // With no server record, the local version goes into both fields, the same shape as
            // the equal-versions result.
            if (pluginModel == null) {
                BleCmdLogger.getInstance().writeLog("APPLog", "\u56fa\u4ef6\u5347\u7ea7 \u670d\u52a1\u5668\u56fa\u4ef6\u7248\u672c\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u672a\u83b7\u53d6\u5230\uff01\uff01\uff01");
                sendMsg(fi, mBase, task, vciVersion, vciVersion);
                return;
            } else {
                serVersion = pluginModel.getVersion();
                // The force flag is copied before the version checks, so it is set on fi even when
                // no download follows.
                if (fi != null)
                    fi.setForce(pluginModel.getForce());
            }
            if (StringUtils.isNull(serVersion)) {
                BleCmdLogger.getInstance().writeLog("APPLog", "\u56fa\u4ef6\u5347\u7ea7 \u670d\u52a1\u5668\u56fa\u4ef6\u7248\u672c\u4e3a\u7a7a\uff0c\u672a\u83b7\u53d6\u5230");
                sendMsg(fi, mBase, task, vciVersion, vciVersion);
                return;
            }

            serVersion = serVersion.replace("V", "");
            serVersion = serVersion.replace("v", "");

            // An empty local version reports the server version in both fields, and no download is
            // started.
            if (StringUtils.isNull(vciVersion)) {
                sendMsg(fi, mBase, task, serVersion, serVersion);
                BleCmdLogger.getInstance().writeLog("APPLog", "\u56fa\u4ef6\u5347\u7ea7 \u672c\u5730\u56fa\u4ef6\u7248\u672c\u4e3a\u7a7a\uff0c\u672a\u83b7\u53d6\u5230");
                return;
            }

            // Both strings must be plain decimal integers. For example, "V15" and "v12" give 15
            // and 12, which differ, so the download runs, while "012" and "12" count as equal. A
            // value such as "1.2" throws NumberFormatException and falls to the outer catch.
            if (StringUtils.isNull(serVersion) || StringUtils.isNull(vciVersion)
                    || Integer.parseInt(serVersion) == Integer.parseInt(vciVersion)) {
                sendMsg(fi, mBase, task, serVersion, serVersion);
                return;
            }
            // Any earlier file at the target path is removed before downloading; the result of
            // delete is ignored.
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            // The download is asynchronous, so the result is sent later from a download callback
            // rather than before this method returns.
            downLoadPulgin(pluginModel.getDownload(), path, fi, mBase, task, serVersion, vciVersion);
        } catch (Exception e) {
            e.printStackTrace();
            BleCmdLogger.getInstance().writeLog("APPLog", "\u56fa\u4ef6\u5347\u7ea7 APP\u89e3\u6790\u5f02\u5e38\uff0c\u4e0d\u63d0\u793a\u5347\u7ea7\u5f39\u6846\uff01");
            // Any failure in the steps above reports the local version in both fields.
            sendMsg(fi, mBase, task, vciVersion, vciVersion);
        }
    }

    /**
     * Success sends the differing server/local versions; an error reports the local version for
     * both, so no upgrade is offered without a downloaded file.
     */
    private void downLoadPulgin(String serUrl, final String serFledpath, final FirmwareInfo fi, final BaseModel<Object> mBase, final TaskModel task, final String serVersion, final String vciVersion) {
        // Only the completion and error callbacks send a result; progress updates are ignored.
        FileDownloadUtils.getInstance().startDownLoadFileSingle(serUrl, serFledpath, new FileDownloadUtils.FileDownLoaderCallBack() {
            @Override
            public void downLoadCompleted(BaseDownloadTask taskLoad) {
                sendMsg(fi, mBase, task, serVersion, vciVersion);
            }

            @Override
            public void downLoadError(BaseDownloadTask taskLoad, Throwable e) {
                sendMsg(fi, mBase, task, vciVersion, vciVersion);
            }

            @Override
            public void downLoadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }
        });

    }

    /**
     * Fills fi with the first version as binFileVersion and the second as boxVersion. mBase.code
     * is set to 0 for every outcome, including failures, so only the two version fields tell the
     * cases apart. The message is logged twice as JSON before task.send.
     */
    private void sendMsg(FirmwareInfo fi, BaseModel<Object> mBase, TaskModel task, String serVersion, String vciVersion) {
        fi.setBinFileVersion(serVersion);
        fi.setBoxVersion(vciVersion);
        mBase.code = 0;
        mBase.data = fi;
        LogUtil.e("HH", "\u5347\u7ea7 --\u300b " + new Gson().toJson(mBase));
        BleCmdLogger.getInstance().writeLog("APPLog", "\u56fa\u4ef6\u5347\u7ea7\u6821\u9a8c\u7ed3\u679c\uff1a" + new Gson().toJson(mBase));
        task.send(mBase);
    }

    /**
     * Returns true only when the stored VCI_VERSION parses to an integer above 10. For example,
     * "11" gives true, while "10", "" or "1.5" give false; a parse failure is caught and leaves
     * the result false.
     */
    public static boolean isBluthVersionOK() {

        boolean flag = false;
        String vciVersion = (String) SharedPreferencesHelper.getInstance().get("VCI_VERSION", "");
        BleCmdLogger.getInstance().writeLog("APPLog", "isBluthVersionOK\uff1a" + vciVersion);
        try {
            if (!StringUtils.isNull(vciVersion) &&  Integer.parseInt(vciVersion) > 10) {

                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }


}
