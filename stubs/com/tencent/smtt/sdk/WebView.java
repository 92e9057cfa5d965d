package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for the Tencent X5 web core's WebView: the system {@link android.webkit.WebView}
 * under the X5 API. No X5 core is loaded; pages render in the system WebView.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client == null ? null : client.toSystemClient(this));
    }
}
