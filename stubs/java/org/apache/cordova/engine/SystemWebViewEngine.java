/*
       Licensed to the Apache Software Foundation (ASF) under one
       or more contributor license agreements.  See the NOTICE file
       distributed with this work for additional information
       regarding copyright ownership.  The ASF licenses this file
       to you under the Apache License, Version 2.0 (the
       "License"); you may not use this file except in compliance
       with the License.  You may obtain a copy of the License at

         http://www.apache.org/licenses/LICENSE-2.0

       Unless required by applicable law or agreed to in writing,
       software distributed under the License is distributed on an
       "AS IS" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY
       KIND, either express or implied.  See the License for the
       specific language governing permissions and limitations
       under the License.
*/
// The project's own org.apache.cordova.engine.SystemWebViewEngine (the fork's), standing in for
// the class of that name in cordova-android 10.1.1, whose copy the build leaves out of the served
// framework AAR: the stock engine, plus back-key interception (onBackKeyListener,
// setInterceptBack) used by CordovaActivity.InterceptBack.
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.LOG;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

/**
 * Glue between CordovaWebView (Cordova's logic) and SystemWebView (the View). Two-phase
 * initialisation: CordovaWebView calls init().
 */
public class SystemWebViewEngine implements CordovaWebViewEngine {
    public static final String TAG = "SystemWebViewEngine";

    /** Receives the back key while interception is on. */
    public interface onBackKeyListener {
        void onBackKeyDown();
    }

    protected final SystemWebView webView;
    protected final SystemCookieManager cookieManager;
    protected CordovaPreferences preferences;
    protected CordovaBridge bridge;
    protected CordovaWebViewEngine.Client client;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;
    protected CordovaResourceApi resourceApi;
    protected NativeToJsMessageQueue nativeToJsMessageQueue;
    private BroadcastReceiver receiver;
    private boolean interceptBack;
    private onBackKeyListener backKeyListener;

