// Stand-in for ActiveAndroid (not served): UPDATE ... SET ... WHERE ...; the set arguments bind
// before the where arguments.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Update {
    private final StringBuilder sql;
    private final List<Object> args = new ArrayList<Object>();

    public Update(Class<? extends Model> type) {
        sql = new StringBuilder("UPDATE ").append(Cache.getTableInfo(type).getTableName());
    }

    /**
     * Returns this Update rather than ActiveAndroid's separate Set type, so nothing stops where
     * from being called before set.
     */
    public Update set(String set, Object... args) {
        sql.append(" SET ").append(set);
        Collections.addAll(this.args, args);
        return this;
    }

    public Update where(String where, Object... args) {
        sql.append(" WHERE ").append(where);
        Collections.addAll(this.args, args);
        return this;
    }

    public void execute() {
        Cache.openDatabase().execSQL(sql.toString(), SQLiteUtils.toArgs(args.toArray()));
    }
}
