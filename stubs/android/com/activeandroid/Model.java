// Stand-in for ActiveAndroid (not served): a row of the model's table, written and read through
// reflection over its @Column fields. Model-typed fields are stored as the row id of the related
// row and loaded with it, unless that row is loaded already; a NULL column keeps the field's value.
// A row already loaded comes back from a query as the same object, its fields refreshed from the row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Returns nothing here; ActiveAndroid's save returns the row id.
     */
    public final void save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.getFields()) {
                put(values, TableInfo.column(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            long id = Cache.openDatabase().insert(info.getTableName(), null, values);
            if (id != -1) {
                mId = id;
                Cache.addEntity(this);
            }
        } else {
            Cache.openDatabase().update(info.getTableName(), values, "Id=?", new String[]{mId.toString()});
        }
    }

    public final void delete() {
        Cache.removeEntity(this);
        Cache.openDatabase().delete(Cache.getTableInfo(getClass()).getTableName(), "Id=?",
                new String[]{String.valueOf(mId)});
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        Cursor cursor = Cache.openDatabase().rawQuery("SELECT * FROM "
                + Cache.getTableInfo(type).getTableName() + " WHERE Id=?", new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? fromCursor(type, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** The model of the cursor's current row: the one already loaded, or a new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            T model = (T) Cache.getEntity(type, id);
            if (model == null) {
                model = type.newInstance();
                ((Model) model).mId = id;
                Cache.addEntity(model);
            }
            for (Field field : Cache.getTableInfo(type).getFields()) {
                int index = cursor.getColumnIndex(TableInfo.column(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = field.getType();
                Object value;
                if (t == String.class) {
                    value = cursor.getString(index);
                } else if (t == int.class || t == Integer.class) {
                    value = cursor.getInt(index);
                } else if (t == long.class || t == Long.class) {
                    value = cursor.getLong(index);
                } else if (t == boolean.class || t == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (t == double.class || t == Double.class) {
                    value = cursor.getDouble(index);
                } else {
                    // Any other field type, such as float, an enum or Date, is treated as a
                    // related model here, while ActiveAndroid reads those types itself.
                    Class<? extends Model> related = (Class<? extends Model>) t;
                    value = Cache.getEntity(related, cursor.getLong(index));
                    if (value == null) {
                        value = load(related, cursor.getLong(index));
                    }
                }
                field.set(model, value);
            }
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Number) {
            // Float values lose their fraction here, where ActiveAndroid stores floats as they
            // are.
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }
}
