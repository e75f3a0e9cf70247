/*
 * Key-value cache backed by one private SharedPreferences file named "ACache". The first call to
 * get stores the preferences from its Context in a static field and creates one shared instance;
 * every other method reads through that field, so get must run first. Strings and JSON are stored
 * as text. Serializable objects become Java serialization bytes, are mapped to a string and
 * URL-encoded, and getAsObject undoes exactly those steps in reverse order.
 */
package com.draronex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACache {

    /**
     * Assigned only while null, so a later get with a different Context keeps the preferences of
     * the first Context.
     */
    private static SharedPreferences preferences;
    private static ACache cache;

    public static ACache get(Context ctx) {
        if (preferences == null) {
            preferences = ctx.getSharedPreferences("ACache", Context.MODE_PRIVATE);
        }
        if (cache == null) {
            cache = new ACache();
        }
        return cache;
    }

    public void put(String key, String value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // 提交数据 commit 要等到数据写入后 才能返回，disk速度慢可能会出现ANR
        // 而apply是立即写入内存而异步写入disk则没有ANR问题
        editor.apply();
    }

    public void put(String key, String value, int expiration) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void put(String key, Serializable value) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            // ISO-8859-1 maps each byte to one char of the same value, so the bytes survive the
            // round trip; URL-encoding then turns them into plain ASCII text for storage.
            String objectVal = new String(baos.toString("ISO-8859-1"));
            objectVal = URLEncoder.encode(objectVal, "UTF-8");
            // If serialization throws, the catch skips the write, leaving any earlier value under
            // the key.
            if (!TextUtils.isEmpty(objectVal)){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, objectVal);
                editor.apply();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stored as plain text, so getAsString returns the JSON text and the getAsJSON methods
     * re-parse it; a null value throws NullPointerException on toString.
     */
    public void put(String key, JSONObject value) {
        String valString = value.toString();
        put(key, valString);
    }

    public void put(String key, JSONArray value) {
        String valString = value.toString();
        put(key, valString);
    }

    public String getAsString(String key) {
        return preferences.getString(key,null);
    }

    public Object getAsObject(String key) {
        Object ret = null;
        // A missing key gives "", which decodes to an empty stream; ObjectInputStream then fails
        // reading its stream header and the catch returns null, the same result as a corrupt value
        // or a class that cannot be found.
        String objectStr = preferences.getString(key, "");
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            ret = URLDecoder.decode(objectStr, "UTF-8");
            // Must use the same charset as put so that each char becomes its original byte again.
            bais = new ByteArrayInputStream(((String) ret)
                    .getBytes("ISO-8859-1"));
            ois = new ObjectInputStream(bais);
            ret = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public JSONArray getAsJSONArray(String key) {
        String jsonString = getAsString(key);
        JSONArray obj = null;
        // Missing or empty entries return null before parsing; text that is not a JSON array also
        // ends as null after the stack trace is printed.
        if (TextUtils.isEmpty(jsonString))
            return null;
        try {
            obj = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public JSONObject getAsJSONObject(String key) {
        String jsonString = getAsString(key);
        JSONObject obj = null;
        if (TextUtils.isEmpty(jsonString))
            return null;
        try {
            obj = new JSONObject(jsonString);
        } catch (JSONException e) {
            //如果acache存的值不是jsonObject，就会爆出异常
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Every value type shares one key space, so this drops whatever was stored under the key,
     * whichever put wrote it.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

}
