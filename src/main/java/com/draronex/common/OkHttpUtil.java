/*
 * Wraps one OkHttpClient that is built lazily and shared by every call. get and post build a
 * request, add the headers and pass it to execute, which throws on a non-2xx status and returns
 * the body text. dowfile streams a response into a temporary file, reports percent progress and
 * then moves the file into place.
 */
package com.draronex.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Synchronous HTTP over one shared OkHttpClient (30-second timeouts, no proxy). Every call blocks
 * the calling thread, so keep it off the main thread.
 */
public class OkHttpUtil {
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile OkHttpUtil instance;
    private final OkHttpClient client;

    private OkHttpUtil() {
        // One client for all calls lets OkHttp reuse its connection pool and threads.
        client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    public static OkHttpUtil getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtil.class) {
                if (instance == null) {
                    instance = new OkHttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * GET url with the query parameters appended; returns the body text. A non-2xx answer throws.
     */
    public String get(String url, Map<String, String> headers, Map<String, String> query) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for a malformed url; the null is turned into an IOException
        // so callers handle a single exception type.
        if (httpUrl == null) {
            throw new IOException("bad url " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // addQueryParameter encodes each key and value and keeps existing query
                // parameters.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        addHeaders(builder, headers);
        return execute(builder.build());
    }

    /**
     * POST the form parameters (null values are left out); returns the body text. A non-2xx answer
     * throws.
     */
    public String post(String url, Map<String, String> headers, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                if (entry.getValue() != null) {
                    body.add(entry.getKey(), entry.getValue());
                }
            }
        }
        // Here the url string goes straight to the builder, so a malformed url throws
        // IllegalArgumentException rather than IOException.
        Request.Builder builder = new Request.Builder().url(url).post(body.build());
        addHeaders(builder, headers);
        return execute(builder.build());
    }

    /**
     * Downloads url into destPath; the listener, when given, gets the progress as "n%".
     *
     * @return destPath, or "" when the download failed (no partial file is left)
     */
    public String dowfile(String url, String destPath, IDownloadResult listener) {
        File dest = new File(destPath);
        File tmp = new File(destPath + ".tmp");
        // Missing parent folders are created, so a new download directory works.
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // A failed status or a missing body returns "" before the temporary file is
                // created.
                return "";
            }
            // contentLength is -1 when the server sends no length; then total > 0 fails and no
            // progress is reported.
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (listener != null && total > 0) {
                        // Example: 450 of 1000 bytes gives 45, sent as "45%". A value is sent only
                        // when it changes, so at most 101 reports are made.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent + "%");
                        }
                    }
                }
            }
            // The full download sits in the .tmp file; dest is replaced only after the stream has
            // completed.
            if (dest.exists()) {
                dest.delete();
            }
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                return "";
            }
            return destPath;
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return "";
        }
    }

    private void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getValue() != null) {
                // header() replaces any earlier value for the same name; null values are skipped.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
    }

    private String execute(Request request) throws IOException {
        // try-with-resources closes the response, returning its connection to the pool.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            ResponseBody body = response.body();
            // string() reads the whole body into memory.
            return body == null ? "" : body.string();
        }
    }
}
