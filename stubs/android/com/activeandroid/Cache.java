// Stand-in for ActiveAndroid (not served): the open database, the table info of each model and the
// models loaded so far, one object per table and row id.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();
    private static final Map<String, Model> entities = new HashMap<String, Model>();
    static SQLiteDatabase database;

    private Cache() {
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }

    static synchronized Model getEntity(Class<? extends Model> type, long id) {
        return entities.get(getTableInfo(type).getTableName() + "@" + id);
    }

    static synchronized void addEntity(Model model) {
        entities.put(getTableInfo(model.getClass()).getTableName() + "@" + model.getId(), model);
    }

    static synchronized void removeEntity(Model model) {
        entities.remove(getTableInfo(model.getClass()).getTableName() + "@" + model.getId());
    }

    static synchronized void clearEntities() {
        entities.clear();
    }

    public static SQLiteDatabase openDatabase() {
        return database;
    }
}
