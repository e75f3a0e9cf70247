/*
 * Handles web-app bridge calls that each take a JSONObject parameter: forwarding HTTP requests,
 * collecting payment fields, opening a page in PolicyDetailActivity and caching a login response.
 * Both request methods go through one shared HttpConnectUtil and pass this object as the callback,
 * so their results come back later through onSuccess or onError. Those build a BaseModel from
 * getBase and report it with setResult. Failures before a request is sent are reported at once
 * with setBaseResult, using -100 when there is no network and -101 when the parameters cannot be
 * read.
 */
package com.draronex.msg;

import android.content.Intent;
import android.widget.Toast;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PolicyDetailActivity;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.ContextHolder;
import com.draronex.common.HttpConnectUtil;
import com.draronex.manager.TravelMgr;
import com.draronex.model.BaseModel;
import com.draronex.model.HttpBaseModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.draronex.utils.WXPayEntry;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class CommonMessage extends BaseMapMessage implements HttpConnectUtil.HttpResultCallback {

    /**
     * Shared by every request this instance sends. Replies from requests in flight at the same
     * time all arrive in the same onSuccess and onError, and only the tag tells them apart.
     */
    private HttpConnectUtil httpConnectUtil = new HttpConnectUtil();


    /**
     * The "url" value is a path appended to Constants.baseUrl. A methodType of 1 sends a GET, and
     * any other value sends a POST with the "data" object as the body. For example,
     * {"url":"/a","methodType":2,"data":{}} posts {} to baseUrl + "/a".
     */
    public void WCB_CommonAPI(JSONObject param) {
        LogUtil.e("HH", "WCB_CommonAPI -x-> " + param);
        if (!isNetWorkAvailable()) {
            setBaseResult(-100, null,
                    ContextHolder.getContext().getResources().getString(R.string.txt_net_retry));
            return;
        }
        try {
            String url = param.getString("url");
            int methodType = param.getInt("methodType");
            // nextInt(100) gives a value from 0 to 99, so this tag can never equal the 1916 tested
            // in onSuccess. Two requests may draw the same tag.
            int rand = new Random().nextInt(100);
            if (methodType == 1)
                httpConnectUtil.getConnect(context, Constants.baseUrl + url, rand, this);
            else {
                // "data" is read only on the POST path. If the key is missing here, a
                // JSONException is thrown and reported below as -101.
                JSONObject data = param.getJSONObject("data");
                httpConnectUtil.postConnect(context, Constants.baseUrl + url, data, rand, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when "url", "methodType" or the POST "data" is missing or has the wrong
            // type, so no request has been sent.
            setBaseResult(-101, null,
                    ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    // 微信支付
    public void WCB_WeiXinAPI(JSONObject param) {
        LogUtil.e("HH", "WCB_WeiXinAPI -x-> " + param);

        if (!isNetWorkAvailable()) {
            setBaseResult(-100, null, "请重新链接网络后重试！");
            return;
        }
        // Only the keys present in "data" are copied, and an absent key leaves that setter
        // uncalled. On success the collected fields are written to the log and setResult is not
        // called.
        try {
            WXPayEntry wxPayEntry = new WXPayEntry();
            JSONObject data = param.getJSONObject("data");
            if (data.has("appId")) {
                wxPayEntry.setAppId(data.getString("appId"));
            }
            if (data.has("partnerId")) {
                wxPayEntry.setPartnerId(data.getString("partnerId"));
            }
            if (data.has("prepayId")) {
                wxPayEntry.setPrepayId(data.getString("prepayId"));
            }
            if (data.has("noncestr")) {
                wxPayEntry.setNoncestr(data.getString("noncestr"));
            }
            if (data.has("timestamp")) {
                wxPayEntry.setTimestamp(data.getString("timestamp"));
            }
            if (data.has("packageValue")) {
                wxPayEntry.setPackageValue(data.getString("packageValue"));
            }
            if (data.has("sign")) {
                wxPayEntry.setSign(data.getString("sign"));
            }
            BleCmdLogger.getInstance().writeLog("APPLog","微信支付参数 -》 " + new Gson().toJson(wxPayEntry));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void WCB_OnlineInquireTroubleCode(JSONObject param) {
        LogUtil.e("HH", "WCB_OnlineInquireTroubleCode -x-> " + param);
        if (!isNetWorkAvailable()) {
            setBaseResult(-100, null, "请重新链接网络后重试！");
            return;
        }
        try {
            JSONObject data = param.getJSONObject("data");
            // The title is optional, but the page is opened only when "url" is present.
            String title = "";
            if (data.has("title")) {
                title = data.getString("title");
            }
            if (data.has("url")) {
                String url = data.getString("url");
                Intent it = new Intent(activity, PolicyDetailActivity.class);
                it.putExtra("title", title);
                it.putExtra("url", url);
                activity.startActivity(it);
            } else {
                // Without a url a short toast is shown and no activity is started.
                Toast.makeText(activity, "url is null", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存WebAPP请求过的数据
     */
    public void WCB_SaveCacheData(JSONObject param) {
        LogUtil.e("HH", "WCB_SaveCacheData -x-> " + param);
        try {
            JSONObject info = param.getJSONObject("data");
            int cacheType = info.getInt("cacheType");
            if (cacheType == 1) {
                //微信登录
                String json = info.getString("cacheData");
                // "cacheData" holds a whole response body as a string. It is parsed once to check
                // "code" and parsed again below into the typed model.
                if (!StringUtils.isNull(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    // Only a body whose "code" is 0 is stored. A missing "code" key throws and is
                    // only printed.
                    if (jsonObject.getInt("code") == 0) {
                        // The anonymous TypeToken subclass keeps the generic HttpBaseModel<User>
                        // type, so Gson builds model.data as a User object.
                        Type type = new TypeToken<HttpBaseModel<User>>() {
                        }.getType();
                        HttpBaseModel<User> model = new Gson().fromJson(json, type);
                        // The user is saved to ACache before TravelMgr.findCacheUser is called
                        // with the same context. The same user is then set on MainApplication and
                        // its userid stored under "key_user_ID".
                        ACache.get(context).put("user", new Gson().toJson(model.data));
                        TravelMgr.Companion.getIns().findCacheUser(context);
                        MainApplication.getInstance().user = model.data;
                        ACache.get(context).put("key_user_ID", model.data.userid);
                    } else {
                        BleCmdLogger.getInstance().writeLog("WXLogin", "微信登录返回数据异常 " + json);
                    }
                } else {
                    BleCmdLogger.getInstance().writeLog("WXLogin", "微信登录返回数据为空 ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works like WCB_CommonAPI, except "url" is used as given with no baseUrl prefix, so the
     * caller must pass a full URL.
     */
    public void WCB_CommonRequests(JSONObject param) {
        LogUtil.e("HH", "WCB_CommonTestAPI -x-> " + param);
        if (!isNetWorkAvailable()) {
            setBaseResult(-100, null,
                    ContextHolder.getContext().getResources().getString(R.string.txt_net_retry));
            return;
        }
        try {
            String url = param.getString("url");
            int methodType = param.getInt("methodType");
            int rand = new Random().nextInt(100);
            if (methodType == 1)
                httpConnectUtil.getConnect(context, url, rand, this);
            else {
                JSONObject data = param.getJSONObject("data");
                httpConnectUtil.postConnect(context, url, data, rand, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null,
                    ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    @Override
    public void Init(CallbackContext call) {

    }

    @Override
    public void onSuccess(Response<String> response, int tag) {
        // code is set to 0 even when response is null. In that case data keeps whatever getBase
        // returned.
        BaseModel baseModel = getBase();
        baseModel.code = 0;
        if (response != null) {
            String json = response.body();
            LogUtil.e("HH", "onSuccess =》 tag = " + tag + ";json => " + json);
            baseModel.data = json;
        }
        // tag 1916 signals that the network is not available
        if (tag != 1916) {
            setResult(baseModel);
        } else {
            setBaseResult(-100, null,
                    getString(R.string.text_network_isenable));
        }
    }

    @Override
    public void onError(Response<String> response, int tag) {
        try {
            // Every reply from this path has code -1 and the localized timeout text. The response
            // body and HTTP status are written to the logs but not returned.
            BaseModel baseModel = getBase();
            baseModel.code = -1;
            String json = response.body();
            int httpCode = response.code();
            // getException and getRawCall are dereferenced directly. If either is null, the catch
            // below sends the fallback reply.
            String msg = response.getException().getLocalizedMessage();
            LogUtil.e("HH", "VehicleMessage  onError " + response.getRawCall().request().url().toString() + " error ### " + json + ";tag = " + tag + " ;code = " + httpCode);
            BleConnector.getInstance().debugLog("APPLog", "接口调用失败--》 = " + response.getRawCall().request().url().toString() +
                    ";code = " + httpCode + ";json = " + json + ";msg = " + msg);

            Map<String, String> params = new HashMap<>();
            params.put("url", response.getRawCall().request().url().toString());
            params.put("APICODE", "" + tag);
            params.put("httpCode", "" + httpCode);
            baseModel.msg = getString(R.string.text_time_out_error);
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            // a request that never went out (no raw call) still gets its error reply
            setBaseResult(-1, null, getString(R.string.text_time_out_error));
        }
    }

}
