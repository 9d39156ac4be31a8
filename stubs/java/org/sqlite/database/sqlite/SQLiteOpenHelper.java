// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.sqlite.
package org.sqlite.database.sqlite;

import android.content.Context;

import org.sqlite.database.DatabaseErrorHandler;

/**
 * Opens, creates and upgrades a database through an android SQLiteOpenHelper, whose callbacks come here
 * with the database wrapped. The cursor factory is adapted, so every cursor still comes from it.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper _helper;
    /** The wrapper of the android database last opened; one wrapper per android instance. */
    private SQLiteDatabase _db;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteOpenHelper(Context context, String name, final SQLiteDatabase.CursorFactory factory, int version,
                    final DatabaseErrorHandler errorHandler) {
        _helper = new android.database.sqlite.SQLiteOpenHelper(context, name,
                        factory == null ? null : (db, driver, editTable, query) -> factory.newCursor(wrap(db),
                                        new SQLiteCursorDriver(driver), editTable, new SQLiteQuery(query)),
                        version, errorHandler == null ? null : db -> errorHandler.onCorruption(wrap(db))) {

            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (_db == null || _db._db != db) {
            _db = new SQLiteDatabase(db);
        }
        return _db;
    }

    public SQLiteDatabase getWritableDatabase() {
        try {
            return wrap(_helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion, null);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
