// Stand-in for OkGo's request base (com.lzy.okgo.request, not served by any registry): builds one
// okhttp3 request from the URL, a JSON body or form/multipart parameters, and sends it through the
// given OkHttpClient (OkGo's default client when none is given). execute(callback) is asynchronous
// and hands the result to the callback on the Android main thread; execute() is synchronous.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request<T, R>> {
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    protected final String method;
    protected final String url;
    protected OkHttpClient client;
    protected Object tag;
    protected CacheMode cacheMode = CacheMode.NO_CACHE;
    protected String json;
    protected final HttpParams params = new HttpParams();

    protected Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    /** The request body becomes this JSON text (application/json). */
    public R upJson(String json) {
        this.json = json;
        return (R) this;
    }

    /** Form parameters; the body is multipart when one of them is a file. */
    public R params(HttpParams params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return (R) this;
    }

    /** Sends the request and blocks until the answer's headers are in. */
    public okhttp3.Response execute() throws IOException {
        return newCall().execute();
    }

    /**
     * Sends the request in the background. A 2xx answer goes to onSuccess with the converted body;
     * any other status, an I/O failure or a failed conversion goes to onError with its exception.
     */
    public void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Call call;
        try {
            call = newCall();
        } catch (RuntimeException e) {
            // a malformed URL: okhttp refuses it before any call exists
            main.post(() -> callback.onError(Response.<T>error(null, null, e)));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                main.post(() -> callback.onError(Response.<T>error(c, null, e)));
            }

            @Override
            public void onResponse(Call c, okhttp3.Response raw) {
                Response<T> response;
                try {
                    // Every non-2xx status fails here. OkGo itself fails only 404 and 500 upward,
                    // and hands other answers such as 401 to onSuccess.
                    if (!raw.isSuccessful()) {
                        raw.close();
                        response = Response.error(c, raw,
                                new IOException("HTTP " + raw.code() + " " + raw.message()));
                    } else {
                        response = Response.success(callback.convertResponse(raw), c, raw);
                    }
                } catch (Throwable t) {
                    raw.close();
                    response = Response.error(c, raw, t);
                }
                final Response<T> result = response;
                main.post(() -> {
                    if (result.getException() == null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result);
                    }
                });
            }
        });
    }

    private Call newCall() {
        OkHttpClient c = client != null ? client : OkGo.getOkHttpClient();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().tag(tag);
        if ("GET".equals(method)) {
            HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
                for (String v : e.getValue()) {
                    u.addQueryParameter(e.getKey(), v);
                }
            }
            builder.url(u.build()).get();
        } else {
            builder.url(url).method(method, body());
        }
        return c.newCall(builder.build());
    }

    private RequestBody body() {
        if (json != null) {
            return RequestBody.create(json, MEDIA_TYPE_JSON);
        }
        if (!params.fileParamsMap.isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
                for (String v : e.getValue()) {
                    multipart.addFormDataPart(e.getKey(), v);
                }
            }
            for (Map.Entry<String, List<File>> e : params.fileParamsMap.entrySet()) {
                for (File f : e.getValue()) {
                    String type = URLConnection.guessContentTypeFromName(f.getName());
                    MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                    multipart.addFormDataPart(e.getKey(), f.getName(), RequestBody.create(f, mediaType));
                }
            }
            return multipart.build();
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String v : e.getValue()) {
                form.add(e.getKey(), v);
            }
        }
        return form.build();
    }
}
