package com.draronex.utils;

public class StringUtils {

    /**
     * True for null, an empty or blank string, and the text "null" that JSONObject.getString
     * returns for a JSON null.
     */
    public static boolean isNull(String str) {
        if (str == null) {
            return true;
        }
        // Surrounding whitespace is ignored, so " null " counts too; "NULL" does not.
        String s = str.trim();
        return s.length() == 0 || s.equals("null");
    }
}
