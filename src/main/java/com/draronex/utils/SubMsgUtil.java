package com.draronex.utils;

import com.draronex.ad10.MainApplication;
import com.draronex.model.BaseModel;
import com.google.gson.Gson;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Pushes a message to the page over the subscribe channel (MainApplication.subscribeMessageCallBack),
 * keeping the callback so it can be used again. Nothing is sent while no page has subscribed.
 */
public class SubMsgUtil {

    private static SubMsgUtil instance;

    private SubMsgUtil() {
    }

    public static synchronized SubMsgUtil getInstance() {
        if (instance == null) {
            instance = new SubMsgUtil();
        }
        return instance;
    }

    public void sendMsg(BaseModel<?> model) {
        // Until a page subscribes, messages are dropped rather than queued.
        if (MainApplication.subscribeMessageCallBack == null) {
            return;
        }
        try {
            // The model goes through Gson and then JSONObject, so the page gets an object rather
            // than a string. A failed conversion or send is only printed.
            JSONObject param = new JSONObject(new Gson().toJson(model));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, param);
            // Without keeping the callback, the first result would end the subscription.
            pluginResult.setKeepCallback(true);
            MainApplication.subscribeMessageCallBack.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
