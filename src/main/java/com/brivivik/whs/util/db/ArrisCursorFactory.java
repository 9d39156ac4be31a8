/*
 * Cursor factory for the SQLite library, so each query on a database opened with it returns the
 * counting, exception-tolerant cursor.
 */
package com.brivivik.whs.util.db;

import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteCursorDriver;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteQuery;

public class ArrisCursorFactory implements SQLiteDatabase.CursorFactory {

    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        return new ArrisCursor(masterQuery, editTable, query);
    }
}
