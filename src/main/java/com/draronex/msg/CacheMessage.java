/*
 * Bridges a Cordova call to ACache, which reads or writes JSON objects and arrays by key.
 * executeNotUse takes func, key and data from the first argument, maps func to an index and sends
 * it to one of four handlers. The read handlers reply through callbackContext. The write handlers
 * store or remove the entry and report through setBaseResult. execute only reports a 406 result.
 */
package com.draronex.msg;

import android.text.TextUtils;

import com.draronex.common.ACache;
import com.draronex.utils.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheMessage extends BaseMessage {

    @Override
    public void execute(CordovaArgs args) {
        // Every call gets 406 here, and args is never read.
        setBaseResult(406, "not used,key is null");
    }

    public void executeNotUse(CordovaArgs args) {
        try {
            // If the first argument is not an object, this is null and the next line throws, which
            // the catch below turns into a 500.
            JSONObject jsonObject = args.optJSONObject(0);
            String func = jsonObject.optString("func");
            String key = jsonObject.optString("key");
            // optString gives "" for a missing key, so a missing key and an empty key are both
            // rejected before func is checked.
            if (TextUtils.isEmpty(key)) {
                setBaseResult(406, "key is null");
                return;
            }
            // An unmatched func keeps -1 and reaches the default 406 branch, while
            // "setAsJSONArray", for example, gives 3.
            int index = -1;
            if (func.equals("getAsJSONObject")) {
                index = 0;
            } else if (func.equals("getAsJSONArray")) {
                index = 1;
            } else if (func.equals("setAsJSONObject")) {
                index = 2;
            } else if (func.equals("setAsJSONArray")) {
                index = 3;
            }
            switch (index) {
                case 0:
                    getAsJSONObject(key);
                    break;
                case 1:
                    getAsJSONArray(key);
                    break;
                case 2:
                    setAsJSONObject(key, jsonObject.optJSONObject("data"));
                    break;
                case 3:
                    setAsJSONArray(key, jsonObject.optJSONArray("data"));
                    break;
                default:
                    setBaseResult(406, "not find func");
                    break;
            }
        } catch (Exception e) {
            LogUtil.d("", e.getStackTrace().toString());
            e.printStackTrace();
            // Any exception, including a JSONException from the read handlers, is reported as 500
            // with its message.
            setBaseResult(500, e.getMessage());
        }
    }

    public void getAsJSONObject(String key) throws JSONException {
        JSONObject jsonObject = ACache.get(context).getAsJSONObject(key);
        JSONObject json = new JSONObject();
        // Code 1 means no entry was found. Putting a null data value drops the "data" key from the
        // reply.
        json.put("code", jsonObject == null ? 1 : 0);
        json.put("data", jsonObject);
        callbackContext.success(json);
    }

    public void getAsJSONArray(String key) throws JSONException {
        JSONArray jsonArray = ACache.get(context).getAsJSONArray(key);
        JSONObject json = new JSONObject();
        json.put("code", jsonArray == null ? 1 : 0);
        json.put("data", jsonArray);
        callbackContext.success(json);
    }

    public void setAsJSONObject(String key, JSONObject obj) {
        // A missing data field, or one that is not an object (for example an array), gives null
        // here, so the entry is deleted instead of stored.
        if (obj == null) {
            ACache.get(context).remove(key);
        } else {
            ACache.get(context).put(key, obj);
        }
        // Success is reported whether the entry was stored or removed.
        setBaseResult(0, true, "");
    }

    public void setAsJSONArray(String key, JSONArray arr) {
        if (arr == null) {
            ACache.get(context).remove(key);
        } else {
            ACache.get(context).put(key, arr);
        }
        setBaseResult(0, true, "");
    }

    @Override
    public void Init(CallbackContext call) {

    }
}
