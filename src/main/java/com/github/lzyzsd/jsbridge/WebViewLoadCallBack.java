/*
 * Two hooks a caller invokes when a load starts and finishes.
 */
package com.github.lzyzsd.jsbridge;

public interface WebViewLoadCallBack {
    void loadStart();

    void loadFinish();
}
