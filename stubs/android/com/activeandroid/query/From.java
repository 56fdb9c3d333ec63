// Stand-in for ActiveAndroid (not served): the FROM part of a Select or Delete; chained where
// clauses are joined with AND, one argument per '?'.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From<M extends Model> {
    private final Class<M> type;
    private final String select;
    private String alias = "";
    final StringBuilder joins = new StringBuilder();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy = "";

    From(Class<M> type, String select) {
        this.type = type;
        this.select = select;
    }

    public From<M> as(String alias) {
        this.alias = " AS " + alias;
        return this;
    }

    public Join<M> join(Class<? extends Model> type) {
        return new Join<M>(this, type);
    }

    public From<M> where(String clause, Object... args) {
        where.append(where.length() == 0 ? " WHERE " : " AND ").append(clause);
        Collections.addAll(this.args, args);
        return this;
    }

    public From<M> orderBy(String orderBy) {
        this.orderBy = " ORDER BY " + orderBy;
        return this;
    }

    public List<M> execute() {
        String table = Cache.getTableInfo(type).getTableName();
        String[] bound = SQLiteUtils.toArgs(args.toArray());
        List<M> rows = new ArrayList<M>();
        if (select == null) {
            Cache.openDatabase().execSQL("DELETE FROM " + table + where, bound);
            // A Delete returns an empty list here; ActiveAndroid returns null.
            return rows;
        }
        Cursor cursor = Cache.openDatabase().rawQuery(select + table + alias + joins + where + orderBy, bound);
        try {
            while (cursor.moveToNext()) {
                rows.add(Model.fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * No LIMIT 1 is added, unlike ActiveAndroid, so every matching row is read, or deleted, and
     * only the first is returned.
     */
    public M executeSingle() {
        List<M> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
