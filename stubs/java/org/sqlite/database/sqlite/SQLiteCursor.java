// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.sqlite.
package org.sqlite.database.sqlite;

/**
 * Cursor over the result of a query; an android SQLiteCursor built from the wrapped driver and query.
 */
public class SQLiteCursor extends android.database.sqlite.SQLiteCursor {

    public SQLiteCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver._driver, editTable, query._query);
    }
}
