package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the Tencent X5 WebResourceResponse (the members callers use).
 */
public class WebResourceResponse {
    private final int statusCode;
    private final String reasonPhrase;

    /**
     * The X5 class is built from a MIME type, an encoding and a data stream; this one holds only a
     * status and a reason.
     */
    public WebResourceResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
