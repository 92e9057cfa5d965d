package com.tencent.smtt.sdk;

/**
 * Stand-in for the Tencent X5 CookieManager: hands on to the system
 * {@link android.webkit.CookieManager}.
 */
public class CookieManager {

    private static final CookieManager INSTANCE = new CookieManager();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, accept);
    }
}
