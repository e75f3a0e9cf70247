// Stand-in for OkGo's GET request (com.lzy.okgo.request, not served by any registry).
package com.lzy.okgo.request;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super("GET", url);
    }
}
