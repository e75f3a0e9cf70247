/*
 * Wraps a list and lets Parcel's generic list writer tag each element with its type, so reading it
 * back gives the same element types. The list passed in is stored as given, and getArray returns
 * that same list.
 */
package com.peldatix.memcache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of boxed primitives and strings in parcel form, so MemFileCache can keep arrays in MMKV.
 * Each value keeps its type.
 */
public class BaseArrayParcelable implements Parcelable {
    private final List<Object> array;

    public BaseArrayParcelable(List<Object> array) {
        this.array = array;
    }

    protected BaseArrayParcelable(Parcel in) {
        array = new ArrayList<>();
        // Reading always fills a new ArrayList, whatever list type was written.
        in.readList(array, BaseArrayParcelable.class.getClassLoader());
    }

    public List<Object> getArray() {
        return array;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element must be a type Parcel can encode; any other type fails at write time.
        dest.writeList(array);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BaseArrayParcelable> CREATOR = new Creator<BaseArrayParcelable>() {
        @Override
        public BaseArrayParcelable createFromParcel(Parcel in) {
            return new BaseArrayParcelable(in);
        }

        @Override
        public BaseArrayParcelable[] newArray(int size) {
            return new BaseArrayParcelable[size];
        }
    };
}
