/*
 * Wraps one shared Gson so callers get null instead of an exception when the text doesn't parse.
 */
package com.iflytek.mobilex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Objects to and from JSON, over Gson: a field's name is its JSON key.
 */
public class JsonUtil {

    /**
     * Gson instances are thread-safe, so one serves all calls.
     */
    private static final Gson GSON = new Gson();

    /**
     * @return null when the text is not JSON of that shape
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * @return the JSON object, or null when the text is not one
     */
    public static JsonObject parseJsonObject(String json) {
        try {
            // getAsJsonObject throws IllegalStateException for an array or a primitive, so [1]
            // also gives null.
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
