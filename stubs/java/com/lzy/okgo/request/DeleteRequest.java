// Stand-in for OkGo's DELETE request (com.lzy.okgo.request, not served by any registry).
package com.lzy.okgo.request;

public class DeleteRequest<T> extends Request<T, DeleteRequest<T>> {
    public DeleteRequest(String url) {
        super("DELETE", url);
    }
}
