/*
 * Lets the web layer subscribe to events pushed from native code. A request with func "native"
 * stores its Cordova callback in the static MainApplication.subscribeMessageCallBack, where other
 * code can send results to it. Subscribing sends no result, so the callback stays open for later
 * pushes.
 */
package com.draronex.msg;

import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.model.BaseModel;
import com.draronex.utils.LogUtil;
import com.draronex.utils.TimerUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeMessage extends BaseMessage {

    @Override
    public void Init(CallbackContext callbackContext) {
        // execute needs this stored context, so Init must run first.
        this.callbackContext = callbackContext;
    }

    private String TAG = "SubscribeMessage";
    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject json = args.getJSONObject(0);
            String func = json.getString("func");
            if(func.equals("native")) {
                // The static field holds one callback, so each new subscription replaces the
                // previous one and only the latest caller receives pushes.
                MainApplication.subscribeMessageCallBack = callbackContext;
            }
        }catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * Sends the current time to the subscriber once a second. Any timer under TAG is cancelled
     * first, so repeated calls leave only one interval running.
     */
    private void testMethod() {
        LogUtil.e(TAG,"testMethod COME");
        TimerUtils.getInstance().cancel(TAG);
        TimerUtils.getInstance().interval(TAG, 1000, new TimerUtils.TimerDoNext() {
            @Override
            public void doNext() {
                LogUtil.e(TAG,"testMethod COME "+(MainApplication.subscribeMessageCallBack == null));
                // Each tick is skipped while no one has subscribed, and the timer keeps running.
                if(MainApplication.subscribeMessageCallBack != null){
                    try {
                        BaseModel baseModel = getBase();
                        baseModel.code = 0;
                        baseModel.data = System.currentTimeMillis();
                        Gson gson = new Gson();
                        // The model goes through Gson to a string and then into a JSONObject, so
                        // PluginResult carries it as a JSON message.
                        String  subscribeMessageCallBack = gson.toJson(baseModel);
                        JSONObject jsonObject = new JSONObject(subscribeMessageCallBack);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,jsonObject);
                        // Without keep-callback, Cordova closes the callback after this first
                        // result and later ticks could not reach it.
                        pluginResult.setKeepCallback(true); // 设置回调通知
                        MainApplication.subscribeMessageCallBack.sendPluginResult(pluginResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
