// Stand-in for ActiveAndroid (not served): a JOIN of a From.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join {
    private final From<?> from;
    private final StringBuilder sql;

    Join(From<?> from, Class<? extends Model> type) {
        this.from = from;
        this.sql = new StringBuilder(" JOIN ").append(Cache.getTableInfo(type).getTableName());
    }

    public Join as(String alias) {
        sql.append(" AS ").append(alias);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <M extends Model> From<M> on(String on) {
        from.joins.append(sql).append(" ON ").append(on);
        return (From<M>) from;
    }
}
