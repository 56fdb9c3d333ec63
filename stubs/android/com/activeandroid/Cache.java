// Stand-in for ActiveAndroid (not served): the open database and the table info of each model.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();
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

    public static SQLiteDatabase openDatabase() {
        return database;
    }
}
