// Stand-in for ActiveAndroid (not served): a JOIN of a From.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join<M extends Model> {
    private final From<M> from;
    private final StringBuilder sql;

    Join(From<M> from, Class<? extends Model> type) {
        this.from = from;
        this.sql = new StringBuilder(" JOIN ").append(Cache.getTableInfo(type).getTableName());
    }

    public Join<M> as(String alias) {
        sql.append(" AS ").append(alias);
        return this;
    }

    /**
     * Takes no bound arguments, unlike ActiveAndroid's on(String, Object...).
     */
    public From<M> on(String on) {
        from.joins.append(sql).append(" ON ").append(on);
        return from;
    }
}
