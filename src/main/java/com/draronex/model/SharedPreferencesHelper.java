package com.draronex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.draronex.ad10.MainApplication;

/**
 * Key/value store in its own preferences file, for the adapter state (PLUGIN_MODEL, SERIALNO,
 * DEVICE_VERSION, VCI_VERSION, BING_CODE, UTC_TIME, isCancelSyncTravel). get returns the value
 * with the type of the default.
 */
public class SharedPreferencesHelper {

    private static final String FILE_NAME = "share_data";
    private static SharedPreferencesHelper instance;
    private final SharedPreferences preferences;

    private SharedPreferencesHelper() {
        // Application context, so the singleton keeps no activity alive.
        preferences = MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesHelper getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesHelper();
        }
        return instance;
    }

    /**
     * Stores a Boolean as a boolean and anything else as its text; null removes the key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Numbers become text: put("k", 5) then get("k", 0) returns the String "5", not an
            // Integer.
            editor.putString(key, value.toString());
        }
        // apply writes to disk in the background; a get right after already sees the new value.
        editor.apply();
    }

    public Object get(String key, Object defaultObject) {
        if (defaultObject instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultObject);
        }
        // A key stored as boolean, read with a non-Boolean default, throws ClassCastException.
        return preferences.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
