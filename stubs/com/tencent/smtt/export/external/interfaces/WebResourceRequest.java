package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

/**
 * Stand-in for the Tencent X5 WebResourceRequest (the members callers use).
 */
public interface WebResourceRequest {
    boolean isForMainFrame();

    Uri getUrl();
}
