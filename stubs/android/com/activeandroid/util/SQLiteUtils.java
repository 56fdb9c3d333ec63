// Stand-in for ActiveAndroid (not served): table definitions, plain SQL and argument binding.
package com.activeandroid.util;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        Cache.openDatabase().execSQL(sql);
    }

    public static String createTableDefinition(TableInfo info) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.getTableName())
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : info.getFields()) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        return sql.append(")").toString();
    }

    /**
     * Only String maps to TEXT here, and every unlisted type maps to INTEGER; ActiveAndroid also
     * maps char to TEXT and byte arrays to BLOB.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    /** Query arguments as SQLite takes them: Booleans as 1/0. */
    public static String[] toArgs(Object[] args) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) {
                arg = (Boolean) arg ? 1 : 0;
            }
            out[i] = arg == null ? null : arg.toString();
        }
        return out;
    }
}
