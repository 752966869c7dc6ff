// Stand-in for ActiveAndroid (com.activeandroid, 3.1), which no registry serves: the Select query of the
// small working replacement over android.database.sqlite (from, where with arguments, orderBy, execute,
// executeSingle). Arguments go to SQLite as parameters.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}
