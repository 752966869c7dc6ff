// Stand-in for ActiveAndroid (com.activeandroid, 3.1), which no registry serves: what Select.from()
// returns in the small working replacement over android.database.sqlite. It runs
// SELECT * FROM <table> [WHERE ...] [ORDER BY ...] with the where arguments bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

    private final Class<T> table;
    private String where;
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<T> table) {
        this.table = table;
    }

    public From<T> where(String clause, Object... args) {
        where = clause;
        for (Object arg : args) {
            arguments.add(String.valueOf(arg));
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public List<T> execute() {
        return query(null);
    }

    public T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<T> query(String limit) {
        Table annotation = table.getAnnotation(Table.class);
        String tableName = annotation != null ? annotation.name() : table.getSimpleName();
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.getDatabase().query(tableName, null, where,
                arguments.toArray(new String[0]), null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T row = table.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
