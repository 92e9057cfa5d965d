package com.danikula.videocache;

import java.io.File;

/**
 * Replacement for AndroidVideoCache's CacheListener (the library is not on Maven Central).
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
