package com.iflytek.mobilex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Objects to and from JSON, over Gson: a field's name is its JSON key.
 */
public class JsonUtil {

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
}
