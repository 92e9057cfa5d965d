package com.danikula.videocache;

import android.content.Context;

/**
 * Replacement for AndroidVideoCache's HttpProxyCacheServer (the library is not on Maven Central):
 * no local proxy and no cache, so the player reads the URL itself and there is no cache progress
 * to report to listeners.
 */
public class HttpProxyCacheServer {

    public HttpProxyCacheServer(Context context) {
    }

    /**
     * Gives the URL back unchanged, where the library's server gives a local proxy address or the
     * cached file.
     */
    public String getProxyUrl(String url) {
        return url;
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
    }

    public void unregisterCacheListener(CacheListener cacheListener) {
    }
}
