/*
 * Stand-in for ActiveAndroid (no version is served): a small replacement on Android's SQLite with
 * only the members SGO calls. Tables come from the @Table and @Column annotations.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private String where;
    private Object[] arguments = new Object[0];

    From(Class<? extends Model> table) {
        this.table = table;
    }

    /** The clause's "?" take the arguments in order, as parameters of the query. */
    public From where(String clause, Object... args) {
        where = clause;
        arguments = args;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) TableInfo.select(table, where, arguments);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
