package com.tencent.sonic.sdk;

/**
 * Stand-in for VasSonic's SonicSession: when its bound client is ready it hands the URL to the
 * client to load; no cache or local server is involved.
 */
public class SonicSession {
    private final String url;
    private final SonicSessionConfig config;
    private SonicSessionClient client;

    SonicSession(String url, SonicSessionConfig config) {
        this.url = url;
        this.config = config;
    }

    public boolean bindClient(SonicSessionClient client) {
        if (this.client != null) {
            return false;
        }
        this.client = client;
        client.bindSession(this);
        return true;
    }

    /**
     * Unlike VasSonic, this serves no cached or preloaded content and only passes the URL to
     * loadUrl.
     */
    boolean onClientReady() {
        if (client == null) {
            return false;
        }
        client.loadUrl(url, null);
        return true;
    }

    public void destroy() {
        client = null;
    }
}
