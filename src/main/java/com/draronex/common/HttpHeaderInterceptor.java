/*
 * Adds JSON content headers and client details, including the cached user's token and the app
 * version, to each outgoing OkHttp request.
 */
package com.draronex.common;

import android.os.Build;

import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.model.User;
import com.draronex.utils.SharedUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HttpHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        String versionName = "";
        String token = "";
        // Any failure reading the cached "user" JSON or the version leaves the values not yet set
        // as empty strings, and the request still goes out.
        try {
            ACache cache = ACache.get(MainApplication.getInstance());
            String json = cache.getAsString("user");
            User user = new Gson().fromJson(json, User.class);
            if (user != null) {
                token = user.token;
            }
            versionName = VersionUtil.getVersionName(MainApplication.getInstance()) + "";
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // header replaces any existing value of that name while addHeader appends, so a request
        // that already had a token header would carry two.
        return chain.proceed(chain.request().newBuilder()
                .header("content-type", "application/json")
                .header("Accept", "application/json")
                .addHeader("connection", "keep-alive")
                .addHeader("appVer", versionName+"")
                .addHeader("token", token)
                .addHeader("mobileBrand", Build.BRAND + "")
                .addHeader("mobileModel", Build.MODEL + "")
                .addHeader("osVer", SharedUtils.getSystemVersion())
                .addHeader("os", "android")
                .build());

    }

}
