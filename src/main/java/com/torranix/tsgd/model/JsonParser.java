/*
 * Turns JSON text into an instance of the given class with one shared Gson, returning null instead
 * of throwing when the text is malformed.
 */
package com.torranix.tsgd.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonParser {
    private static final Gson gson = new Gson();

    /**
     * 解析失败返回 null
     */
    public static <T> T parserJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
