package com.iflytek.mobilex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON to objects over Gson
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * @return the object, or null when the JSON does not fit the class
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
