// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.sqlite.
package org.sqlite.database.sqlite;

/**
 * The query of a cursor, wrapping the android one.
 */
public final class SQLiteQuery {

    final android.database.sqlite.SQLiteQuery _query;

    SQLiteQuery(android.database.sqlite.SQLiteQuery query) {
        _query = query;
    }

    @Override
    public String toString() {
        return _query.toString();
    }
}
