// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.sqlite.
package org.sqlite.database.sqlite;

/**
 * The driver of a cursor, wrapping the android one.
 */
public final class SQLiteCursorDriver {

    final android.database.sqlite.SQLiteCursorDriver _driver;

    SQLiteCursorDriver(android.database.sqlite.SQLiteCursorDriver driver) {
        _driver = driver;
    }
}
