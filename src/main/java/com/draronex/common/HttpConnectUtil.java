/*
 * Sends GET and POST requests through OkGoHelper and reports each result to a HttpResultCallback
 * together with the caller's integer tag. Both request methods first append a lang query parameter
 * read from ACache under "key_save_Locale" when the URL lacks one. They then check connectivity
 * through Utils and log request details via LogUtil and BleConnector before sending.
 */
package com.draronex.common;

import android.content.Context;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.utils.LogUtil;

import org.json.JSONObject;

public class HttpConnectUtil {

    /**
     * post 请求方式
     *
     * @param url  请求地址
     * @param tag  标识请求的 通常数字代表相对应的接口
     */
    public void postConnect(final Context context, String url,JSONObject postJSON,final int tag,final HttpResultCallback callback){


        // A URL already holding "?" gets "&lang=", otherwise "?lang="; with language "en", "/a"
        // becomes "/a?lang=en" and "/a?x=1" becomes "/a?x=1&lang=en".
        if(!url.contains("lang=")){
            ACache cache = ACache.get(context);
            String language = cache.getAsString("key_save_Locale");
            if(url.contains("?")){
                url += "&lang=" + language;
            }else {
                url += "?lang=" + language;
            }
        }

        // 1916: 网络不可用
        if(!isNetWorkAvailable(context)){
            // No network is reported through onSuccess, not onError, with a null result and tag
            // 1916 in place of the caller's tag, so handlers must check for null.
            callback.onSuccess(null, 1916);
            return;
        }

        // Request details are logged only when a body is present.
        if(postJSON != null){
            LogUtil.e("HH", "postConnect -postJSON-> " + postJSON.toString());
            BleConnector.getInstance().debugLog("APPLog","postRes url = " + url +";tag = " + tag);
            BleConnector.getInstance().debugLog("APPLog","postRes prams = " + new Gson().toJson(postJSON));
        }

        new OkGoHelper().post(url, postJSON, new StringCallback() {
            public void onSuccess(Response<String> result) {
                // The caller's tag is passed back unchanged so one callback can tell its requests
                // apart.
                callback.onSuccess(result,tag);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callback.onError(response,tag);
            }
        });
    }


    /**
     * get 请求方式
     *
     * @param url  请求地址
     * @param tag  标识请求的 通常数字代表相对应的接口
     */
    public void getConnect(final Context context, String url, final int tag, final HttpResultCallback callback){

        if(!url.contains("lang=")){
            ACache cache = ACache.get(context);
            String language = cache.getAsString("key_save_Locale");
            if(url.contains("?")){
                url += "&lang=" + language;
            }else {
                url += "?lang=" + language;
            }
        }

        // 1916: 网络不可用
        if(!isNetWorkAvailable(context)){
            // Same no-network signal as postConnect: null result, tag 1916.
            callback.onSuccess(null,1916);
            return;
        }
        LogUtil.e("HH", "getConnect url -> " + url);
        BleConnector.getInstance().debugLog("APPLog","getRes url = " + url +";tag = " + tag);
        new OkGoHelper().get(url, new StringCallback() {
            public void onSuccess(Response<String> result) {
                callback.onSuccess(result,tag);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // An exception while building the log message, such as a null exception or raw
                // call, only skips the log; the caller still gets callback.onError.
                try {
                    int code = response.code();
                    String errMsg = response.getException().getLocalizedMessage();
                    LogUtil.e("HH", "getConnect onError " + response.getRawCall().request().url().toString() + " error ### " + errMsg+";tag = " + tag + " ;code = " + code );
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
                callback.onError(response,tag);

            }
        });

    }

    /**
     * 判断网络有无连接
     *
     * @return true 有网络 false 没网络
     */
    public boolean isNetWorkAvailable(Context context) {
        // Counts the network as available when either mobile data or Wi-Fi is enabled, as reported
        // by Utils.
        return   Utils.isMobileDataEnable(context)|| Utils.isWifiDataEnable(context);
    }


    /**
     * http请求返回接口
     */
    public interface HttpResultCallback {

        /**
         * result is null with tag 1916 when no network was found before sending.
         */
        public void onSuccess(Response<String> result, int tag);
        public void onError(Response<String> result, int tag);
    }

    /**
     * Same shape as HttpResultCallback, but the body or error message arrives as a plain string.
     */
    public interface onHttpResultCallback {
        public void onSuccess(String result, int tag);
        public void onError(String errMsg, int tag);
    }

}
