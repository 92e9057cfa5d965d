package com.okhttplib;

/**
 * Small replacement for the okhttplib result holder: the result code of a request and its
 * detail text.
 */
public class HttpInfo {

    public static final int SUCCESSFULLY = 1;
    public static final int NET_FAILURE = 2;
    public static final int SERVER_FAILURE = 3;

    private final int retCode;
    private final String retDetail;

    public HttpInfo(int retCode, String retDetail) {
        this.retCode = retCode;
        this.retDetail = retDetail;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getRetDetail() {
        return retDetail;
    }
}
