/*
 * Handles device requests from the page, chosen by "func": the flashlight after a camera
 * permission check, notch detection, keeping the screen on, starting the QR scanner, back-key
 * messages through EventBus, saving the vehicle code and reporting the phone type. Most requests
 * are answered once through setResult. The scanner works differently: initScan parks the callback
 * in MainApplication.HardwareMessageCallBack, and sendDeviceInfo later answers through it with the
 * callback kept open, so the page can receive more than one scan result.
 */
package com.draronex.msg;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.google.gson.Gson;
import com.draronex.ad10.CaptureActivity;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.FlashUtils;
import com.draronex.common.NotchScreenUtil;
import com.draronex.common.SystemUtil;
import com.draronex.model.BaseModel;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.utils.LogUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareMessage extends BaseMessage {
    public static final int REQUEST_CODE_SCAN_ONE = 1;
    public static final String RESULT = "SCAN_RESULT";
    public static final int CAMERA_REQ_CODE = 111;
    public static final int DECODE = 1;
    public static final int GENERATE = 2;
    private static final String api_keepScreenON = "03";
    private static final String api_lh = "02";
    private String TAG = "HardwareMessage";
    /**
     * Flashlight helper taken from FlashUtils.getInstance once per message object.
     */
    FlashUtils flash = null;

    public HardwareMessage() {
        flash = FlashUtils.getInstance();
    }

    @Override
    public void Init(CallbackContext callbackContext) {
        // Stored for initScan, which hands it to MainApplication.
        this.callbackContext = callbackContext;
    }

    @Override
    public void execute(CordovaArgs args) {

        try {
            JSONObject data = args.getJSONObject(0);
            String method = data.getString("func");

            // Unknown func values send no result; a missing or mistyped "data" raises
            // JSONException and gives setResultError.
            if (method.equals("01")){
                boolean value = data.getBoolean("data");
                fun_01(value);
            }
            else if (method.equals(api_lh)) {
                fun_02();
            }
            else if(method.equals(api_keepScreenON)){
                boolean data1 = data.getBoolean("data");
                keepScreenON(data1);
            }else if(method.equals("WCB_ScanQRCode")){
                initScan();
            }else if(method.equals("WCB_InterceptKeyBack")){
                // Posts EventBus message 1007, or 1008 for the release request, with value 0, and
                // sends no result to the page.
                EventBusUtils.post(new EventMessage<Integer>(1007,0));
            }else if(method.equals("WCB_ReleaseKeyBack")){
                EventBusUtils.post(new EventMessage<Integer>(1008,0));
            }else if(method.equals("WCB_VehicleModelId")){
                String data1 = data.getString("data");
                // Read back as "vehicleId" when FeedbackMessage.AutoUpLoadLog uploads logs.
                SharedPreferencesHelper.getInstance().put("BING_CODE",data1); //将车协议保存到本地
            }else  if(method.equals("getPhoneType")){
                boolean is32Phone =  SystemUtil.getInstance().is32Phone();
                BaseModel baseModel = getBase();
                baseModel.code = 0;
                baseModel.data = is32Phone;
                setResult(baseModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * Type DECODE asks for camera and storage read access, GENERATE for storage write access, both
     * under the given request code; other types do nothing.
     */
    private void requestPermission(int requestCode, int type) {

        if (type == DECODE) {
            decodePermission(requestCode);
        } else if (type == GENERATE) {
            generatePermission(requestCode);
        }
    }

    public void initScan() {
        // sendDeviceInfo answers through this global callback; initScan itself sends no result.
        MainApplication.HardwareMessageCallBack = callbackContext;
        Intent intent = new Intent();
        intent.setClass(activity, CaptureActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 解码时请求摄像头权限
     */
    private void decodePermission(int requestCode) {

        // 请求摄像头权限
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * 请求写入SD卡权限
     */
    private void generatePermission(int requestCode) {

        // 写SD卡
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window, which holds only while that
     * window is shown, then sends a plain success.
     */
    public  void keepScreenON(boolean enable){
        if(enable){
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setResult();
    }

    private void fun_02() {
        BaseModel baseModel = getBase();
        // Replies 12 when the screen has a notch and 0 otherwise, always with code 0.
        boolean isNotch = NotchScreenUtil.hasNotchInScreen(activity);
        baseModel.code = 0;
        if (isNotch) {
            baseModel.data = 12;
        } else {
            baseModel.data = 0;
        }
        setResult(baseModel);

    }

    /**
     * On Android 6 and later without camera permission, AndPermission asks for it and skips any
     * rationale. Granting leads to operflash; denying shows a toast, opens the settings page if
     * the user chose never to be asked again, and sends no result to the page. Older versions or
     * an existing grant go straight to operflash.
     */
    private void fun_01(boolean isOpen) {

        try {
            String[] perms = {Manifest.permission.CAMERA};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    AndPermission.with(context).permission(perms)
                            .rationale(new Rationale<List<String>>() {
                                @Override
                                public void showRationale(Context context, List<String> data, final RequestExecutor executor) {
                                    executor.execute();
                                }
                            })
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {

                                    operflash(isOpen);

                                }
                            }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {

                            Toast.makeText(context, context.getResources().getString(R.string.text_permission_denied), Toast.LENGTH_SHORT).show();
                            if (AndPermission.hasAlwaysDeniedPermission(context, data)) {
                                // 打开权限设置页
                                AndPermission.permissionSetting(context).execute();
                            }

                        }
                    }).start();

                } else {
                    operflash(isOpen);
                }
            } else {
                operflash(isOpen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening reports code 1 with the error text when flash.open returns false; closing always
     * reports code 0, whatever close does.
     */
    private void operflash(boolean flag) {

        BaseModel baseModel = getBase();
        if (flag) {
            boolean success = flash.open();
            if (success) {
                baseModel.code = 0;
            } else {
                baseModel.code = 1;
                baseModel.msg = getString(R.string.text_open_light_error_2);
            }

        } else {
            baseModel.code = 0;
            flash.close();
        }
        setResult(baseModel);

    }

    /**
     * Sends the scan result as an OK plugin result with keepCallback set, so the stored callback
     * stays open for later results. The log line prints true when no callback is stored, and in
     * that case only a log entry is written.
     */
    public void sendDeviceInfo(String info) {

        BleCmdLogger.getInstance().writeLog("APPLog", "发送前端扫码结果 = " + info +";callBack = "+(MainApplication.HardwareMessageCallBack==null));
        if (MainApplication.HardwareMessageCallBack != null) {

            LogUtil.e("HH","sendDeviceInfo  info ->  " + info);

            try {
                BaseModel baseModel = getBase();
                baseModel.code = 0;
                baseModel.data = info;
                // The model goes through Gson and back into a JSONObject so the page receives an
                // object rather than a string.
                String result = new Gson().toJson(baseModel);
                JSONObject json = new JSONObject(result);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                pluginResult.setKeepCallback(true);
                MainApplication.HardwareMessageCallBack.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{

            LogUtil.e("HH","sendDeviceInfo  null ->  ");
        }
    }
}
