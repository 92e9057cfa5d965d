/*
 * Copies an OkHttp response into an ApiResponse, merging repeated headers into one comma-joined
 * value per name.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

public class ResponseUtil {

    /**
     * A response whose body is not read yet: reads it
     */
    public static ApiResponse parseToApiResponse(Response response) throws IOException {
        // Reads the whole body into memory. An OkHttp body can be read only once, so use the
        // two-argument form if the body has already been consumed.
        return parseToApiResponse(response, response.body().bytes());
    }

    public static ApiResponse parseToApiResponse(Response response, byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : response.headers().names()) {
            StringBuilder values = new StringBuilder();
            for (String value : response.headers(name)) {
                // Two values "a=1" and "b=2" under one name become "a=1,b=2".
                values.append(values.length() == 0 ? "" : ",").append(value);
            }
            headers.put(name, values.toString());
        }
        MediaType type = response.body().contentType();
        // Without a content type, both the type text and the charset are null.
        return new ApiResponse(response.code(), response.message(), type == null ? null : type.toString(), headers,
                type == null ? null : type.charset(), body);
    }
}
