// Stand-in for OkGo's PUT request (com.lzy.okgo.request, not served by any registry).
package com.lzy.okgo.request;

public class PutRequest<T> extends Request<T, PutRequest<T>> {
    public PutRequest(String url) {
        super("PUT", url);
    }
}
