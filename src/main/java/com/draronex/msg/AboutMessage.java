/*
 * Handles the app's "about" requests from the web layer. execute reads func from the first
 * argument and routes it to one of five actions: an update check, a Play Store jump, a feedback
 * upload, a diagnostic box firmware read, or storing a tip flag. Network work goes through
 * OkGoHelper callbacks and box reads run on a single static worker thread, so most paths answer
 * later through the inherited setResult and setBaseResult helpers, which wrap code, msg and data
 * in a BaseModel. Paths that need the network check isNetWorkAvailable first and answer with a
 * local fallback when it is false.
 */
package com.draronex.msg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.Constants;
import com.draronex.common.MiscUtils;
import com.draronex.common.OkGoHelper;
import com.draronex.common.SystemUtil;
import com.draronex.common.VersionUtil;
import com.draronex.model.AppModel;
import com.draronex.model.BaseModel;
import com.draronex.model.FirmwareInfo;
import com.draronex.model.PluginModel;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.utils.KingSoftParasJson;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.ralmezo.ad10.BluetoothHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于APP
 */
public class AboutMessage extends BaseMessage {

    /**
     * One worker thread shared by every AboutMessage instance, so concurrent readBoxInfo calls run
     * one after another instead of polling the box at the same time.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(1);

    public void Init(CallbackContext callbackContext) {

    }

    public void execute(CordovaArgs args) {
        try {
            // The request is the first argument, an object with a func selector and a data field
            // whose type depends on func; a missing key throws JSONException and becomes a 500
            // reply.
            JSONObject jsonObject = args.getJSONObject(0);
            String func = jsonObject.getString("func");
            if (func.equals("01")) {
                boolean isAuto = false;
                String data = jsonObject.getString("data");
                // Only the exact string "1" turns isAuto on; any other value, including "true",
                // leaves it false.
                if (data.equals("1")) isAuto = true;
                fun_01(isAuto);
            } else if (func.equals("02"))
                appVerNotarize(jsonObject);
            else if (func.equals("03")) {
                JSONObject json = jsonObject.getJSONObject("data");
                fun_03(json);
            } else if (func.equals("readBoxInfo")) {
                readBoxInfo();
            } else if (func.equals("05")) {
                String data = jsonObject.getString("data");
                int versionCode = VersionUtil.getVersionCode(context);
                // Stores the tip state keyed by the current version, e.g. version name 2.1.0, code
                // 45 and data 1 give "2.1.0_45_1"; this branch sends no reply.
                SharedUtils.setTipState(VersionUtil.getVersionName(context) + "_" + versionCode + "_" + data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reports the parse error message with code 500 so the caller's callback is still
            // answered.
            setBaseResult(500, e.getMessage());
        }
    }

    private void appVerNotarize(JSONObject jsonObject) throws JSONException {
        // The success reply is sent whether or not the store opened; failures only show up as a
        // toast.
        openGooglePlay();
        setResult();
    }

    private void openGooglePlay() {
        if (isGooglePlayInstalled(context)) {
            try {
                Uri uri = Uri.parse("market://details?id=com.draronex.advancer.ad20");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Restricting the intent to the Play Store package keeps the market link from
                // opening in another app that handles market URIs.
                goToMarket.setPackage("com.android.vending");
                // The context is the Application rather than an Activity, and starting an activity
                // from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToMarket);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.txt_install_google),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检测是否安装谷歌市场
     */
    public boolean isGooglePlayInstalled(Context context) {
        // Counts as installed only if getPackageInfo finds the store package and its label is not
        // "Market"; a NameNotFoundException leaves installed false.
        PackageManager manager = context.getPackageManager();
        boolean installed = false;
        try {
            String geodroid = "com.android.vending";
            PackageInfo info = manager.getPackageInfo(geodroid, 1);
            installed = true;
            String label = (String) info.applicationInfo.loadLabel(manager);
            if (label == null || label.equals("Market"))
                installed = false;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    private void fun_03(JSONObject json) {

        // Without a connection the feedback is not sent and the caller gets code 1 with the
        // network message.
        if (!isNetWorkAvailable()) {
            BaseModel baseModel = getBase();
            baseModel.code = 1;
            baseModel.msg = getString(R.string.text_network_isenable);
            setResult(baseModel);
            return;
        }

        try {
            json.put("phonebrand", SystemUtil.getDeviceBrand());
            json.put("phonemodel", SystemUtil.getSystemModel());
            // The OS version is prefixed with "Android " unless it already contains that word in
            // any case, e.g. "13" becomes "Android 13" while "Android 13" stays as is.
            String strSysyemName = SystemUtil.getSystemVersion();
            if (!strSysyemName.toLowerCase().contains("android")) {
                strSysyemName = "Android " + strSysyemName;
            }
            json.put("osver", strSysyemName);
        } catch (Exception e) {
            setBaseResult(500, e.getMessage());
        }

        OkGoHelper helper = new OkGoHelper();
        // The caller's data object is posted with the device fields added; the reply comes later
        // from this callback, not from fun_03 itself.
        helper.post(Constants.feedback, json, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String ds = response.body();
                try {
                    JSONObject jsonObject = new JSONObject(ds);
                    int code = jsonObject.getInt("code");
                    // Server code 0 maps to a plain success; any other server code is passed
                    // through with an empty message, and an unreadable body gives 501.
                    if (code == 0) {
                        setResult();
                    } else {
                        setBaseResult(code, "");
                    }
                } catch (Exception e) {
                    setBaseResult(501, e.getMessage());
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Transport failures become a code 1 reply with timeout or request error text via
                // setHttpError.
                setHttpError(response);
            }
        });

    }

    private enum NextTip {
        YES, NO
    }

    /**
     * 获取更新信息
     */
    private void fun_01(boolean next) {
        // Local version code and name are read before the network check so all three reply paths
        // can echo them.
        final int code = VersionUtil.getVersionCode(context);
        final String name = VersionUtil.getVersionName(context);
        if (!isNetWorkAvailable()) {

            // Offline reply: code 406, with the server fields equal to the local ones and force
            // "0".
            BaseModel baseModel = getBase();
            baseModel.code = 406;
            baseModel.msg = getString(R.string.text_network_isenable);
            Map<String, Object> data1 = new HashMap<>();
            data1.put("Code", code);
            data1.put("VName", name);
            data1.put("SCode", code);
            data1.put("SVName", name);
            data1.put("force", "0");
            baseModel.data = data1;
            setResult(baseModel);
            return;
        }

        OkGoHelper helper = new OkGoHelper();
        helper.get(Constants.appUpgradeUrl, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Defaults match the offline data, so any parse failure below still answers with
                // the local version as the server version.
                Map<String, Object> data1 = new HashMap<>();
                data1.put("Code", code);
                data1.put("VName", name);
                data1.put("SCode", code);
                data1.put("SVName", name);
                data1.put("force", "0");
                try {
                    String result = response.body();
                    BleCmdLogger.getInstance().writeLog("APPLog","APP升级-》信息  = " + result);
                    if (!TextUtils.isEmpty(result)) {
                        LogUtil.e("HH", "升级 " + result);
                        JSONObject jsonObject = new JSONObject(result);
                        // This code is the server's status field and shadows the captured version
                        // code only inside this block; data1 already holds the local values.
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            // The data field is parsed as an AppModel; its id, version, mark and
                            // force replace the server-side entries, with the mark sent under both
                            // ModifyContent and CN.
                            AppModel model = new Gson().fromJson(jsonObject.getString("data"), AppModel.class);
                            if (model != null) {
                                data1.put("SCode", model.getId());
                                data1.put("SVName", model.getVersion());
                                data1.put("ModifyContent", model.getMark());
                                data1.put("CN", model.getMark());
                                data1.put("force", model.getForce());
                            }
                        }
                    }

                } catch (Exception e) {
                    // Malformed JSON or a missing field is only logged; the defaults prepared
                    // above are still returned.
                    e.printStackTrace();
                }

                BleCmdLogger.getInstance().writeLog("APPLog","APP升级-》信息-end  = " +new Gson().toJson(data1));
                // Always code 0 here; the data carries both the local (Code, VName) and the server
                // (SCode, SVName) version.
                setBaseResult(data1);

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

                BaseModel baseModel = getBase();
                // Request failure gives code 501 with the timeout text and the local version in
                // both places; unlike the other paths, no force entry is added.
                baseModel.code = 501;
                baseModel.msg = getString(R.string.text_time_out_error);
                Map<String, Object> data1 = new HashMap<>();
                data1.put("Code", code);
                data1.put("VName", name);
                data1.put("SCode", code);
                data1.put("SVName", name);
                baseModel.data = data1;
                setResult(baseModel);
            }
        });

    }


    private void readBoxInfo() {
        // Without a Bluetooth connection the caller gets code 1 at once; otherwise the read runs
        // on the single worker thread and replies from there.
        if (BluetoothHelper.getInstance().isConnect()) {
            executor.submit(() -> {
                FirmwareInfo firmwareInfo = new FirmwareInfo();
                String boxVersion = "";
                String binFileVerison = "";
                PluginModel pluginModel = null;
                try {
                    // The stored plugin model is optional: an empty value or "-1" means none,
                    // which leaves pluginModel null.
                    String pluginModelStr = (String) SharedPreferencesHelper.getInstance().get("PLUGIN_MODEL", "");
                    if (!StringUtils.isNull(pluginModelStr) && !pluginModelStr.equals("-1")) {
                        pluginModel = KingSoftParasJson.getObjectByJson(pluginModelStr, PluginModel.class);
                    }

                    // Polls the box up to five times, sleeping one second after each empty
                    // version, so a box that never answers delays the reply by about five seconds.
                    for (int i = 0; i < 5; i++) {
                        // The latest box info is also kept in the shared MainApplication field.
                        MainApplication.getInstance().boxInfo = ObdNewManager.getInstance().getBoxInfo();
                        boxVersion = MainApplication.getInstance().boxInfo.strVersion;
                        if (!TextUtils.isEmpty(boxVersion))
                            break;

                        MiscUtils.sleep(1000);
                    }
                    // Only an uppercase V is removed here, e.g. "V1.2.3" becomes "1.2.3", while
                    // the file version below also drops a lowercase v.
                    boxVersion = boxVersion.replaceAll("V", "");
                    if (pluginModel != null) {
                        binFileVerison = pluginModel.getVersion();
                        firmwareInfo.setForce(pluginModel.getForce());
                        if (!StringUtils.isNull(binFileVerison)) {
                            binFileVerison = binFileVerison.replace("V", "").replace("v", "");
                        }
                    } else {
                        // No stored plugin model: report the box version as the bin file version
                        binFileVerison = boxVersion;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading or parsing falls back to reporting the box version
                    // as the file version.
                    binFileVerison = boxVersion;
                }
                firmwareInfo.setBoxVersion(boxVersion);
                firmwareInfo.setBinFileVersion(binFileVerison);
                // If either version is empty the reply is code 1 with the partial FirmwareInfo
                // attached; if both are present it is code 0.
                if (TextUtils.isEmpty(firmwareInfo.getBoxVersion()) || TextUtils.isEmpty(firmwareInfo.getBinFileVersion())) {
                    setBaseResult(1, firmwareInfo, "");
                } else {
                    setBaseResult(firmwareInfo);
                }
                // Returning a value makes the lambda a Callable for submit.
                return "";
            });
        } else {
            setBaseResult(1, getString(R.string.text_bluetooth_notfind));
        }
    }
}