    /** Used when created via reflection. */
    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        this(new SystemWebView(context), preferences);
    }

    public SystemWebViewEngine(SystemWebView webView) {
        this(webView, null);
    }

    public SystemWebViewEngine(SystemWebView webView, CordovaPreferences preferences) {
        this.preferences = preferences;
        this.webView = webView;
        cookieManager = new SystemCookieManager(webView);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        if (this.cordova != null) {
            throw new IllegalStateException();
        }
        // Needed when prefs are not passed by the constructor
        if (preferences == null) {
            preferences = parentWebView.getPreferences();
        }
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        // Cordova's engine keeps the client as given. The wrapper lets an intercepted back key be
        // taken before CordovaWebView's own key handling sees it.
        this.client = new InterceptingClient(client);
        this.resourceApi = resourceApi;
        this.pluginManager = pluginManager;
        this.nativeToJsMessageQueue = nativeToJsMessageQueue;
        webView.init(this, cordova);

        initWebViewSettings();

        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.OnlineEventsBridgeMode(
                new NativeToJsMessageQueue.OnlineEventsBridgeMode.OnlineEventsBridgeModeDelegate() {
                    @Override
                    public void setNetworkAvailable(boolean value) {
                        // may come after destroy()
                        if (webView != null) {
                            webView.setNetworkAvailable(value);
                        }
                    }

                    @Override
                    public void runOnUiThread(Runnable r) {
                        SystemWebViewEngine.this.cordova.getActivity().runOnUiThread(r);
                    }
                }));
        nativeToJsMessageQueue.addBridgeMode(new NativeToJsMessageQueue.EvalBridgeMode(this, cordova));
        bridge = new CordovaBridge(pluginManager, nativeToJsMessageQueue);
        exposeJsInterface(webView, bridge);
    }

    /**
     * While intercept is on, the back key goes to listener (once, on release) instead of Cordova's
     * and the activity's back handling.
     */
    public void setInterceptBack(boolean intercept, onBackKeyListener listener) {
        interceptBack = intercept;
        backKeyListener = listener;
    }

    /** True when the event is a back key taken by the interception (and handed to the listener). */
    public boolean interceptBackKey(KeyEvent event) {
        if (!interceptBack || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // DOWN and UP are both consumed, so neither reaches other handlers. The listener runs once
        // per press, on UP, and a null listener swallows the key silently.
        if (event.getAction() == KeyEvent.ACTION_UP && backKeyListener != null) {
            backKeyListener.onBackKeyDown();
        }
        return true;
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return parentWebView;
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        return cookieManager;
    }

    @Override
    public View getView() {
        return webView;
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    private void initWebViewSettings() {
        webView.setInitialScale(0);
        webView.setVerticalScrollBarEnabled(false);
        // Enable JavaScript
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        LOG.d(TAG, "CordovaWebView is running on device made by: " + android.os.Build.MANUFACTURER);

        // We don't save any form data in the application
        settings.setSaveFormData(false);

        if (preferences.getBoolean("AndroidInsecureFileModeEnabled", false)) {
            // deprecated, kept for compatibility as Cordova does
            LOG.d(TAG, "Enabled insecure file access");
            settings.setAllowFileAccess(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        settings.setMediaPlaybackRequiresUserGesture(false);

        String databasePath = webView.getContext().getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabaseEnabled(true);

        // Debug builds allow remote debugging of the web content
        ApplicationInfo appInfo = webView.getContext().getApplicationContext().getApplicationInfo();
        if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            enableRemoteDebugging();
        }

        settings.setGeolocationDatabasePath(databasePath);

        // Enable DOM storage
        settings.setDomStorageEnabled(true);

        // Enable built-in geolocation
        settings.setGeolocationEnabled(true);

        String defaultUserAgent = settings.getUserAgentString();
        String overrideUserAgent = preferences.getString("OverrideUserAgent", null);
        if (overrideUserAgent != null) {
            settings.setUserAgentString(overrideUserAgent);
        } else {
            String appendUserAgent = preferences.getString("AppendUserAgent", null);
            if (appendUserAgent != null) {
                settings.setUserAgentString(defaultUserAgent + " " + appendUserAgent);
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    settings.getUserAgentString();
                }
            };
            webView.getContext().registerReceiver(this.receiver, intentFilter);
        }
    }

    private void enableRemoteDebugging() {
        try {
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (IllegalArgumentException e) {
            LOG.d(TAG, "Cannot turn on remote web debugging");
            e.printStackTrace();
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private static void exposeJsInterface(WebView webView, CordovaBridge bridge) {
        SystemExposedJsApi exposedJsApi = new SystemExposedJsApi(bridge);
        webView.addJavascriptInterface(exposedJsApi, "_cordovaNative");
    }

    /** Load the url into the webview. */
    @Override
    public void loadUrl(final String url, boolean clearNavigationStack) {
        webView.loadUrl(url);
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    /**
     * Go to previous page in history.
     *
     * @return true if we went back, false if we are already at top
     */
    @Override
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void setPaused(boolean value) {
        if (value) {
            webView.onPause();
            webView.pauseTimers();
        } else {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void destroy() {
        webView.chromeClient.destroyLastDialog();
        webView.destroy();
        // unregister the receiver
        if (receiver != null) {
            try {
                webView.getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                LOG.e(TAG, "Error unregistering configuration receiver: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback);
    }

    /**
     * CordovaWebView's client, with the back key taken first while interception is on
     * (SystemWebView hands its key events to the engine's client).
     */
    private final class InterceptingClient implements CordovaWebViewEngine.Client {
        private final CordovaWebViewEngine.Client target;

        InterceptingClient(CordovaWebViewEngine.Client target) {
            this.target = target;
        }

        @Override
        public Boolean onDispatchKeyEvent(KeyEvent event) {
            if (interceptBackKey(event)) {
                return Boolean.TRUE;
            }
            return target.onDispatchKeyEvent(event);
        }

        @Override
        public void clearLoadTimeoutTimer() {
            target.clearLoadTimeoutTimer();
        }

        @Override
        public void onPageStarted(String newUrl) {
            target.onPageStarted(newUrl);
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            target.onReceivedError(errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinishedLoading(String url) {
            target.onPageFinishedLoading(url);
        }

        @Override
        public boolean onNavigationAttempt(String url) {
            return target.onNavigationAttempt(url);
        }
    }
}
