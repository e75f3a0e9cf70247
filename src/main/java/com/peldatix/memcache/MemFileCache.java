/*
 * Wraps one MMKV key-value file, opened in multi-process mode under a caller-given ID, behind
 * typed put and get methods. Scalars and byte arrays go through putInner and getInner, which pick
 * the MMKV encode or decode overload from the runtime type of the value or of the default.
 * Primitive and string arrays are boxed into a List and stored as a BaseArrayParcelable, and
 * string maps as HashmapParcelable or HashmapArrayParcelable, so each getter must match the put
 * that wrote the key. The static initialize must run before any instance is built, and exit is the
 * matching process-wide shutdown. When the handle is null, writes return false and reads return
 * their default or null.
 */
package com.peldatix.memcache;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.draronex.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MemFileCache {
    private static final String TAG = "MemFileCache";
    /**
     * The one handle every method uses; it stays null if mmkvWithID gave nothing back, and each
     * method checks it first so a failed open never throws.
     */
    private MMKV mMMKV;

    /**
     * Sets up MMKV for the whole process and must come before any constructor call. The version is
     * only logged, and "unknow" is logged when the library reports an empty one.
     */
    public static void initialize(Context context) {
        MMKV.initialize(context);
        String version = MMKV.version();
        LogUtil.d(TAG, "mmkv version:" + (TextUtils.isEmpty(version) ? "unknow" : version));
    }

    /**
     * Shuts MMKV down for the whole process, not only for one instance's file.
     */
    public static void exit() {
        MMKV.onExit();
    }

    /**
     * The same strMapId opens the same file, so instances or processes built with one ID share
     * every key.
     */
    public MemFileCache(String strMapId) {
        mMMKV = MMKV.mmkvWithID(strMapId, MMKV.MULTI_PROCESS_MODE);
        if (mMMKV == null) {
            LogUtil.i(TAG, "it can not create MMKV!!!");
        }
    }

    //************ put *******************
    public boolean putBool(String key, boolean bVal) {
        return putInner(key, bVal);
    }

    /**
     * A null array returns false and leaves any stored value in place, while an empty array stores
     * an empty list. The loop autoboxes each element so putArrayInner can take one List type for
     * all array puts.
     */
    public boolean putBool(String key, boolean []vals) {
        if (vals == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i]);
        }
        return putArrayInner(key, list);
    }

    public boolean putInt(String key, int iVal) {
        return putInner(key, iVal);
    }

    /**
     * Same boxing and null rule as the boolean array put; the int array overloads of getInt read
     * it back.
     */
    public boolean putInt(String key, int []vals) {
        if (vals == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i]);
        }
        return putArrayInner(key, list);
    }

    public boolean putLong(String key, long lVal) {
        return putInner(key, lVal);
    }

    public boolean putLong(String key, long[] vals) {
        if (vals == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i]);
        }
        return putArrayInner(key, list);
    }

    public boolean putFloat(String key, float fVal) {
        return putInner(key, fVal);
    }

    public boolean putFloat(String key, float[] vals) {
        if (vals == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i]);
        }
        return putArrayInner(key, list);
    }

    public boolean putDouble(String key, double dVal) {
        return putInner(key, dVal);
    }

    public boolean putDouble(String key, double[] vals) {
        if (vals == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i]);
        }
        return putArrayInner(key, list);
    }

    /**
     * A null strVal fails every instanceof test in putInner, so it deletes the key and returns
     * false instead of storing null.
     */
    public boolean putString(String key, String strVal) {
        return putInner(key, strVal);
    }

    public boolean putString(String key, String[] vals) {
        if (vals == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i]);
        }
        return putArrayInner(key, list);
    }

    /**
     * As with putString, a null array deletes the key and returns false.
     */
    public boolean putByte(String key, byte []bytes) {
        return putInner(key, bytes);
    }

    /**
     * Unlike the scalar puts, a null set returns false and does not delete the existing value.
     */
    public boolean putSetString(String key, Set<String> set) {
        if ((mMMKV == null) || (set == null)) {
            return false;
        }
        return mMMKV.encode(key, set);
    }

    /**
     * The map is stored as one HashmapParcelable, so only getHashmap(String, HashMap) reads it
     * back.
     */
    public boolean putMap(String key, HashMap<String,String> map) {
        if ((mMMKV == null) || (map == null)) {
            return false;
        }
        HashmapParcelable hashmapParcelable = new HashmapParcelable(map);
        return mMMKV.encode(key, hashmapParcelable);
    }

    /**
     * The list is stored as a HashmapArrayParcelable, which only the one-argument getHashmap
     * decodes.
     */
    public boolean putMap(String key, List<HashMap<String,String>> map) {
        if ((mMMKV == null) || (map == null)) {
            return false;
        }
        HashmapArrayParcelable hashmapParcelable = new HashmapArrayParcelable(map);
        return mMMKV.encode(key, hashmapParcelable);
    }

    public boolean putParcelable(String key, Parcelable parcelable) {
        if ((mMMKV == null) || (parcelable == null)) {
            return false;
        }
        return mMMKV.encode(key, parcelable);
    }
    /**
     * False also when the handle is null, so a false result does not prove the key is absent from
     * the file.
     */
    public boolean isContainKey(String key) {
        if (mMMKV != null) {
            return  mMMKV.containsKey(key);
        } else {
            return false;
        }
    }

    public void removeKey(String key) {
        if (mMMKV != null) {
            mMMKV.removeValueForKey(key);
        }
    }

    public void removeKeys(String[] keys) {
        if (mMMKV != null) {
            mMMKV.removeValuesForKeys(keys);
        }
    }

    public void removeAll() {
        if (mMMKV != null) {
            mMMKV.clearAll();
        }
    }

    /**
     * Null when the handle is missing, which callers must tell apart from an empty array.
     */
    public String[] getAllKeys() {
        if (mMMKV != null) {
            return mMMKV.allKeys();
        }
        return null;
    }

    /**
     * The boxed default is a Boolean, so getInner picks decodeBool; the default also comes back
     * when the key is absent.
     */
    public boolean getBool(String key, boolean defaultValue) {
        return (boolean)getInner(key, defaultValue);
    }

    /**
     * Null when the key is absent or holds no BaseArrayParcelable. Each element is unboxed by
     * cast, so the key must have been written by the boolean array put, or the cast throws
     * ClassCastException.
     */
    public boolean[] getBool(String key) {
        List<Object> list = getArrayInner(key);
        if (list == null) {
            return null;
        }
        boolean vals[] = new boolean[list.size()];
        int i = 0;
        for (Object object: list) {
            vals[i] = (boolean)object;
            i++;
        }
        return vals;
    }

    /**
     * An Integer default routes getInner to decodeInt, and the result is unboxed back to int.
     */
    public int getInt(String key, int defaultValue) {
        return (int)getInner(key, defaultValue);
    }

    /**
     * Same null and cast rules as the boolean array getter, with int elements.
     */
    public int[] getInt(String key) {
        List<Object> list = getArrayInner(key);
        if (list == null) {
            return null;
        }
        int vals[] = new int[list.size()];
        int i = 0;
        for (Object object: list) {
            vals[i] = (int)object;
            i++;
        }
        return vals;
    }

    public long getLong(String key, long defaultValue) {
        return (long)getInner(key, defaultValue);
    }

    /**
     * Same null and cast rules as the boolean array getter, with long elements.
     */
    public long[] getLong(String key) {
        List<Object> list = getArrayInner(key);
        if (list == null) {
            return null;
        }
        long vals[] = new long[list.size()];
        int i = 0;
        for (Object object: list) {
            vals[i] = (long)object;
            i++;
        }
        return vals;
    }

    public float getFloat(String key, float defaultValue) {
        return (float)getInner(key, defaultValue);
    }

    /**
     * Same null and cast rules as the boolean array getter, with float elements.
     */
    public float[] getFloat(String key) {
        List<Object> list = getArrayInner(key);
        if (list == null) {
            return null;
        }
        float vals[] = new float[list.size()];
        int i = 0;
        for (Object object: list) {
            vals[i] = (float)object;
            i++;
        }
        return vals;
    }

    public double getDouble(String key, double defaultValue) {
        return (double)getInner(key, defaultValue);
    }

    /**
     * Same null and cast rules as the boolean array getter, with double elements.
     */
    public double[] getDouble(String key) {
        List<Object> list = getArrayInner(key);
        if (list == null) {
            return null;
        }
        double vals[] = new double[list.size()];
        int i = 0;
        for (Object object: list) {
            vals[i] = (double)object;
            i++;
        }
        return vals;
    }

    public String getString(String key, String defaultValue) {
        // A null default would match no branch in getInner and fall into the branch that deletes
        // the key, so it is swapped for "" first; this also means the method never returns the
        // caller's null.
        if (defaultValue == null) {
            defaultValue = "";
        }
        return (String)getInner(key, defaultValue);
    }

    /**
     * Elements are cast to String, so the key must come from the String array put.
     */
    public String[] getString(String key) {
        List<Object> list = getArrayInner(key);
        if (list == null) {
            return null;
        }
        String vals[] = new String[list.size()];
        int i = 0;
        for (Object object: list) {
            vals[i] = (String)object;
            i++;
        }
        return vals;
    }

    public byte[] getBytes(String key) {
        // The empty array is what makes getInner choose decodeBytes, and it is returned when the
        // key is absent.
        return (byte[])getInner(key, new byte[0]);
    }

    /**
     * Returns defValues unchanged when the handle is missing, without touching the file.
     */
    public Set<String> getSetString(String key, Set<String> defValues) {
        if (mMMKV != null) {
            return mMMKV.decodeStringSet(key, defValues);
        }
        return defValues;
    }

    /**
     * Returns defaultValues when the handle is null or no HashmapParcelable decodes under the key.
     */
    public HashMap<String, String> getHashmap(String key, HashMap<String,String> defaultValues) {
        HashmapParcelable hashmapParcelable;
        if (mMMKV != null) {
            hashmapParcelable  = mMMKV.decodeParcelable(key, HashmapParcelable.class);
            if (hashmapParcelable != null) {
                return hashmapParcelable.getMap();
            }
        }
        return defaultValues;
    }

    /**
     * Null, not an empty list, when nothing decodes as a HashmapArrayParcelable under the key.
     */
    public List<HashMap<String, String>> getHashmap(String key) {
        HashmapArrayParcelable hashmapParcelable;
        if (mMMKV != null) {
            hashmapParcelable  = mMMKV.decodeParcelable(key, HashmapArrayParcelable.class);
            if (hashmapParcelable != null) {
                return hashmapParcelable.getMapList();
            }
        }
        return null;
    }

    /**
     * The caller's class tells decodeParcelable what to rebuild; null when the handle is missing.
     */
    public<T extends Parcelable> T getParcelable(String key, Class<T> tClass) {
        if (mMMKV != null) {
            return mMMKV.decodeParcelable(key, tClass);
        }
        return null;
    }

    /**
     * Dispatches on the runtime type and casts back to the primitive so the matching encode
     * overload runs; for example putInt boxes 5 to Integer, the Integer branch unboxes it and
     * calls encode(key, int). Any other type, null included, removes the key and returns false, so
     * a bad value never leaves an old one behind.
     */
    private boolean putInner(String key, Object object) {
        if (mMMKV == null) {
            LogUtil.i(TAG, "MMKV is null");
            return false;
        }

        if (object instanceof Boolean) {
            return mMMKV.encode(key, (boolean)object);
        } else if (object instanceof Integer) {
            return mMMKV.encode(key, (int)object);
        } else if (object instanceof Long) {
            return mMMKV.encode(key, (long)object);
        } else if (object instanceof Float) {
            return mMMKV.encode(key, (float)object);
        } else if (object instanceof Double) {
            return mMMKV.encode(key, (double)object);
        } else if (object instanceof String) {
            return mMMKV.encode(key, (String)object);
        } else if (object instanceof byte[]) {
            return mMMKV.encode(key, (byte[])object);
        } else {
            mMMKV.removeValueForKey(key);
            return false;
        }
    }

    /**
     * Wraps the boxed list in a BaseArrayParcelable; false when the handle or list is null.
     */
    private boolean putArrayInner(String key, List<Object> list) {
        if ((mMMKV != null) && (list != null)) {
            BaseArrayParcelable baseArrayParcelable = new BaseArrayParcelable(list);
            return mMMKV.encode(key, baseArrayParcelable);
        }
        return false;
    }

    /**
     * Mirrors putInner: the default's runtime type decides which decode call runs, so it must
     * match the type the key was written with. An unmatched default deletes the key and is
     * returned as is.
     */
    private Object getInner(String key, Object defaultValue) {
        if (mMMKV == null) {
            LogUtil.i(TAG, "MMKV is null");
            return defaultValue;
        }

        if (defaultValue instanceof Boolean) {
            return mMMKV.decodeBool(key, (boolean)defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mMMKV.decodeInt(key, (int)defaultValue);
        } else if (defaultValue instanceof Long) {
            return mMMKV.decodeLong(key, (long)defaultValue);
        } else if (defaultValue instanceof Float) {
            return mMMKV.decodeFloat(key, (float)defaultValue);
        } else if (defaultValue instanceof Double) {
            return mMMKV.decodeDouble(key, (double)defaultValue);
        } else if (defaultValue instanceof String) {
            return mMMKV.decodeString(key, (String)defaultValue);
        } else if (defaultValue instanceof byte[]) {
            return mMMKV.decodeBytes(key, (byte[])defaultValue);
        } else {
            mMMKV.removeValueForKey(key);
            return defaultValue;
        }
    }

    /**
     * Null when the handle is missing or no BaseArrayParcelable decodes under the key; the typed
     * array getters pass that null on as their own result.
     */
    private List<Object> getArrayInner(String key) {
        BaseArrayParcelable baseArrayParcelable;
        if (mMMKV != null) {
            baseArrayParcelable  = mMMKV.decodeParcelable(key, BaseArrayParcelable.class);
            if (baseArrayParcelable != null) {
                return baseArrayParcelable.getArray();
            }
        }
        return null;
    }

}
