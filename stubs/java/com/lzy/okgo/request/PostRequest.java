// Stand-in for OkGo's POST request (com.lzy.okgo.request, not served by any registry).
package com.lzy.okgo.request;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super("POST", url);
    }
}
