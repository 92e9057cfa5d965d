/*
 * Copies a ResponseData's code, message and result into a plain object, so the page receives
 * exactly those three fields.
 */
package com.iflytek.plugin.route;

import com.google.gson.JsonElement;
import com.iflytek.mobilex.uniform.domain.ResponseData;

/**
 * 路由结果, sent to the page as JSON: {code, message, result}
 */
public class LaterResponse {

    private String code;
    private String message;
    private JsonElement result;

    public static LaterResponse format(ResponseData data) {
        LaterResponse response = new LaterResponse();
        response.code = data.getCode();
        response.message = data.getMessage();
        // The result stays a JsonElement, so any JSON shape passes through without being
        // converted.
        response.result = data.getResult();
        return response;
    }
}
