// Stand-in for JsBridge's default handler (com.github.lzyzsd.jsbridge, not served by any
// registry): takes the page's calls that name no registered handler and answers them with no
// data, so the page's callback still runs.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // Answers null, where JsBridge's own DefaultHandler answers a fixed text.
            function.onCallBack(null);
        }
    }
}
