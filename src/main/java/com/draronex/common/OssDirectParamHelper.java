/*
 * Supplies OSS direct-upload parameters to a callback, preferring the copy stored in ACache under
 * the key "OssDirectParam" and fetching a fresh one over HTTP only when that copy is missing,
 * unreadable or expired. get asks getCache first, and on a miss getNew requests
 * Constants.getOssDirectParam, stores a successful result through setCache and passes it on.
 * Failures of any kind reach the callback as null rather than as an exception.
 */
package com.draronex.common;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.model.OssDirectParam;
import com.draronex.model.RespState;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OssDirectParamHelper {


    /**
     * 获取OSS直传所需参数，缓存未过期时直接使用缓存
     *
     * @param callable 回调函数
     */
    public static void get(Callback<OssDirectParam> callable) {
        // On a cache hit the callback runs at once on the caller's thread; on a miss it runs later
        // from the HTTP callback.
        OssDirectParam param = getCache();
        if (param == null) {
            getNew(callable);
        } else {
            callable.call(param);
        }
    }

    public static void getNew(Callback<OssDirectParam> callable) {
        new OkGoHelper().get(Constants.getOssDirectParam, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    OssDirectParam param = null;
                    String json = response.body();
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        RespState<OssDirectParam> respState = gson.fromJson(json, new TypeToken<RespState<OssDirectParam>>() {
                        }.getType());
                        // Only code 0 counts as success; any other code leaves param null, so the
                        // callback gets null and the cache is not touched.
                        if (respState.code == 0) {
                            param = respState.data;
                            setCache(param);
                        }
                    }
                    callable.call(param);
                } catch (Exception e) {
                    e.printStackTrace();
                    callable.call(null);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                callable.call(null);
            }
        });
    }

    public static OssDirectParam getCache() {
        Object object = ACache.get(MainApplication.getInstance()).getAsObject("OssDirectParam");
        if (object == null) {
            return null;
        }
        try {
            OssDirectParam param = (OssDirectParam) object;
            // policyText must be JSON with a non-empty "expiration" string; invalid JSON, a
            // missing field or a failed cast all make the cached copy unusable.
            String strExpiration = new JSONObject(param.policyText).optString("expiration");
            if (TextUtils.isEmpty(strExpiration)) {
                return null;
            }

            // The text must carry milliseconds and a trailing Z to parse; a value without them
            // throws and the method returns null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date expiration = sdf.parse(strExpiration);
            // Expiration must be strictly later than now; an expiration equal to the current time
            // counts as expired.
            if (expiration.getTime() > System.currentTimeMillis()) {
                return param;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setCache(OssDirectParam param) {
        // A null result is never written, so a failed fetch leaves any earlier cache entry in
        // place.
        if (param == null) {
            return;
        }
        ACache.get(MainApplication.getInstance()).put("OssDirectParam", param);
    }

    @FunctionalInterface
    public interface Callback<V> {
        void call(V value);
    }

    /**
     * Lets callers implement callback instead of call; the default call forwards its value
     * unchanged.
     */
    public interface OssDirectParamHelperCallBack extends Callback<OssDirectParam> {
        void callback(OssDirectParam result);

        @Override
        default void call(OssDirectParam value) {
            callback(value);
        }
    }
}
