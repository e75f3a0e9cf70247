/*
 * Sends HTTP requests through OkGo. Each request gets a freshly built OkHttp client that trusts
 * the platform's default certificate authorities, uses 30-second timeouts, bypasses any proxy and
 * adds HttpHeaderInterceptor. The JSON overloads of post and put convert the object to a string
 * and delegate to the string variants. The asynchronous methods report to the caller's
 * StringCallback, while the two-argument post blocks and returns the response, and every request
 * is tagged with this helper and skips OkGo's cache.
 */
package com.draronex.common;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.draronex.utils.SSLSocketFactoryCompat;

import java.io.IOException;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

public class OkGoHelper {


    public OkGoHelper() {

    }
    /**
     * Blocks the calling thread until the response arrives and returns null when execution throws
     * an IOException, so callers must check for null and stay off the main thread.
     */
    public Response post(String  url, String data){
        OkHttpClient client = getCertificate(url);
        try {
            return OkGo.<String>post(url).client(client)
                    .upJson(data)
                    .tag(this)
                    .cacheMode(CacheMode.NO_CACHE)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void post(String url, JSONObject data, StringCallback stringCallback) {
        post(url,data.toString(),stringCallback);
    }

    public void post(String url, String data, StringCallback stringCallback) {
        OkHttpClient client = getCertificate(url);
        OkGo.<String>post(url).client(client)
                .upJson(data)
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(stringCallback);
    }

    public void put(String url, JSONObject data, StringCallback stringCallback) {
        put(url,data.toString(),stringCallback);
    }

    public void put(String url, String data, StringCallback stringCallback) {
        OkHttpClient client = getCertificate(url);
        OkGo.<String>put(url).client(client)
                .upJson(data)
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(stringCallback);
    }
    public void delete(String url, StringCallback stringCallback) {
        OkHttpClient client = getCertificate(url);
        OkGo.<String>delete(url).client(client)
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(stringCallback);
    }

    /**
     * Sends form parameters instead of a JSON body; HttpParams carrying a File, as in
     * ObdRecorder's upload, go out as a multipart form.
     */
    public void post(String url, HttpParams data, StringCallback stringCallback) {
        OkHttpClient client = getCertificate(url);
        OkGo.<String>post(url).client(client)
                .params(data)
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(stringCallback);
    }

    public void get(String url, StringCallback stringCallback) {
        OkHttpClient client = getCertificate(url);
        OkGo.<String>get(url).client(client)
                .tag(this)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(stringCallback);
    }


    /**
     * Builds a new client for every request, so no connection pool or settings are shared between
     * calls; the same trust manager feeds both the socket factory and OkHttp's certificate checks.
     */
    private OkHttpClient getCertificate(String url) {
        X509TrustManager xtm = getX509TrustManager();

        //创建SSLSocketFactory 兼容版
        SSLSocketFactoryCompat sslSocketFactory = new SSLSocketFactoryCompat(xtm);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return builder.sslSocketFactory(sslSocketFactory, xtm)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .addInterceptor(new HttpHeaderInterceptor())
                .build();
    }

    /**
     * @功能 获取系统默认的信任管理器
     */
    public X509TrustManager getX509TrustManager() {
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmf.init((KeyStore) null);
            // The first X509TrustManager returned is used; an algorithm error or none found throws
            // IllegalStateException, so getCertificate fails instead of building a client.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (trustManager == null) {
            throw new IllegalStateException("No X509TrustManager available");
        }
        return trustManager;
    }
}
