/*
 * Opens the local SQLite database, creating its tables from the create statements of four model
 * classes and turning on foreign keys. On any version change, up or down, station attribute rows
 * are copied into a temporary table, all tables are dropped and recreated in one transaction, and
 * the rows are copied back. Versions below 3 keep these rows in station_attribute and later ones
 * in station_major_attribute, so a change across version 3 moves the data between the two tables.
 */
package com.brivivik.whs.util.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.GenericStationChannel;
import com.brivivik.whs.model.vod.VODManager;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class LocalSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * The station attribute columns preserved across a version change; both attribute tables must
     * hold these columns in this order for the INSERT ... SELECT copies.
     */
    private static final String DB_MIGRATE_STATION_COLUMNS =
                    "station_id, major_channel, hidden, user_hidden, "
                                    + "favorite, blocked, suspended, visible, tunable";

    private static final String DB_MIGRATE_TABLE = "migrate_stations_tmp";

    private static final String TAG = LocalSQLiteOpenHelper.class.getSimpleName();

    public LocalSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LocalSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                    DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Enable foreign key
        if (!db.isReadOnly() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        if (!db.isReadOnly()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        executeStrings(db, GenericStationChannel.getCreateTableDB());
        executeStrings(db, Moxi.getCreateTableDB());
        executeStrings(db, MoxiAccount.getCreateTableDB());
        executeStrings(db, VODManager.getCreateTableDB());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);
        migrateFrom(db, oldVersion);
        recreateTables(db);
        migrateTo(db, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Downgrading database from " + oldVersion + " to " + newVersion);
        migrateFrom(db, oldVersion);
        recreateTables(db);
        migrateTo(db, newVersion);
    }

    /**
     * Drops and recreates all tables.
     * 
     * @param db The db on which the actions should be applied.
     */
    public void recreateTables(SQLiteDatabase db) {
        // The drops and creates share one transaction; if any statement throws, endTransaction
        // runs without the success mark and the whole recreate is rolled back.
        try {
            db.beginTransaction();
            executeStrings(db, GenericStationChannel.getDropTableDB());
            executeStrings(db, Moxi.getDropTableDB());
            executeStrings(db, MoxiAccount.getDropTableDB());
            executeStrings(db, VODManager.getDropTableDB());
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void executeStrings(SQLiteDatabase db, String[] sqlStrings) {
        // A null array means the model has no statements and is skipped.
        if (sqlStrings != null) {
            for (String sql : sqlStrings) {
                db.execSQL(sql);
            }
        }
    }

    private void migrateFrom(SQLiteDatabase db, int oldVersion) {
        Log.i(TAG, "migrating from " + oldVersion);
        // Dropping first clears a temporary table left by an interrupted migration, which would
        // otherwise make CREATE fail.
        db.execSQL("DROP TABLE IF EXISTS " + DB_MIGRATE_TABLE);
        db.execSQL("CREATE TABLE " + DB_MIGRATE_TABLE + " (" + DB_MIGRATE_STATION_COLUMNS + ")");

        // The source table follows the old version: station_attribute below 3,
        // station_major_attribute from 3 on.
        if (oldVersion < 3) {
            db.execSQL("INSERT INTO " + DB_MIGRATE_TABLE + " SELECT " + DB_MIGRATE_STATION_COLUMNS
                            + " FROM station_attribute");
        }
        else {
            db.execSQL("INSERT INTO " + DB_MIGRATE_TABLE + " SELECT " + DB_MIGRATE_STATION_COLUMNS
                            + " FROM station_major_attribute");
        }
    }

    private void migrateTo(SQLiteDatabase db, int newVersion) {
        Log.i(TAG, "migrating to " + newVersion);

        // The target table follows the new version, with the same split at version 3 as
        // migrateFrom.
        if (newVersion < 3) {
            db.execSQL("INSERT INTO station_attribute SELECT " + DB_MIGRATE_STATION_COLUMNS + " FROM "
                            + DB_MIGRATE_TABLE);
        }
        else {
            db.execSQL("INSERT INTO station_major_attribute SELECT " + DB_MIGRATE_STATION_COLUMNS + " FROM "
                            + DB_MIGRATE_TABLE);
        }
        // The temporary table is removed once its rows are copied back.
        db.execSQL("DROP TABLE IF EXISTS " + DB_MIGRATE_TABLE);
    }
}
