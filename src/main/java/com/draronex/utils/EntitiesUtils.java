package com.draronex.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a plain entity into a column/value map for DBManage.insert.
 */
public class EntitiesUtils {

    /**
     * Takes the object's own instance fields of primitive, boxed or String type, each as its
     * String.valueOf text (null stays null). Collections and nested objects are skipped, since
     * they go to their own tables. A field named "_id" (the server id) is left out: SQLite column
     * names ignore case, so it would fall on the "_ID" column that holds the trip id.
     */
    public Map<String, String> get(Object o) throws IllegalAccessException {
        Map<String, String> map = new HashMap<>();
        if (o == null) {
            return map;
        }
        // Declared fields only: fields a superclass holds are not stored.
        for (Field field : o.getClass().getDeclaredFields()) {
            // Static constants and synthetic fields, such as an inner class's outer reference, are
            // not row data.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            if ("_id".equals(field.getName()) || !isSimpleType(field.getType())) {
                continue;
            }
            // Entity fields are private. Example: an unset Route gives {latitude: "0.0",
            // longitude: "0.0"}.
            field.setAccessible(true);
            Object value = field.get(o);
            map.put(field.getName(), value == null ? null : String.valueOf(value));
        }
        return map;
    }

    private boolean isSimpleType(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
                || type == Float.class || type == Double.class || type == Boolean.class
                || type == Short.class || type == Byte.class || type == Character.class;
    }
}
