/*
 * Stand-in for ActiveAndroid (no version is served): a small replacement on Android's SQLite with
 * only the members SGO calls. Tables come from the @Table and @Column annotations.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A model class's table: its name, its annotated fields and their columns. The table's own id
 * column is "Id"; a field annotated with that name is stored in it.
 */
public final class TableInfo {
    static final String ID = "Id";
    private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    final String name;
    private final Map<String, Field> columns = new HashMap<String, Field>();
    private final Constructor<? extends Model> constructor;

    /** Rows of the model's table that match the clause, each "?" bound to an argument in order. */
    public static List<Model> select(Class<? extends Model> type, String where, Object[] args) {
        TableInfo table = of(type);
        String[] parameters = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            parameters[i] = String.valueOf(args[i]);
        }
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM " + table.name
                + (where == null ? "" : " WHERE " + where), parameters);
        try {
            return table.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    static synchronized void clear() {
        tables.clear();
    }

    static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<? extends Model> type) {
        name = type.getAnnotation(Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : type.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            field.setAccessible(true);
            columns.put(column.name(), field);
            if (!column.name().equalsIgnoreCase(ID)) {
                sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            }
        }
        // This stub creates the table on the first lookup of a model class, while ActiveAndroid
        // creates the tables of its registered models when the database is opened.
        ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(type + " needs a constructor without arguments.", e);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            Object value = read(column.getValue(), model);
            if (column.getKey().equalsIgnoreCase(ID)) {
                // Only a field that holds an id of its own takes the place of the generated one.
                if (value != null && ((Number) value).longValue() != 0) {
                    values.put(ID, ((Number) value).longValue());
                }
            } else if (value == null) {
                values.putNull(column.getKey());
            } else if (value instanceof Boolean) {
                values.put(column.getKey(), (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                if (value instanceof Double || value instanceof Float) {
                    values.put(column.getKey(), ((Number) value).doubleValue());
                } else {
                    values.put(column.getKey(), ((Number) value).longValue());
                }
            } else {
                values.put(column.getKey(), value.toString());
            }
        }
        return values;
    }

    List<Model> fromCursor(Cursor cursor) {
        List<Model> models = new ArrayList<Model>();
        while (cursor.moveToNext()) {
            try {
                Model model = constructor.newInstance();
                model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    int index = cursor.getColumnIndexOrThrow(column.getKey());
                    column.getValue().set(model, cursor.isNull(index) ? null : get(cursor, index, column.getValue().getType()));
                }
                models.add(model);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return models;
    }

    private static Object get(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        // Only strings and the int, long, double, float and boolean types are read back here, and
        // any other field type throws. ActiveAndroid also stores fields of related models, enums
        // and types handled by its serializers.
        throw new IllegalArgumentException("Unsupported column type " + type);
    }

    private static Object read(Field field, Model model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
