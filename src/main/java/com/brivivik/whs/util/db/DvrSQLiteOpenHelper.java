package com.brivivik.whs.util.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.model.dvr.model.DVRProgram;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.DVRStation;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper for the DVR database. Its tables are a cache of the gateway's recordings, so an
 * upgrade or downgrade simply drops and recreates them.
 */
public class DvrSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DvrSQLiteOpenHelper.class.getSimpleName();

    /**
     * The helper compares the stored schema version with version to decide whether onCreate,
     * onUpgrade or onDowngrade runs.
     */
    public DvrSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Enable foreign key
        if (!db.isReadOnly() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        if (!db.isReadOnly()) {
            // onConfigure runs before onCreate and onUpgrade, so the create and drop statements
            // already run with constraints enforced.
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Parents before the tables whose foreign keys name them.
        executeStrings(db, DVRStation.getCreateTableDB());
        executeStrings(db, DVRProgram.getCreateTableDB());
        executeStrings(db, DVRShowing.getCreateTableDB());
        executeStrings(db, DVRSeriesRecording.getCreateTableDB());
        executeStrings(db, DVRShowRecording.getCreateTableDB());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);
        // Any version change, up or down, ends with empty tables of the current schema, so every
        // cached row is lost.
        recreateTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Downgrading database from " + oldVersion + " to " + newVersion);
        recreateTables(db);
    }

    private void recreateTables(SQLiteDatabase db) {
        // Children first, the reverse of the create order.
        executeStrings(db, DVRShowRecording.getDropTableDB());
        executeStrings(db, DVRSeriesRecording.getDropTableDB());
        executeStrings(db, DVRShowing.getDropTableDB());
        executeStrings(db, DVRProgram.getDropTableDB());
        executeStrings(db, DVRStation.getDropTableDB());
        // Reusing onCreate gives the same schema and table order as a fresh install.
        onCreate(db);
    }

    /**
     * Each model hands back an array of statements, run in array order; an exception from execSQL
     * stops the statements after it.
     */
    private void executeStrings(SQLiteDatabase db, String[] sqlStrings) {
        for (String sql : sqlStrings) {
            db.execSQL(sql);
        }
    }
}
