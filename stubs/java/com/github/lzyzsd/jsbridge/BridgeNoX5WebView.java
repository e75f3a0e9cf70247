// Stand-in for JsBridge's BridgeNoX5WebView (com.github.lzyzsd.jsbridge, not served by any
// registry): a WebView whose page calls Java handlers by name and gets their answers, and which
// calls handlers of the page. The page side is assets/WebViewJavascriptBridge.js
// (window.WebViewJavascriptBridge), injected when a page has loaded; it reaches Java through the
// object "WebViewJavascriptBridgeNative" (send, response). Messages to the page wait until the
// script is in.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeNoX5WebView extends WebView {
    private static final String TAG = "BridgeNoX5WebView";
    private static final String SCRIPT = "WebViewJavascriptBridge.js";
    private static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> answerCallbacks = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    /** Messages for the page while its bridge script is not in; null once it is. */
    private List<String> pending = new ArrayList<>();
    private long uniqueId;

    public BridgeNoX5WebView(Context context) {
        super(context);
        init();
    }

    public BridgeNoX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pending == null) {
                    pending = new ArrayList<>();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                injectBridge();
            }
        });
    }

    /** Handles the page's calls that name no registered handler. */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** Calls the page's handler of that name with data; its answer goes to callback. */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callback != null) {
                String callbackId = "JAVA_CB_" + (++uniqueId) + "_" + System.currentTimeMillis();
                answerCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        toPage(message);
    }

    private void injectBridge() {
        String script = readScript();
        if (script == null) {
            return;
        }
        evaluateJavascript(script, null);
        List<String> queued = pending;
        pending = null;
        if (queued != null) {
            for (String m : queued) {
                dispatch(m);
            }
        }
    }

    private String readScript() {
        try (InputStream in = getContext().getAssets().open(SCRIPT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "cannot read assets/" + SCRIPT, e);
            return null;
        }
    }

    private void toPage(JSONObject message) {
        String json = message.toString();
        if (pending != null) {
            pending.add(json);
        } else {
            dispatch(json);
        }
    }

    private void dispatch(String json) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(json) + ");", null);
    }

    /** A call from the page: its handler's answer goes back to the page's callback. */
    private void onPageCall(String handlerName, String data, String callbackId) {
        BridgeHandler handler = handlerName == null || handlerName.isEmpty() ? null : handlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler == null) {
            return;
        }
        handler.handler(data, answer -> {
            if (callbackId == null || callbackId.isEmpty()) {
                return;
            }
            JSONObject message = new JSONObject();
            try {
                message.put("responseId", callbackId);
                message.put("responseData", answer);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            toPage(message);
        });
    }

    /** The object the page's script calls; its calls come on a WebView thread. */
    public final class NativeSide {
        @JavascriptInterface
        public void send(String handlerName, String data, String callbackId) {
            main.post(() -> onPageCall(handlerName, data, callbackId));
        }

        @JavascriptInterface
        public void response(String callbackId, String data) {
            main.post(() -> {
                CallBackFunction callback = answerCallbacks.remove(callbackId);
                if (callback != null) {
                    callback.onCallBack(data);
                }
            });
        }
    }
}
