/*
 * Calls the diagnosis server. Each request method reads the current user's token from
 * MainApplication and sends it as a "token" header. It then asks OkHttpUtil for the response body
 * as a String and parses it with Gson into a BaseModel wrapper. The typed methods return null when
 * the HTTP call throws IOException. getPTZooHttpInfo instead posts JSON through OkGoHelper and
 * reports its result through a callback.
 */
package com.draronex.clouds;

import android.util.Log;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.common.Constants;
import com.draronex.common.HttpConnectUtil;
import com.draronex.common.OkGoHelper;
import com.draronex.common.OkHttpUtil;
import com.draronex.common.Utils;
import com.draronex.model.BaseModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class HttpRequestUtils {


    /**
     * Read once when the class loads, so every endpoint below is fixed then.
     */
    private static final String urlBase = Constants.baseUrl;

    public static final String urlVinMatch = urlBase + "/diagnose/match";
    public static final String urlGetinfo = urlBase + "/diagnose/getCmd";
    public static final String urlGrantfile = urlBase + "/diagnose/explore";
    public static final String urlFaultCode = urlBase + "/diagnose/dtc";
    public static final String getDiagnosePackage = urlBase + "/diagnose/explore/v2";


    /**
     * Sends the request's fields as parameters and returns the parsed fault descriptions, or null
     * on IOException.
     */
    public static BaseModel<HttpMessage.DTCInfo[]> getdtc(HttpMessage.RequestFaultCode request){
        BaseModel<HttpMessage.DTCInfo[]> response = null;

        String result = null;
        try {
            // An anonymous TypeToken subclass keeps the generic type BaseModel<DTCInfo[]> at
            // runtime, which Gson needs to build the array elements.
            Type type = new TypeToken<BaseModel<HttpMessage.DTCInfo[]>>() {
            }.getType();
            User user = MainApplication.getInstance().user;
            Map<String,String> map = new HashMap<>();
             map.put("token",user.token);
            // The result is written to both the debug log and logcat before parsing.
            result = OkHttpUtil.getInstance().get(urlFaultCode, map,request.getParameter());
            BleConnector.getInstance().debugLog("APPLog", "服务器返回查询故障描述 =》 " + result);
            Log.d("getdtc", "result:" + result);
            // Only IOException is caught, so an exception Gson throws while parsing reaches the
            // caller.
            response = new Gson().fromJson(result, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * model_id is sent as given, under the key "model_id".
     */
    public static BaseModel<HttpMessage.DiagInfo> getinfo(String model_id){

        BaseModel<HttpMessage.DiagInfo> response = null;
        Map<String, String> map = new HashMap<>();
        map.put("model_id",model_id);
        try {
            Type type = new TypeToken<BaseModel<HttpMessage.DiagInfo>>() {
            }.getType();
            User user = MainApplication.getInstance().user;
            Map<String,String> header = new HashMap<>();
            header.put("token",user.token);
            String result = OkHttpUtil.getInstance().get(urlGetinfo,header, map);
            response = new Gson().fromJson(result, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Sends folder and file as parameters and parses an array of GrantFile entries, each with a
     * url, md5 and expire value.
     */
    public static BaseModel<HttpMessage.GrantFile[]> grantfile(String folder, String file) {
        BaseModel<HttpMessage.GrantFile[]> response = null;
        Map<String, String> map = new HashMap<>();
        map.put("folder", folder);
        map.put("file", file);
        try {
            User user = MainApplication.getInstance().user;
            Map<String,String> header = new HashMap<>();
            header.put("token",user.token);
            Type type = new TypeToken<BaseModel<HttpMessage.GrantFile[]>>() {
            }.getType();
            String result = OkHttpUtil.getInstance().get(urlGrantfile, header,map);
            response = new Gson().fromJson(result, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;

    }

    // 获取服务器诊断包
    public static BaseModel<HttpMessage.DiagnosisInfo[]> getDiagnosePackage(String packId, String lang){

        BaseModel<HttpMessage.DiagnosisInfo[]> response = null;
        Map<String, String> map = new HashMap<>();
        map.put("lang",lang);
        // The parameter key is "packId", in camel case, unlike the method's argument names.
        map.put("packId",packId);

        try {
            Type type = new TypeToken<BaseModel<HttpMessage.DiagnosisInfo[]>>() {
            }.getType();
            User user = MainApplication.getInstance().user;
            Map<String,String> header = new HashMap<>();
            header.put("token",user.token);
            // This endpoint is the "/v2" path, not urlGrantfile, though both share the
            // "/diagnose/explore" prefix.
            String result = OkHttpUtil.getInstance().get(getDiagnosePackage,header, map);
            BleConnector.getInstance().debugLog("APPLog", "获取服务器诊断包 -》" + result);
            response = new Gson().fromJson(result, type);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }
    /**
     * Returns the raw response body without parsing, or null when the request throws IOException.
     */
    public static String getPluginVersion(String deviceId){
        String response = null;
        Map<String, String> map = new HashMap<>();
        // The language parameter is always "CN", whatever the caller passes.
        map.put("lang","CN");
        map.put("deviceId",deviceId);

        try {

            User user = MainApplication.getInstance().user;
            Map<String,String> header = new HashMap<>();
            header.put("token",user.token);
            String result = OkHttpUtil.getInstance().get(Constants.getPluginVersion,header, map);
            LogUtil.e("HTC","JOSN --> "+ result);
            // On success the method returns here, so the later return is reached only after an
            // IOException.
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }


    /**
     * The only method here that uses post. The request's map is sent with the token header.
     */
    public static BaseModel<HttpMessage.ResultVinMatch> vinMatch(HttpMessage.RequestVinMatch request){
        BaseModel<HttpMessage.ResultVinMatch> response = null;

        try {
            Type type = new TypeToken<BaseModel<HttpMessage.ResultVinMatch>>() {
            }.getType();
            User user = MainApplication.getInstance().user;
            Map<String,String> map = new HashMap<>();
             map.put("token",user.token);
            String result = OkHttpUtil.getInstance().post(urlVinMatch, map, request.getParameter());
            response = new Gson().fromJson(result, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Runs asynchronously. The callback gets onError when there is no network and on an HTTP
     * error.
     */
    public static void getPTZooHttpInfo(String jsonUrl, Map<String, ?> params,final HttpConnectUtil.onHttpResultCallback callback){
        try {
            // Without a network the callback gets onError("", 0) at once, and no request is made.
            if(!Utils.isNetWorkAvailable(MainApplication.getInstance())){
                callback.onError("", 0);
                return;
            }

            // The map becomes a JSON object, so the values must be types JSONObject can hold.
            JSONObject obj = new JSONObject(params);
            new OkGoHelper().post(jsonUrl, obj, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String result = response.body();
                    if(callback!=null) {
                        // The body is passed through unparsed with flag 0. Null callbacks are
                        // skipped in both handlers.
                        callback.onSuccess(result, 0);
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    // Every failure reaches the callback as an empty message with code 0, so the
                    // caller cannot tell one failure from another.
                    super.onError(response);
                   if(callback!=null){
                       callback.onError("",0);
                   }
                }
            });

        } catch (Exception e) {
            // Exceptions raised while the request is being set up are only printed. The callback
            // is not told about them.
            e.printStackTrace();
        }

    }

}
