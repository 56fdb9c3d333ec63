// Stand-in for ActiveAndroid (not served): DELETE of the rows that the From's clauses match.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public <M extends Model> From<M> from(Class<M> type) {
        return new From<M>(type, null);
    }
}
