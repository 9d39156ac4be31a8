// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.sqlite.
package org.sqlite.database.sqlite;

/**
 * SQLite error. It extends the android one, so handlers of android.database.SQLException catch it too.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }

    /** The given android exception as this type. */
    static SQLiteException from(android.database.sqlite.SQLiteException e) {
        return e instanceof SQLiteException ? (SQLiteException) e : new SQLiteException(e.getMessage(), e);
    }
}
