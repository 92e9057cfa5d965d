/*
 * Immutable holder for what ResponseUtil extracts from an OkHttp response: the status code and
 * phrase, the content type text, merged headers, the charset and the raw body bytes.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * A gateway response; the body is never null
 */
public class ApiResponse {

    private final int statusCode;
    private final String statusReasonPhrase;
    private final String contentType;
    /**
     * ResponseUtil builds this as a LinkedHashMap with one entry per header name.
     */
    private final Map<String, String> headers;
    private final Charset charset;
    /**
     * The same array is stored and returned, so a caller that changes it changes the response.
     */
    private final byte[] body;

    public ApiResponse(int statusCode, String statusReasonPhrase, String contentType, Map<String, String> headers,
                       Charset charset, byte[] body) {
        this.statusCode = statusCode;
        this.statusReasonPhrase = statusReasonPhrase;
        this.contentType = contentType;
        this.headers = headers;
        this.charset = charset;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusReasonPhrase() {
        return statusReasonPhrase;
    }

    public String getContentType() {
        // Null when the response carries no content type.
        return contentType;
    }

    /**
     * Each header's values, joined with ","
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The content type's charset, or null
     */
    public Charset getCharset() {
        return charset;
    }

    public byte[] getBody() {
        return body;
    }
}
