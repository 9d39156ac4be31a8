// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Called when a database is found to be corrupt.
 */
public interface DatabaseErrorHandler {

    void onCorruption(SQLiteDatabase dbObj);
}
