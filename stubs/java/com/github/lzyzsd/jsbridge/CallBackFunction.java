// Stand-in for JsBridge's answer callback (com.github.lzyzsd.jsbridge, not served by any
// registry): receives the other side's answer to a call.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
