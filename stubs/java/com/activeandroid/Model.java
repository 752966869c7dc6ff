// Stand-in for ActiveAndroid (com.activeandroid, 3.1), which no registry serves: the base class of a
// stored row in the small working replacement over android.database.sqlite. save() inserts or updates
// the row with its @Column values (as parameters), delete() removes it, getId() is its row id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Returns the row id, or -1 when the insert was dropped (a unique conflict set to IGNORE).
     */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                putValue(values, columnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table, null, values);
            if (mId == -1) {
                mId = null;
                return -1L;
            }
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
        }
    }

    /**
     * Fills this model from the cursor's current row.
     */
    public final void loadFromCursor(Cursor cursor) {
        try {
            mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columnFields(getClass())) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index >= 0) {
                    field.set(this, readValue(cursor, index, field.getType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String tableName(Class<?> modelClass) {
        Table table = modelClass.getAnnotation(Table.class);
        return table != null ? table.name() : modelClass.getSimpleName();
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else {
            values.put(column, value.toString());
        }
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index) && !type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        return cursor.getString(index);
    }
}
