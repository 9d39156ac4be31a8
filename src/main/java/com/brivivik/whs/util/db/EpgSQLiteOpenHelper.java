package com.brivivik.whs.util.db;

import android.content.Context;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper for a downloaded EPG (guide) database. The file arrives complete, so the helper creates
 * and migrates nothing; a version mismatch must not fail the open (the file would be deleted).
 */
public class EpgSQLiteOpenHelper extends SQLiteOpenHelper {

    public EpgSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
