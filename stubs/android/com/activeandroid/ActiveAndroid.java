// Stand-in for ActiveAndroid (not served): opens the app's database, creates the model tables
// that are missing, and runs transactions on it.
package com.activeandroid;

import android.content.Context;

import com.activeandroid.util.SQLiteUtils;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    @SafeVarargs
    public static synchronized void initialize(Context context, Class<? extends Model>... models) {
        if (Cache.database != null) {
            Cache.database.close();
        }
        Cache.clearEntities();
        Cache.database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        for (Class<? extends Model> model : models) {
            SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache.getTableInfo(model)));
        }
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
