/*
 * Keeps one trip string under the fixed key "info" in the MMKV file with ID "trip.txt", through
 * one lazily created shared instance.
 */
package com.peldatix.memcache;

public class MyTripCache {
    private MemFileCache mMemFileCache;
    private static MyTripCache instance = null;

    private MyTripCache(){
        mMemFileCache = new MemFileCache("trip.txt");
    }

    /**
     * The lock is taken only while instance is still null, and the inner check keeps a second
     * thread from building another one.
     */
    public static MyTripCache getInstance(){
        if(null == instance) {
            synchronized (MyTripCache.class) {
                if (null == instance) {
                    instance = new MyTripCache();
                }
            }
        }
        return instance;
    }

    public void writeData(String strData) {
        mMemFileCache.putString("info", strData);
    }

    public String readData() {
        // Returns "" when nothing is stored, because the default comes back for an absent key.
        return mMemFileCache.getString("info", "");
    }

    public void deleteData() {
        mMemFileCache.removeKey("info");
    }
}
