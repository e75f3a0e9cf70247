/*
 * Carries one request from the Cordova bridge, made of cmd, id and parameter, with its
 * CallbackContext, and replies by turning a model into a JSONObject through Gson. send and
 * setResultError end the callback, while setResultNoClose keeps it open for later replies.
 */
package com.draronex.model;

import com.google.gson.Gson;
import com.draronex.common.FinalizeModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class TaskModel extends FinalizeModel {
    private static final String TAG = "TaskModel";

    /**
     * 消息指令
     */
    public String cmd;
    /**
     * 回复的消息Id，无ID的消息则为请求
     */
    public String id;
    /**
     * 消息参数，不同的命令有不同的消息参数
     */
    public Object parameter;

    /**
     * 消息传递对象，一个消息包含cmd、id、parameter和callbackContext
     */
    public CallbackContext callbackContext;


    /**
     * 关闭当前Task,并回复指定数据
     *
     * @param t 回复的数据模型
     */
    public <T> void send(T t) {
        // With no callback context there is nobody to answer, so the reply is dropped silently.
        if (callbackContext == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            String json = gson.toJson(t);
            // The model must serialize to a JSON object; a plain string or a list makes this
            // constructor throw, and the catch sends cmd and the message as an error instead.
            JSONObject jsonObject = new JSONObject(json);
            callbackContext.success(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(cmd + ":" + e.getMessage());
        }
    }

    /**
     * 回复指定数据后但不关闭当前Task。常用于需要回调多次的指令。
     *
     * @param t 回复的数据模型
     */
    public <T> void setResultNoClose(T t) {
        if (callbackContext == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            String json = gson.toJson(t);
            JSONObject jsonObject = new JSONObject(json);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            // Keeping the callback lets the same context receive later results.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(cmd + ":" + e.getMessage());
        }
    }

    /**
     * 关闭当前Task并返回错误信息
     *
     * @param Msg 错误信息
     */
    public void setResultError(String Msg) {
        BaseModel<String> baseModel = new BaseModel<>();
        // Code 1 marks the failure, while total and data keep their defaults.
        baseModel.code = 1;
        baseModel.msg = Msg;
        send(baseModel);
    }
}
