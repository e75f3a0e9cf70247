// Stand-in for JsBridge's handler (com.github.lzyzsd.jsbridge, not served by any registry): Java
// code that a page calls by name; it answers through function.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
