/*
 * Parcels one string map with a hand-written layout: an int size, then key and value strings in
 * turn. The static writeMap and readMap hold that layout. HashmapArrayParcelable also uses them,
 * so both classes stay in step only through these two methods.
 */
package com.peldatix.memcache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A string map in parcel form, so MemFileCache can keep it in MMKV.
 */
public class HashmapParcelable implements Parcelable {
    private final HashMap<String, String> map;

    public HashmapParcelable(HashMap<String, String> map) {
        this.map = map;
    }

    protected HashmapParcelable(Parcel in) {
        // Reading builds a new HashMap; on the writing side the caller's map is kept as given.
        map = readMap(in);
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    /** Writes the size, then each key and value. */
    static void writeMap(Parcel dest, HashMap<String, String> map) {
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // writeString accepts null, so a null key or value comes back as null after reading.
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    static HashMap<String, String> readMap(Parcel in) {
        int size = in.readInt();
        // A size of 2 reads four strings, key then value twice; the HashMap does not keep the
        // written order.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            map.put(key, in.readString());
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeMap(dest, map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HashmapParcelable> CREATOR = new Creator<HashmapParcelable>() {
        @Override
        public HashmapParcelable createFromParcel(Parcel in) {
            return new HashmapParcelable(in);
        }

        @Override
        public HashmapParcelable[] newArray(int size) {
            return new HashmapParcelable[size];
        }
    };
}
