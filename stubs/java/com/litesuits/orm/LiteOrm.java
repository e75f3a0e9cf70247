// Stand-in for LiteOrm (com.litesuits.orm, not served by any registry): stores objects of classes
// annotated with @Table in an SQLite database of the app (android.database.sqlite). A table has
// one column per field of primitive, boxed or String type that is public or carries @Column or
// @PrimaryKey (name from @Column, else the field's name); other fields are not stored. The
// @PrimaryKey field keys the rows. Tables are created on first use.
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiteOrm {
    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> created = new HashSet<>();

    private LiteOrm(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    /** Inserts the object, or replaces the row of the same key; returns the row id (-1 on failure). */
    public synchronized long save(Object entity) {
        Class<?> claxx = entity.getClass();
        SQLiteDatabase db = table(claxx);
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(claxx)) {
                put(values, columnName(f), f.get(entity));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return db.insertWithOnConflict(tableName(claxx), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes every row of the class's table; returns how many. */
    public synchronized int delete(Class<?> claxx) {
        return table(claxx).delete(tableName(claxx), "1", null);
    }

    /** The object whose key is id, or null. */
    public synchronized <T> T queryById(String id, Class<T> claxx) {
        Field key = primaryKey(claxx);
        SQLiteDatabase db = table(claxx);
        try (Cursor c = db.query(tableName(claxx), null, quote(columnName(key)) + "=?",
                new String[]{id}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Constructor<T> ctor = claxx.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (Field f : columns(claxx)) {
                int i = c.getColumnIndex(columnName(f));
                Object v = i < 0 ? null : read(c, i, f.getType());
                if (v != null || !f.getType().isPrimitive()) {
                    f.set(entity, v);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private SQLiteDatabase table(Class<?> claxx) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (created.add(claxx)) {
            Field key = primaryKey(claxx);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(quote(tableName(claxx))).append(" (");
            String sep = "";
            for (Field f : columns(claxx)) {
                sql.append(sep).append(quote(columnName(f))).append(' ').append(sqlType(f.getType()));
                if (f.equals(key)) {
                    sql.append(" PRIMARY KEY");
                }
                sep = ", ";
            }
            // The table is created once and never altered. A field added to the class later
            // therefore gets no column, and saves of that class fail with -1. LiteOrm itself adds
            // missing columns to an existing table.
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    private static String tableName(Class<?> claxx) {
        Table table = claxx.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(claxx.getName() + " has no @Table");
        }
        return table.value();
    }

    private static Field primaryKey(Class<?> claxx) {
        for (Field f : columns(claxx)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(claxx.getName() + " has no @PrimaryKey");
    }

    private static List<Field> columns(Class<?> claxx) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                boolean marked = f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(PrimaryKey.class);
                // Private fields without @Column or @PrimaryKey are skipped here, unlike LiteOrm
                // itself, which also stores non-public fields that carry no annotation and leaves
                // out only those marked @Ignore.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || sqlType(f.getType()) == null || !(marked || Modifier.isPublic(mod))) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static String columnName(Field f) {
        Column column = f.getAnnotation(Column.class);
        return column != null ? column.value() : f.getName();
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        // Any other type gives no column, so such fields are not stored in this stub, whereas
        // LiteOrm itself also stores types such as byte[] and Serializable objects.
        return null;
    }

    private static void put(ContentValues values, String name, Object v) {
        if (v == null) {
            values.putNull(name);
        } else if (v instanceof Boolean) {
            values.put(name, (Boolean) v ? 1 : 0);
        } else if (v instanceof Float || v instanceof Double) {
            values.put(name, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            values.put(name, ((Number) v).longValue());
        } else {
            values.put(name, v.toString());
        }
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) {
            return null;
        }
        if (t == String.class) {
            return c.getString(i);
        }
        if (t == boolean.class || t == Boolean.class) {
            return c.getLong(i) != 0;
        }
        if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return c.getLong(i);
        }
        if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        }
        return c.getDouble(i);
    }
}
