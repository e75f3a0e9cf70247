// Stand-in for MMKV (com.tencent.mmkv; its registry builds carry Android native code that no JVM
// here can load): a persistent key/value store per ID. Each ID is one file under
// <filesDir>/mmkv, rewritten on every change (DataOutputStream: count, then key, value length,
// value bytes); values are kept as bytes and read back as the type the decode call names
// (Parcelables through android.os.Parcel and the class's CREATOR). Only the members
// com.peldatix.memcache.MemFileCache calls.
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MMKV {
    private static final String TAG = "MMKV";
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static File rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final LinkedHashMap<String, byte[]> values = new LinkedHashMap<>();

    private MMKV(File file) {
        this.file = file;
        load();
    }

    /** Sets the folder of the stores (filesDir/mmkv) and returns its path. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        synchronized (instances) {
            rootDir = dir;
        }
        return dir.getAbsolutePath();
    }

    public static String version() {
        // A fixed text in this stub, where MMKV's own version() reports the version of its native
        // library.
        return "stand-in-file-1";
    }

    /** Forgets the open stores; their data is already on disk. */
    public static void onExit() {
        synchronized (instances) {
            instances.clear();
        }
    }

    /** The store of this ID; mode is accepted for the caller's sake (one process here). */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        synchronized (instances) {
            if (rootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            MMKV kv = instances.get(mmapID);
            if (kv == null) {
                kv = new MMKV(new File(rootDir, mmapID));
                instances.put(mmapID, kv);
            }
            return kv;
        }
    }

    public boolean encode(String key, boolean value) {
        return set(key, new byte[]{(byte) (value ? 1 : 0)});
    }

    public boolean encode(String key, int value) {
        return set(key, bytes(out -> out.writeInt(value)));
    }

    public boolean encode(String key, long value) {
        return set(key, bytes(out -> out.writeLong(value)));
    }

    public boolean encode(String key, float value) {
        return set(key, bytes(out -> out.writeFloat(value)));
    }

    public boolean encode(String key, double value) {
        return set(key, bytes(out -> out.writeDouble(value)));
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return set(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public boolean encode(String key, byte[] value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return set(key, value.clone());
    }

    public boolean encode(String key, Set<String> value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return set(key, bytes(out -> {
            out.writeInt(value.size());
            for (String s : value) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
        }));
    }

    public boolean encode(String key, Parcelable value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return set(key, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        byte[] b = get(key);
        return b == null || b.length < 1 ? defaultValue : b[0] != 0;
    }

    public int decodeInt(String key, int defaultValue) {
        DataInputStream in = in(key, 4);
        try {
            return in == null ? defaultValue : in.readInt();
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key, long defaultValue) {
        DataInputStream in = in(key, 8);
        try {
            return in == null ? defaultValue : in.readLong();
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public float decodeFloat(String key, float defaultValue) {
        DataInputStream in = in(key, 4);
        try {
            return in == null ? defaultValue : in.readFloat();
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public double decodeDouble(String key, double defaultValue) {
        DataInputStream in = in(key, 8);
        try {
            return in == null ? defaultValue : in.readDouble();
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public String decodeString(String key, String defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : new String(b, StandardCharsets.UTF_8);
    }

    public byte[] decodeBytes(String key, byte[] defaultValue) {
        byte[] b = get(key);
        return b == null ? defaultValue : b.clone();
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        DataInputStream in = in(key, 4);
        if (in == null) {
            return defaultValue;
        }
        try {
            int n = in.readInt();
            Set<String> set = new LinkedHashSet<>();
            for (int i = 0; i < n; i++) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                set.add(new String(b, StandardCharsets.UTF_8));
            }
            return set;
        } catch (IOException e) {
            return defaultValue;
        }
    }

    /** The value rebuilt through tClass's CREATOR, or null when absent or unreadable as tClass. */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        byte[] b = get(key);
        if (b == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) tClass.getField("CREATOR").get(null);
            parcel.unmarshall(b, 0, b.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Exception e) {
            Log.w(TAG, "decodeParcelable " + key + " as " + tClass.getName() + ": " + e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public boolean containsKey(String key) {
        synchronized (values) {
            return values.containsKey(key);
        }
    }

    public void removeValueForKey(String key) {
        synchronized (values) {
            if (values.remove(key) != null) {
                save();
            }
        }
    }

    public void removeValuesForKeys(String[] keys) {
        synchronized (values) {
            for (String key : keys) {
                values.remove(key);
            }
            save();
        }
    }

    public void clearAll() {
        synchronized (values) {
            values.clear();
            save();
        }
    }

    public String[] allKeys() {
        synchronized (values) {
            return values.keySet().toArray(new String[0]);
        }
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] bytes(Writer writer) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buf)) {
            writer.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buf.toByteArray();
    }

    private boolean set(String key, byte[] value) {
        synchronized (values) {
            values.put(key, value);
            return save();
        }
    }

    private byte[] get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    private DataInputStream in(String key, int minLength) {
        byte[] b = get(key);
        return b == null || b.length < minLength ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                values.put(key, value);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file + ": " + e);
        }
    }

    /** Writes the whole store to a temporary file, then moves it over the old one. */
    private boolean save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(values.size());
            for (Map.Entry<String, byte[]> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file + ": " + e);
            return false;
        }
        return tmp.renameTo(file);
    }
}
