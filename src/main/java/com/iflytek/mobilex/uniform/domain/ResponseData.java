/*
 * Read-only reply that Gson fills from the server's JSON by field name; result stays a JsonElement
 * so each caller parses it for its own method.
 */
package com.iflytek.mobilex.uniform.domain;

import com.google.gson.JsonElement;

/**
 * The uniform server's answer: a result code and message, and the method's result
 */
public class ResponseData {

    private String code;
    private String message;
    private JsonElement result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getResult() {
        return result;
    }
}
