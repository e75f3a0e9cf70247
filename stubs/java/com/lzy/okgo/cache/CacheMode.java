// Stand-in for OkGo's cache mode (com.lzy.okgo.cache, not served by any registry). The app only
// asks for NO_CACHE, which is what every request of this replacement does.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
