/*
 * Parcels a list of string maps as a count followed by each map in HashmapParcelable's layout, and
 * reads them back in the same order. Writing and reading both go through writeMap and readMap, so
 * any change to that layout changes this format too.
 */
package com.peldatix.memcache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of string maps in parcel form, so MemFileCache can keep it in MMKV.
 */
public class HashmapArrayParcelable implements Parcelable {
    private final List<HashMap<String, String>> mapList;

    public HashmapArrayParcelable(List<HashMap<String, String>> mapList) {
        this.mapList = mapList;
    }

    protected HashmapArrayParcelable(Parcel in) {
        // The count comes first so the reader knows how many maps follow; a negative count makes
        // the ArrayList constructor throw.
        int count = in.readInt();
        mapList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            mapList.add(HashmapParcelable.readMap(in));
        }
    }

    public List<HashMap<String, String>> getMapList() {
        return mapList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list and each map in it must be non-null, since both are dereferenced while writing.
        dest.writeInt(mapList.size());
        for (HashMap<String, String> map : mapList) {
            HashmapParcelable.writeMap(dest, map);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HashmapArrayParcelable> CREATOR = new Creator<HashmapArrayParcelable>() {
        @Override
        public HashmapArrayParcelable createFromParcel(Parcel in) {
            return new HashmapArrayParcelable(in);
        }

        @Override
        public HashmapArrayParcelable[] newArray(int size) {
            return new HashmapArrayParcelable[size];
        }
    };
}
