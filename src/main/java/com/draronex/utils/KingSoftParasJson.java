package com.draronex.utils;

import com.google.gson.Gson;

public class KingSoftParasJson {

    /**
     * Parses json with Gson; null or unparsable text gives null.
     */
    public static <T> T getObjectByJson(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // Malformed text makes Gson throw JsonSyntaxException, which becomes null here like a
            // null input.
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
