// Stand-in for ActiveAndroid (not served): SELECT of the given columns (all when none).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String columns;

    public Select(String... columns) {
        this.columns = columns.length == 0 ? "*" : String.join(", ", columns);
    }

    public <M extends Model> From<M> from(Class<M> type) {
        return new From<M>(type, "SELECT " + columns + " FROM ");
    }
}
