package com.brivivik.whs.util.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.IURLSQLFileDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.util.network.URLSQLFileDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

/**
 *  Sqlite Database Manager, used to manage access to databases
 *
 */
public abstract class SQLiteManager implements ISQLiteManager, IURLResponseDelegate {

    /**
     * TAG is the default log TAG for this class
     */
    public static final String TAG = SQLiteManager.class.getSimpleName();
    /**
     * MAIN_DATABASE_NAME indicates the name of the main database file
     */
    public static String MAIN_DATABASE_NAME = "main.sqlite";
    /**
     * LOCAL_DATABASE_NAME indicates the name of the local database file
     */
    public static final String LOCAL_DATABASE_NAME = "local.sqlite";

    /**
     * DVR_DATABASE_NAME indicates the name of the dvr database file
     */
    public static final String DVR_DATABASE_NAME = "dvr.sqlite";

    /**
     * VOD_DATABASE_NAME indicates the name of the vod database file
     */
    public static final String VOD_DATABASE_NAME = "vod.sqlite";
    /**
     * VOD_TMP_PREFIX indicates the file name prefix of a downloaded, not yet active vod database file
     */
    public static final String VOD_TMP_PREFIX = "tmp.";
    /**
     * EPG_TMP_PREFIX indicates the file name prefix of a downloaded, not yet active epg database file
     */
    public static final String EPG_TMP_PREFIX = "tmp.";
    /**
     * LOCAL_ATTACH_NAME indicates the name of the local database attach prefix
     */
    public static final String LOCAL_ATTACH_NAME = "localDB";
    /**
     * DVR_ATTACH_NAME indicates the name of the dvr database attach prefix
     */
    public static final String DVR_ATTACH_NAME = "dvrDb";

    /**
     * EPG_ATTACH_NAME indicates the name of the epg database attach prefix
     */
    public static final String EPG_ATTACH_NAME = "epgDb";

    /**
     * VOD_ATTACH_NAME indicates the name of the vod database attach prefix
     */
    public static final String VOD_ATTACH_NAME = "vodDb";
    /**
     * MAIN_DATABASE_VERSION indicates the version number of the main.sqlite file
     */
    private static final int MAIN_DATABASE_VERSION = 1;
    /**
     * LOCAL_DATABASE_VERSION indicates the version number of the local.sqlite file
     */
    private static final int LOCAL_DATABASE_VERSION = 10;
    /**
     * DVR_DATABASE_VERSION indicates the version number of the dvr.sqlite file
     */
    private static final int DVR_DATABASE_VERSION = 1;
    /**
     * VOD_DATABASE_VERSION indicates the version number of the vod.sqlite file
     */
    private static final int VOD_DATABASE_VERSION = 1;
    /**
     * EPG_DATABASE_VERSION indicates the version number of the epg.sqlite file
     */
    private static final int EPG_DATABASE_VERSION = 1;
    /**
     * DATABASE_LOCALE_COLLATOR is the name of the locale collation loaded into the main database.
     */
    public static final String DATABASE_LOCALE_COLLATOR = "LOCALE_COLLATOR";
    /**
     * _dvrDb is the instance of the dvr database
     */
    protected SQLiteDatabase _dvrDb = null;
    /**
     * _localDb is the instance of the local metadata database
     */
    protected SQLiteDatabase _localDb = null;
    /**
     * _mainDb is the instance of the main database
     */
    protected SQLiteDatabase _mainDb = null;
    /**
     * _epgDatabaseName is the base file name of the epg database
     */
    protected String _epgDatabaseName = null;   //just the file name
    /**
     * _vodDb is the instance of the vod database
     */
    protected SQLiteDatabase _vodDb = null;
    /**
     * _epgDb is the instance of the epg database
     */
    protected SQLiteDatabase _epgDb = null;
    /**
     * _cursorFactory provides the cursors for all of the <code>SQLiteDatabase</code> objects
     */
    private ArrisCursorFactory _cursorFactory;
    /**
     * _sqliteFileLock provides read/write locks to the database file
     */
    protected final ReentrantReadWriteLock _sqliteFileLock = new ReentrantReadWriteLock();
    /**
     * _isLoadingEPG indicates if there is a EPG download request in progress
     */
    protected boolean _isLoadingEPG = false;
    /**
     * _cancelLoadingEPG indicates if the epg download request was cancelled
     */
    protected boolean _cancelLoadingEPG = false;
    /**
     * _isLoadingVOD indicates if there is a VOD download request in progress
     */
    protected boolean _isLoadingVOD = false;
    /**
     * _cancelLoadingVOD indicates if the vod download request was cancelled
     */
    protected boolean _cancelLoadingVOD = false;
    /**
     * _epgRequest is the {@link IURLRequest} for downloading a new sqlite epg file
     */
    protected IURLRequest _epgRequest;
    /**
     * _vodRequest is the {@link IURLRequest} for downloading a new sqlite vod file
     */
    protected IURLRequest _vodRequest;
    /**
     * _errorVODLoading is the {@link IMoxiError} for downloading a new sqlite vod file
     */
    protected IMoxiError _errorVODLoading;
    /**
     * _errorEPGLoading is the {@link IMoxiError} for downloading a new sqlite epg file
     */
    protected IMoxiError _errorEPGLoading;
    /**
     * _executorEPGCancel is the {@link ScheduledExecutorService} for cancelling a new sqlite file download
     */
    protected ScheduledExecutorService _executorEPGCancel;
    /**
     * _executorVODCancel is the {@link ScheduledExecutorService} for cancelling a new sqlite file download
     */
    protected ScheduledExecutorService _executorVODCancel;
    /**
     * _executorEPGDownload is the {@link ScheduledExecutorService} for downloading a new sqlite file
     */
    protected ScheduledExecutorService _executorEPGDownload;
    /**
     * _executorVODDownload is the {@link ScheduledExecutorService} for downloading a new sqlite file
     */
    protected ScheduledExecutorService _executorVODDownload;
    /**
     * _executorEPGFileCleanup is the {@link ScheduledExecutorService} for cleaning up files
     */
    private ScheduledExecutorService _executorEPGFileCleanup;
    /**
     * _executorVODFileCleanup is the {@link ScheduledExecutorService} for cleaning up files
     */
    private ScheduledExecutorService _executorVODFileCleanup;

    /**
     * Default constructor, calls init
     */
    protected SQLiteManager() {
        // init is private, so no subclass override can run here before the subclass's own fields
        // are set.
        init();
    }

    /**
     * init handles construction processes common to all derived classes.
     */
    private void init() {
        Log.i(TAG, "init");
        _cursorFactory = new ArrisCursorFactory();
        // Each executor has one thread, so tasks of one kind run in submission order and never
        // overlap.
        _executorEPGFileCleanup = Executors.newSingleThreadScheduledExecutor();
        _executorEPGDownload = Executors.newSingleThreadScheduledExecutor();
        _executorEPGCancel = Executors.newSingleThreadScheduledExecutor();

        //VOD Threads
        _executorVODFileCleanup = Executors.newSingleThreadScheduledExecutor();
        _executorVODDownload = Executors.newSingleThreadScheduledExecutor();
        _executorVODCancel = Executors.newSingleThreadScheduledExecutor();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: " + intent.getAction());
                cancelLoadEPG();
            }
        };
        // A deauthorize broadcast cancels any EPG download.
        BaseApplication.registerNotificationReceiver(receiver, new IntentFilter("account.deauthorize"));
    }

    /**
     * openDatabasesAll will create the database files on construction
     */
    protected void openDatabasesAll() {
        // Creating "tmp" under the database path also creates the databases directory before any
        // helper opens a file there.
        File tmpDirectory = BaseApplication.getAppContext().getDatabasePath("tmp");
        boolean exists = tmpDirectory.mkdirs();
        // mkdirs returns false when the directory already exists, hence the extra isDirectory
        // check.
        if (!exists && !tmpDirectory.isDirectory()) {
            Log.w(TAG, "Unable to create base database directories");
        }
        this._dvrDb = this.openDvr(BaseApplication.getAppContext());
        // EPG and VOD are null until a downloaded file exists; their paths are then passed as null
        // and left unattached. DVR and local are left unattached the same way if they fail to open.
        this._epgDb = this.openEpg(BaseApplication.getAppContext());
        this._localDb = this.openLocal(BaseApplication.getAppContext());
        this._vodDb = this.openVod(BaseApplication.getAppContext());

        // Main is opened last because it attaches the others by path.
        this._mainDb = this.openMain(BaseApplication.getAppContext(),
                _dvrDb != null ? _dvrDb.getPath() : null, _localDb != null ? _localDb.getPath() : null, _epgDb != null ? _epgDb.getPath() : null, _vodDb != null ? _vodDb.getPath() : null);

        if (LogManager.isDebug()) {
            Log.d(TAG, "openDatabasesAll");
        }
    }

    /**
     * closeDatabasesAll will close all the datababase files
     */
    private void closeDatabasesAll() {
        if (_mainDb != null) {
            // Closing main first drops its attachments before the attached files' own connections
            // close.
            _mainDb.close();
            _mainDb = null;
        }
        if (_vodDb != null) {
            _vodDb.close();
            _vodDb = null;
        }
        if (_localDb != null) {
            _localDb.close();
            _localDb = null;
        }
        if (_epgDb != null) {
            _epgDb.close();
            _epgDb = null;
        }
        if (_dvrDb != null) {
            _dvrDb.close();
            _dvrDb = null;
        }
    }

    /**
     * resetDatabasesAll will forcibly reset all the database files
     */
    @Override
    public void resetDatabasesAll(String identity) {
        Log.i(TAG, "resetDatabasesAll");
        _sqliteFileLock.writeLock().lock();
        try {
            // Close all connections first, so none of them holds a file that is about to be
            // deleted.
            closeDatabasesAll();

            // Clearing the stored dates keeps them from describing files deleted below.
            setEpgLastModifiedDate(null, identity);
            setVodLastModifiedDate(null, identity);

            Context context = BaseApplication.getAppContext();
            // Only timestamped files match here; temporary downloads are not deleted by this loop.
            for (File file : getSortedFiles(context, _epgDatabaseName)) {
                context.deleteDatabase(file.getName());
            }
            for (File file : getSortedFiles(context, VOD_DATABASE_NAME)) {
                context.deleteDatabase(file.getName());
            }

            context.deleteDatabase(DVR_DATABASE_NAME);
            context.deleteDatabase(LOCAL_DATABASE_NAME);

            // This section must be last before unlocking
            openDatabasesAll();
        } finally {
            _sqliteFileLock.writeLock().unlock();
        }
    }

    private SQLiteDatabase getDBFromType(ISQLiteManager.DatabaseSelector queryType) {
        SQLiteDatabase db = null;
        switch (queryType) {
            case DatabaseDVR:
                db = this._dvrDb;
                break;
            case DatabaseLocal:
                db = this._localDb;
                break;
            case DatabaseVOD:
                db = this._vodDb;
                break;
            case DatabaseEPG:
                // The EPG connection itself is never queried. Its presence only tells us the EPG
                // schema is attached to the main database.
                if (_epgDb != null) {
                    db = this._mainDb; //epgDb is attached to the mainDb
                }
                break;
            default:
                db = this._mainDb;
                break;
        }
        // Every selector resolves to the main connection, because the other databases are attached
        // to it. The per-type field only decides whether null is returned because that database is
        // not open.
        return db != null ? this._mainDb : null;
    }

    /**
     * determines if the database currently exists
     *
     * @param selector {@link DatabaseSelector} is the type of database to check
     * @return true if database currently exists
     */
    @Override
    public boolean exists(DatabaseSelector selector) {
        boolean exists = false;
        switch (selector) {
            case DatabaseDVR:
                exists = (_dvrDb != null);
                break;
            case DatabaseLocal:
                exists = (_localDb != null);
                break;
            case DatabaseVOD:
                exists = (_vodDb != null);
                break;
            default:
                // EPG and every other selector are answered by whether a timestamped EPG file
                // exists on disk. The check runs under the read lock because swaps rename these
                // files.
                _sqliteFileLock.readLock().lock();
                try {
                    exists = getRealEPGName(BaseApplication.getAppContext()) != null;
                } finally {
                    _sqliteFileLock.readLock().unlock();
                }

                break;
        }
        return exists;
    }

    protected SQLiteDatabase openDvr(Context context) {
        String name = DVR_DATABASE_NAME;

        Log.i(TAG, "open DVR db=" + name);
        DvrSQLiteOpenHelper odb = new DvrSQLiteOpenHelper(context, name, this._cursorFactory, DVR_DATABASE_VERSION);
        SQLiteDatabase db;
        try {
            db = odb.getWritableDatabase();
        } catch (SQLException exception) {
            Log.e(TAG, "open DVR ERROR db=" + name, exception);
            db = null;
        }
        return db;
    }

    protected SQLiteDatabase openEpg(Context context) throws SQLException {
        // This base version opens no EPG, so the main database starts without an EPG attachment.
        return null;
    }

    protected SQLiteDatabase openEpg(Context context, String name) throws SQLException {
        Log.i(TAG, "open epg db=" + name);
        try {
            EpgSQLiteOpenHelper odb = new EpgSQLiteOpenHelper(context, name, this._cursorFactory, EPG_DATABASE_VERSION);
            SQLiteDatabase db = odb.getWritableDatabase();
            Log.d(TAG, "open WR SUCCESS db=" + name);
            return db;
        } catch (SQLiteException ex) {
            // Deleting the broken file keeps it from being opened again on the next attempt.
            Log.d(TAG, "open SQLiteException db=" + name);
            //die with prejudice
            context.deleteDatabase(name);
        } catch (Exception e) {
            Log.e(TAG, "open ERROR db=" + name, e);
            //die with prejudice
            context.deleteDatabase(name);
        }
        return null;
    }

    protected SQLiteDatabase openLocal(Context context) {
        String name = LOCAL_DATABASE_NAME;

        Log.i(TAG, "open Local db=" + name);
        upgradeOldLocalFile(context, name);
        LocalSQLiteOpenHelper odb = new LocalSQLiteOpenHelper(context, name, this._cursorFactory, LOCAL_DATABASE_VERSION);
        SQLiteDatabase db;
        try {
            db = odb.getWritableDatabase();
        } catch (SQLException exception) {
            Log.e(TAG, "open Local ERROR db=" + name, exception);
            db = null;
        }
        return db;
    }

    /**
     * upgradeOldLocalFile will determine if an older version of the local sqlite database exists
     * and convert it to the latest version
     */
    private void upgradeOldLocalFile(Context context, String newFileName) {
        try {
            File oldFile = context.getDatabasePath("persist.sqlite");
            if (oldFile != null && oldFile.exists()) {
                //do we need to rename this file
                File newFile = context.getDatabasePath(newFileName);
                if (newFile != null && !newFile.exists()) {
                    Log.i(TAG, "upgrading older Local db");
                    // The rename happens only when no local.sqlite exists yet.
                    oldFile.renameTo(newFile);
                }
                //at this point it should not exist otherwise you just left garbage around
                Log.i(TAG, "removing older Local db");
                // The old file is deleted in every case, so when both files exist its contents are
                // discarded.
                oldFile.delete();
            }
        } catch (Exception e) {
            // Any failure here is only logged; opening local.sqlite continues regardless.
            Log.e(TAG, "difficulty upgrading old local database.  Persisted values lost");
        }
    }

    protected SQLiteDatabase openVod(Context context) throws SQLException {
        return openVod(context, getRealVODName(context));
    }

    protected SQLiteDatabase openVod(Context context, String name) throws SQLException {
        if (name != null) {
            Log.i(TAG, "open vod db=" + name);
            try {
                VodSQLiteOpenHelper odb = new VodSQLiteOpenHelper(context, name, this._cursorFactory, VOD_DATABASE_VERSION);
                SQLiteDatabase db = odb.getWritableDatabase();
                Log.d(TAG, "open WR SUCCESS db=" + name);
                return db;
            } catch (SQLiteException ex) {
                // Deleting the broken file keeps getRealVODName from picking it again on the next
                // start.
                Log.d(TAG, "open SQLiteException db=" + name);
                //die with prejudice
                context.deleteDatabase(name);
            } catch (Exception e) {
                Log.e(TAG, "open ERROR db=" + name, e);
                //die with prejudice
                context.deleteDatabase(name);
            }
        }
        return null;
    }

    protected SQLiteDatabase openMain(Context context, String dvrDbPath, String localDbPath, String epgDbPath, String vodDbPath) throws SQLException {
        try {
            MainSQLiteOpenHelper openHelper = new MainSQLiteOpenHelper(context, MAIN_DATABASE_NAME, this._cursorFactory, MAIN_DATABASE_VERSION);
            SQLiteDatabase db = openHelper.getWritableDatabase();

            Log.i(TAG, "open WR SUCCESS db=" + MAIN_DATABASE_NAME);

            /**ATTACH brings the separate databases into the main connection, so queries
             * can work across all of them at once.
             */
            if (dvrDbPath != null) {
                // ATTACH takes the schema name as a bound argument. Queries reach tables through
                // that name, for example localDB.<table>.
                db.execSQL("ATTACH DATABASE ? as ?", new String[]{dvrDbPath, DVR_ATTACH_NAME});
            }
            if (epgDbPath != null) {
                db.execSQL("ATTACH DATABASE ? as ?", new String[]{epgDbPath, getAttachEPGName(epgDbPath)});
            }
            if (localDbPath != null) {
                db.execSQL("ATTACH DATABASE ? as ?", new String[]{localDbPath, LOCAL_ATTACH_NAME});
            }
            if (vodDbPath != null) {
                db.execSQL("ATTACH DATABASE ? as ?", new String[]{vodDbPath, getAttachVODName(vodDbPath)});
            }

            // The statement runs only when the cursor is stepped, so moveToNext is what actually
            // loads the collation into this connection.
            Cursor c = db.rawQuery(getCreateCollationString(), null);
            if (c != null) {
                c.moveToNext();
                c.close();
            }

            return db;

        } catch (SQLiteException ex) {
            // Only main.sqlite is deleted; the attached database files are kept.
            Log.e(TAG, "open SQLiteException db=" + MAIN_DATABASE_NAME);
            //die with prejudice
            context.deleteDatabase(MAIN_DATABASE_NAME);
        } catch (Exception e) {
            Log.e(TAG, "open ERROR db=" + MAIN_DATABASE_NAME, e);
            //die with prejudice
            context.deleteDatabase(MAIN_DATABASE_NAME);
        }

        return null;
    }


    @Override
    public void onLocaleChanged() {
        Log.i(TAG, "onLocaleChanged");
        /**
         * Close and reopen all databases so the collation is loaded for the new locale
         */
        _sqliteFileLock.writeLock().lock();
        // Take the write lock before the read lock. A thread holding the write lock may also take
        // the read lock, but a thread holding only the read lock blocks forever waiting for the
        // write lock, so reversing the order would deadlock.
        _sqliteFileLock.readLock().lock();
        try {
            //close all databases
            closeDatabasesAll();
            //reopen all databases
            openDatabasesAll();
        } finally {
            _sqliteFileLock.readLock().unlock();
            _sqliteFileLock.writeLock().unlock();
        }
        // Send notifications. Re-reading the data will now be locale aware.
        BaseApplication.sendNotification(new Intent("epg_load_complete"));
        BaseApplication.sendNotification(new Intent("vod_load_complete"));
    }

    private String getCreateCollationString() {
        Locale locale = Locale.getDefault();
        // Example: Locale en_US gives "en_US"; a locale with no country gives "en_".
        String localeString = String.format("%s_%s", locale.getLanguage(), locale.getCountry());
        Log.i(TAG, "creating locale collation:" + localeString);
        // Example result: SELECT icu_load_collation('en_US', 'LOCALE_COLLATOR'), count(*) as c
        // from sqlite_master.
        return String.format("SELECT icu_load_collation('%s', '%s'), count(*) as c from sqlite_master", localeString, DATABASE_LOCALE_COLLATOR);
    }

    /**
     * runs a raw query, which means all the information to run the query is available in the raw
     * string
     *
     * @param queryType the type of database
     * @param query     the raw query string to be run
     * @return cursor if successful
     */
    @Override
    public Cursor query(DatabaseSelector queryType, String query) {
        Cursor cursor = null;
        _sqliteFileLock.readLock().lock();
        try {
            SQLiteDatabase db = getDBFromType(queryType);
            // Null is returned when the selected database is not open.
            if (db == null) {
                return cursor;
            }

            try {
                cursor = db.rawQuery(query, null);
            } catch (Exception e) {
                Log.e(TAG, "failed to execute raw query", e);
            }
        } finally {
            _sqliteFileLock.readLock().unlock();
        }
        return cursor;
    }

    /**
     * runs a query with bound arguments
     *
     * @param queryType     the type of database
     * @param query         the query string to be run
     * @param selectionArgs the arguments bound to the query
     * @return cursor if successful
     */
    @Override
    public Cursor query(DatabaseSelector queryType, String query, String[] selectionArgs) {
        return query(queryType, query, null, selectionArgs, null);
    }


    /**
     * query implementation
     *
     * @param queryType     the type of database
     * @param sql           is the first part of the SQL Select
     * @param selection     is the where condition, without the 'WHERE' keyword
     * @param selectionArgs are the arguments required to execute the WHERE
     * @param orderBy       is the ordering which is attached to the query
     * @return cursor if successful, otherwise null
     */
    @Override
    public Cursor query(DatabaseSelector queryType, String sql, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = null;

        _sqliteFileLock.readLock().lock();
        try {
            SQLiteDatabase db = getDBFromType(queryType);
            if (db == null) {
                return cursor;
            }

            StringBuilder where = null;
            try {
                // An empty selection adds no WHERE clause.
                if (selection != null && selection.length() > 0) {
                    where = new StringBuilder(sql).append(" WHERE ").append(selection);
                }
                if (orderBy != null) {
                    if (where == null) {
                        where = new StringBuilder(sql);
                    }
                    where.append(" ORDER BY ").append(orderBy);
                }
                // Example: sql "SELECT * FROM t", selection "id=?", orderBy "name" gives "SELECT *
                // FROM t WHERE id=? ORDER BY name". Any failure is logged and null is returned.
                cursor = db.rawQuery(where != null ? where.toString() : sql, selectionArgs);
            } catch (Exception e) {
                Log.e(TAG, "failed to execute raw query", e);
            }
        } finally {
            _sqliteFileLock.readLock().unlock();
        }
        return cursor;
    }

    /**
     * runs a SQL Statement
     *
     * @param queryType type of database
     * @param query     is the sql statement to be run
     * @param args      are any parameters attached to the statement
     */
    @Override
    public void execSQL(DatabaseSelector queryType, String query, Object[] args) {

        _sqliteFileLock.readLock().lock();
        try {
            SQLiteDatabase db = getDBFromType(queryType);
            if (db == null) {
                // Nothing is run when the selected database is not open; SQL errors are only
                // logged.
                return;
            }
            try {
                db.execSQL(query, args);
            } catch (Exception e) {
                Log.e(TAG, "failed to execute sql", e);
            }
        } finally {
            _sqliteFileLock.readLock().unlock();
        }
    }

    /**
     * beginTransaction starts a transaction; the read lock is held until endTransaction.
     *
     * @param queryType the type of database to action
     */
    @Override
    public void beginTransaction(DatabaseSelector queryType) {

        // The read lock taken here is released only in endTransaction. Every call must be paired
        // with endTransaction on the same thread, even when no database is open and no transaction
        // began. While it is held, the EPG and VOD swaps, which need the write lock, cannot run
        // mid-transaction.
        _sqliteFileLock.readLock().lock();
        SQLiteDatabase db = getDBFromType(queryType);
        if (db != null) {
            db.beginTransaction();
        }
    }

    /**
     * setTransactionSuccessful indicates to the database that a set of updates were a success
     *
     * @param queryType the type of database to action
     */
    @Override
    public void setTransactionSuccessful(DatabaseSelector queryType) {

        // No lock is taken here; the caller already holds the read lock from beginTransaction.
        SQLiteDatabase db = getDBFromType(queryType);
        if (db != null) {
            db.setTransactionSuccessful();

        }
    }

    /**
     * endTransaction indicates to the database that the transaction has just ended; without a
     * prior setTransactionSuccessful the changes are rolled back
     *
     * @param queryType the type of database to action
     */
    @Override
    public void endTransaction(DatabaseSelector queryType) {
        try {
            SQLiteDatabase db = getDBFromType(queryType);
            if (db != null) {
                db.endTransaction();
            }
        } finally {
            // Releases the read lock from beginTransaction. Calling this without a matching begin
            // on this thread makes ReentrantReadWriteLock throw IllegalMonitorStateException.
            _sqliteFileLock.readLock().unlock();
        }
    }

    /**
     * getLastModifiedKey takes the request name and portal identity and combines them into the SharedPreference key
     *
     * @param name     is the name of the request
     * @param provider is the portal identity, or null for the active account's
     * @return the shared preference key used to store the last modified date
     */
    private String getLastModifiedKey(String name, String provider) {
        // Example: name "vod_download" and provider "abc" give "vod_download_abc". The result is
        // null when no provider is given and no account is active; the setters then store nothing.
        String key = null;
        if (provider != null) {
            key = name + "_" + provider;
        } else {
            if (Moxi.activeMoxi() != null && Moxi.activeMoxi().getAccount() != null) {
                key = name + "_" + Moxi.activeMoxi().getAccount().getPortalIdentity();
            }
        }
        return key;
    }

    /**
     * Copies one file to another
     *
     * @param sourceFile existing file to be copied
     * @param destFile   destination file which is the copy
     * @throws IOException in the event of failure.
     */
    public static void copyFile(File sourceFile, File destFile)
            throws IOException {
        Log.d(TAG, "copyFile " + destFile.getAbsolutePath());
        // FileOutputStream truncates an existing destination, so no bytes of an older, longer file
        // remain.
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        Log.d(TAG, "copyFile destFile exists=" + destFile.exists() + " length=" + destFile.length());
    }

    protected File[] getSortedFiles(Context context, final String fileMatch) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "getSortedFiles");
        }

        // The whole name must be the base name followed only by digits. "vod.sqlite1712345678901"
        // matches; "tmp.vod.sqlite1712345678901" and a "-journal" file next to it do not.
        final Pattern pattern = Pattern.compile(fileMatch + "(\\d+)");
        File fullName = context.getApplicationContext().getDatabasePath(fileMatch);
        File parent = fullName.getParentFile();//whatever the parent is

        File[] files = parent.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                Matcher matcher = pattern.matcher(filename);
                return matcher.matches();
            }
        });
        // newest first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File leftFile, File rightFile) {
                // Compares right to left, so the newest last-modified comes first and index 0 is
                // the file treated as active.
                Long right = rightFile.lastModified();
                return (right.compareTo(leftFile.lastModified()));
            }
        });
        if (LogManager.isDebug()) {
            for (File f : files) {
                Log.d(TAG, "db files: " + f.getName() + ", size: " + f.length());
            }
        }
        return files;
    }

    private int cleanUpDbFiles(final long currentFileTime, final String fileMatch) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "Delete old DB files:" + fileMatch);
        }
        File file = BaseApplication.getAppContext().getDatabasePath(fileMatch);
        File parent = file.getParentFile();//whatever the parent is
        File[] files = parent.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Prefix match, unlike getSortedFiles, so side files such as journals are counted
                // and removed along with their database.
                return filename.startsWith(fileMatch);
            }
        });
        int dbFiles = files.length;
        for (File f : files) {
            // Only files strictly older than the cutoff are deleted. The result is how many
            // matching files remain: 3 matches with 2 older gives 1.
            if (f.lastModified() < currentFileTime) {//delete
                Log.i(TAG, "Deleting DB file: " + f.getName());
                f.delete();
                dbFiles--;
            }
        }
        return dbFiles;
    }


    @Override
    public synchronized void loadEPG(URL url) {
    }

    @Override
    public void cancelLoadEPG() {
    }

    @Override
    public IMoxiError getLoadEPGError() {
        return _errorEPGLoading;
    }

    @Override
    public boolean isLoadingEPG() {
        return _isLoadingEPG;
    }

    protected String getEpgRequestName() {
        return "epg.download";
    }

    String getAttachEPGName(String epgDbPath) {
        StringBuilder aName = new StringBuilder(30).append(EPG_ATTACH_NAME);
        if (epgDbPath != null) {
            // Everything from the base name to the end of the path is appended. The path must
            // contain the base name, otherwise lastIndexOf gives -1 and substring throws.
            int lindex = epgDbPath.lastIndexOf(_epgDatabaseName);
            aName.append(epgDbPath.substring(lindex, epgDbPath.length()));
        }
        return aName.toString();
    }

    protected String getRealEPGName(Context context) {
        File file = getRealEPGFile(context);
        return file != null ? file.getName() : null;
    }

    protected File getRealEPGFile(Context context) {
        File[] files = getSortedFiles(context, _epgDatabaseName);
        //newest file first, or nothing.
        return files != null && files.length > 0 ? files[0] : null;
    }

    protected void setEpgLastModifiedDate(String date, String provider) {
        String key = getLastModifiedKey(getEpgRequestName(), provider);
        if (key != null) {
            MoxiSharedPreferences.getInstance().putString(key, date);
        }
    }

    protected String getEpgLastModifiedDate() {
        String epgLM = null;
        String key = getLastModifiedKey(getEpgRequestName(), null);
        if (key != null) {
            epgLM = MoxiSharedPreferences.getInstance().getString(key, null);
        }
        return epgLM;
    }

    private void cleanUpEPG(final long currentFileTime) {
        // No EPG file left means the stored Last-Modified date is cleared, so it does not describe
        // a file that no longer exists.
        if (cleanUpDbFiles(currentFileTime, _epgDatabaseName) == 0) {
            setEpgLastModifiedDate(null, null);
        }
        // Leftover temporary downloads older than the active file are removed as well.
        cleanUpDbFiles(currentFileTime, EPG_TMP_PREFIX + _epgDatabaseName);
    }

    protected IMoxiError reOpenEPG(final File tmpDbPath) {
        IMoxiError error = null;

        Log.i(TAG, "epg.reopen");

        final SQLiteDatabase oldDB = _epgDb;
        final Context context = BaseApplication.getAppContext();

        // The downloaded file is opened, and indexed when replacing an existing EPG, before the
        // write lock is taken, so readers are not held up by this slow work. A file that fails to
        // open is deleted by openEpg and nothing is swapped.
        SQLiteDatabase tmpDB = openEpg(context, tmpDbPath.getName());
        if (tmpDB != null) {
            if (oldDB != null) {
                indexEPG(tmpDB);
            }
            tmpDB.close();
            String newName;
            if (oldDB != null) {
                newName = tmpDbPath.getName().substring(EPG_TMP_PREFIX.length());
            } else {
                newName = _epgDatabaseName;
            }

            final File newDbPath = new File(tmpDbPath.getParent(), newName);
            if (newDbPath.exists()) {
                Log.d(TAG, "Deleting new DB file, it already exists:" + newDbPath.getName());
                newDbPath.delete();
            }
            _sqliteFileLock.writeLock().lock();
            try {
                if (oldDB != null) {
                    tmpDbPath.renameTo(newDbPath);
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "renamed TMP DB");
                    }
                } else {
                    try {
                        // On first run the file is copied, not renamed, so the temporary file
                        // stays behind for background indexing. If the copy fails it is renamed
                        // instead, and the fallback further down indexes the live database.
                        copyFile(tmpDbPath, newDbPath);
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "copied TMP DB");
                        }
                    } catch (IOException ioe) {
                        tmpDbPath.renameTo(newDbPath);
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "renamed TMP DB (failed copy)");
                        }
                    }
                }

                //reload the db
                _epgDb = openEpg(context, newDbPath.getName());
                if (LogManager.isDebug()) {
                    Log.d(TAG, "Reattaching EPG");
                }
                // The attach name includes the file's own suffix, so the new file can be attached
                // while the old one is still attached under a different name. The new one is
                // attached first, then the old one detached.
                _mainDb.execSQL("ATTACH DATABASE ? as ?", new String[]{_epgDb.getPath(), getAttachEPGName(_epgDb.getPath())});
                if (oldDB != null) {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "Detaching EPG");
                    }
                    _mainDb.execSQL("DETACH DATABASE ?", new String[]{getAttachEPGName(oldDB.getPath())});
                    oldDB.close();
                }

                //Populate station_major_attribute from EPG
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
                    // this.execSQL takes the read lock while this thread holds the write lock,
                    // which ReentrantReadWriteLock allows. INSERT OR IGNORE leaves rows that
                    // already exist untouched. With mobile_mp_supported set, the EXISTS clause
                    // fills the table only when it already has rows.
                    this.execSQL(DatabaseSelector.DatabaseAll, "INSERT OR IGNORE INTO station_major_attribute ( station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable ) " +
                            "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel " +
                            " WHERE EXISTS (SELECT * FROM station_major_attribute)", new Object[]{});
                } else {
                    this.execSQL(DatabaseSelector.DatabaseAll, "INSERT OR IGNORE INTO station_major_attribute ( station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable ) " +
                            "SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel ", new Object[]{});
                }
                // First run: the live file is a copy, so the temporary file still exists. The
                // background task indexes it and calls reOpenEPG again. By then _epgDb is set, so
                // that pass takes the replace path: it renames the indexed file to its name
                // without the prefix and swaps the attachment.
                if (oldDB == null) {
                    //Index the temporary copy in the background, then reopen from it
                    if (tmpDbPath.exists()) {
                        _executorEPGFileCleanup.execute(new Runnable() {
                            @Override
                            public void run() {
                                SQLiteDatabase tempDatabase = openEpg(BaseApplication.getAppContext(), tmpDbPath.getName());
                                indexEPG(tempDatabase);
                                tempDatabase.close();
                                reOpenEPG(tmpDbPath);
                            }
                        });
                    } else {
                        Log.d(TAG, "Fallback indexing of first run EPG");
                        // This runs while the write lock is held, so every reader waits until
                        // indexing finishes.
                        indexEPG(_epgDb);
                    }
                }

                // This executor has a single thread, so the cleanup never overlaps the background
                // indexing queued above, even if that takes longer than a minute.
                _executorEPGFileCleanup.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        // The new file's last-modified time is the cutoff. A rename keeps the
                        // download's time; a copy gets the time of the copy.
                        cleanUpEPG(newDbPath.lastModified());
                    }
                }, 1, TimeUnit.MINUTES);

            } finally {
                _sqliteFileLock.writeLock().unlock();
            }

            BaseApplication.sendNotification(new Intent("epg_load_complete"));
        }
        return error;
    }

    private void indexEPG(SQLiteDatabase tmpDB) {
        if (tmpDB != null) {
            try {
                Log.i(TAG, "CREATE INDEX EPG");
                // All indexes are built in one transaction. IF NOT EXISTS makes running this again
                // on an indexed file harmless.
                tmpDB.beginTransaction();
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_air_date on schedule (air_date)");
                Log.i(TAG, "CREATE INDEX ik_sch_air_date");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_end_date on schedule (end_date)");
                Log.i(TAG, "CREATE INDEX ik_sch_end_date");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_station_channel_id on schedule (station_channel_id)");
                Log.i(TAG, "CREATE INDEX ik_sch_station_channel_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_program_id on schedule (program_id)");
                Log.i(TAG, "CREATE INDEX ik_sch_program_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_air_end_date on schedule (air_date, end_date)");
                Log.i(TAG, "CREATE INDEX ik_sch_air_end_date");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sch_air_end_date_pid on schedule (air_date, end_date, program_id)");
                Log.i(TAG, "CREATE INDEX ik_sch_air_end_date_pid");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_prog_program_title_id on program (program_title_id)");
                Log.i(TAG, "CREATE INDEX ik_prog_program_title_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_prog_external_identifier on program (external_identifier)");
                Log.i(TAG, "CREATE INDEX ik_prog_external_identifier");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_prti_title on program_title (title)");
                Log.i(TAG, "CREATE INDEX ik_prti_title");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_cc_program_id on castcredit (program_id)");
                Log.i(TAG, "CREATE INDEX ik_cc_program_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_cc_cast_person_id on castcredit (cast_person_id)");
                Log.i(TAG, "CREATE INDEX ik_cc_cast_person_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_cc_cast_role_id on castcredit (cast_role_id)");
                Log.i(TAG, "CREATE INDEX ik_cc_cast_role_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_cp_first_name on cast_person (first_name)");
                Log.i(TAG, "CREATE INDEX ik_cp_first_name");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_cp_last_name on cast_person (last_name)");
                Log.i(TAG, "CREATE INDEX ik_cp_last_name");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_pc_category_id on program_category (category_id)");
                Log.i(TAG, "CREATE INDEX ik_pc_category_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_pc_program_id on program_category (program_id)");
                Log.i(TAG, "CREATE INDEX ik_pc_program_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_id on station_channel (station_id)");
                Log.i(TAG, "CREATE INDEX ik_sc_station_id");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_major_channel on station_channel (major_channel)");
                Log.i(TAG, "CREATE INDEX ik_sc_major_channel");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_sc_station_id_ch on station_channel (station_id, major_channel)");
                Log.i(TAG, "CREATE INDEX ik_sc_station_id_ch");
                tmpDB.setTransactionSuccessful();
                tmpDB.endTransaction();
                Log.i(TAG, "CREATE INDEX EPG - complete");
            } catch (Exception e) {
                Log.e(TAG, "failed to execute sql", e);
            }
        }
    }

    protected String getVodRequestName() {
        return "vod_download";
    }

    String getAttachVODName(String vodDbPath) {
        StringBuilder aName = new StringBuilder(30).append(VOD_ATTACH_NAME);
        if (vodDbPath != null) {
            // Example: ".../databases/vod.sqlite1712345678901" gives the attach name
            // "vodDbvod.sqlite1712345678901", which is unique per downloaded file.
            int lindex = vodDbPath.lastIndexOf(VOD_DATABASE_NAME);
            aName.append(vodDbPath.substring(lindex, vodDbPath.length()));
        }
        return aName.toString();
    }

    protected String getRealVODName(Context context) {
        File file = getRealVODFile(context);
        return file != null ? file.getName() : null;
    }

    protected File getRealVODFile(Context context) {
        File[] files = getSortedFiles(context, VOD_DATABASE_NAME);
        //newest file first, or nothing.
        return files != null && files.length > 0 ? files[0] : null;
    }

    @Override
    public IMoxiError getLoadVODError() {
        return _errorVODLoading;
    }

    @Override
    public boolean isLoadingVOD() {
        return _isLoadingVOD;
    }

    @Override
    public synchronized void loadVOD(URL url) {
        Log.i(TAG, "loadVOD " + url.toExternalForm());
        // loadVOD and the VOD branch of handleResponse share this object's monitor, so only one
        // VOD request runs; a call made while loading is ignored.
        if (_isLoadingVOD) {
            Log.d(TAG, "Already loading");
        } else {
            _cancelLoadingVOD = false;
            _isLoadingVOD = true;

            Context context = BaseApplication.getAppContext();
            // Example: "tmp.vod.sqlite1712345678901". The prefix keeps the file out of
            // getSortedFiles until reOpenVOD strips it.
            File newDbPath = context.getDatabasePath(VOD_TMP_PREFIX + VOD_DATABASE_NAME + System.currentTimeMillis());
            Log.i(TAG, "newDbPath=" + newDbPath);

            IURLSQLFileDelegate delegate = new URLSQLFileDelegate(this, null, "vodmetadata.sqlite", newDbPath);
            delegate.setEncryptionKeys(MoxiAccount.activeAccount().getEncryptionKeys());
            URLRetryPolicy retry = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
            _vodRequest = new URLRequest(getVodRequestName(), url.toString(), null, null, delegate, retry);

            // add authentication
            MoxiAccount.activeAccount().addAuthentication(_vodRequest.getRequest(), false);

            _sqliteFileLock.readLock().lock();
            try {
                File vodFile = getRealVODFile(context);

                //do we have an existing VOD file?
                if (vodFile != null) {
                    //last modified date stored for the current VOD sqlite file
                    String lastModified = getVodLastModifiedDate();
                    // The header is sent only when a VOD file exists and a date is stored;
                    // otherwise the whole file is requested.
                    if (lastModified != null) {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "if-modified-since:" + lastModified);
                        }
                        //lets the server skip the download when nothing has changed
                        _vodRequest.getRequest().addHeader("If-Modified-Since", lastModified);
                    }
                }
            } finally {
                _sqliteFileLock.readLock().unlock();
            }

            _errorVODLoading = null;
            _executorVODDownload.execute(new Runnable() {
                @Override
                public void run() {
                    //download at low priority when a VOD database is already available
                    if (_vodDb != null) {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    }
                    _vodRequest.start();
                }
            });
        }
    }

    @Override
    public void cancelLoadVOD() {
        if (LogManager.isDebug()) {
            Log.d(TAG, "Cancelling VOD Load _isLoadingVOD=" + _isLoadingVOD + " _vodRequest=" + _vodRequest);
        }
        if (_isLoadingVOD) {
            // The flag makes handleResponse discard whatever response arrives. The cancel itself
            // runs on its own executor so the caller does not block.
            _cancelLoadingVOD = true;
            if (_vodRequest != null) {
                _executorVODCancel.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (_vodRequest != null) {
                            if (LogManager.isDebug()) {
                                Log.d(TAG, "Cancelling VOD Request");
                            }
                            _vodRequest.cancel();
                        }
                    }
                });
            }
        }
    }

    /**
     * handleResponse is called with the results of the finished {@link IURLRequest}, since the
     * class implements the {@link IURLResponseDelegate} interface this is the expected callback
     *
     * @param response the {@link IURLRequestDelegate} with all the results of the request
     */
    @Override
    public void handleResponse(IURLRequestDelegate response) {
        if (response.getRequest().getName().contentEquals(getVodRequestName())) {
            synchronized (this) {
                Log.i(TAG, "handleResponse " + response.getStatusCode() + " _isLoadingVOD=" + _isLoadingVOD + " _vodRequest=" + _vodRequest);
                try {
                    IURLSQLFileDelegate sqlResponse = (IURLSQLFileDelegate) response;
                    // A cancelled load drops the response and sends no notification.
                    if (_cancelLoadingVOD) {
                        _isLoadingVOD = false;
                        _vodRequest = null;
                    } else if (response.getError() != null) {
                        _errorVODLoading = response.getError();
                        Log.e(TAG, "handleResponse " + _errorVODLoading.getErrorString());
                        // While a retry is pending, _isLoadingVOD stays true, so loadVOD keeps
                        // refusing new requests.
                        if (!response.getRequest().willRetry()) {
                            _isLoadingVOD = false;
                            _vodRequest = null;
                            BaseApplication.sendNotification(new Intent("vod_load_complete"));
                        }
                    } else if (response.getStatusCode() == 200) {
                        Log.i(TAG, "VOD SQLite downloaded");
                        _vodRequest = null;
                        _isLoadingVOD = false;
                        // With no active account the load flags are cleared, but the file is not
                        // swapped, no date is stored and nothing is sent.
                        if (Moxi.activeMoxi() != null && Moxi.activeMoxi().getAccount() != null) {
                            // When the server reports no update, the current file stays in place,
                            // but the date is still stored and completion is still sent.
                            if (sqlResponse.hasUpdated()) {
                                //open the new sqlite file to see if its totally broken.
                                _errorVODLoading = reOpenVOD(sqlResponse.getSavedFile());
                            }

                            //update the prefs to include the last modified date
                            String lastModified = response.getHttpResponse().getFirstHeader("last-modified") != null ? response.getHttpResponse().getFirstHeader("last-modified").getValue() : null;
                            setVodLastModifiedDate(lastModified, null);

                            BaseApplication.sendNotification(new Intent("vod_load_complete"));
                        }
                    } else {
                        // Any status other than 200 that carries no error ends the load with
                        // vod_load_failed.
                        _isLoadingVOD = false;
                        _vodRequest = null;
                        BaseApplication.sendNotification(new Intent("vod_load_failed"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "handleResponse ", e);
                    BaseApplication.sendNotification(new Intent("vod_load_complete"));
                }
            }
        }
    }

    protected IMoxiError reOpenVOD(final File tmpDbPath) {
        IMoxiError error = null;

        Log.i(TAG, "vod.reopen");

        final SQLiteDatabase oldDB = _vodDb;
        final Context context = BaseApplication.getAppContext();

        // Validated, and indexed when replacing, outside the write lock. A file that fails to open
        // is deleted and the current VOD stays in place.
        SQLiteDatabase tmpDB = openVod(context, tmpDbPath.getName());
        if (tmpDB != null) {
            if (oldDB != null) {
                indexVOD(tmpDB);
            }
            tmpDB.close();
            // Dropping "tmp." turns "tmp.vod.sqlite1712345678901" into "vod.sqlite1712345678901",
            // which getSortedFiles then returns as the newest file.
            final File newDbPath = new File(tmpDbPath.getParent(), tmpDbPath.getName().substring(VOD_TMP_PREFIX.length()));
            _sqliteFileLock.writeLock().lock();
            try {
                tmpDbPath.renameTo(newDbPath);
                if (LogManager.isDebug()) {
                    Log.d(TAG, "renamed TMP DB");
                }

                //reload the db
                _vodDb = openVod(context, newDbPath.getName());
                if (LogManager.isDebug()) {
                    Log.d(TAG, "Reattaching VOD");
                }
                // Attach the new file before detaching the old one; their attach names differ by
                // file suffix, so both can be attached at once.
                _mainDb.execSQL("ATTACH DATABASE ? as ?", new String[]{_vodDb.getPath(), getAttachVODName(_vodDb.getPath())});
                if (oldDB != null) {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "Detaching VOD");
                    }
                    _mainDb.execSQL("DETACH DATABASE ?", new String[]{getAttachVODName(oldDB.getPath())});

                    oldDB.close();
                }

                // The first VOD download goes live unindexed. Indexing runs a minute later under
                // the write lock so no query touches the file meanwhile, and it reads _vodDb at
                // that moment.
                if (oldDB == null) {
                    _executorVODFileCleanup.schedule(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                            _sqliteFileLock.writeLock().lock();
                            try {
                                indexVOD(_vodDb);
                            } finally {
                                _sqliteFileLock.writeLock().unlock();
                            }
                        }
                    }, 1, TimeUnit.MINUTES);
                }

                // Deletes VOD files older than the new one. With a single thread this waits behind
                // the first-run indexing task.
                _executorVODFileCleanup.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        cleanUpVOD(newDbPath.lastModified());
                    }
                }, 1, TimeUnit.MINUTES);
            } finally {
                _sqliteFileLock.writeLock().unlock();
            }

            BaseApplication.sendNotification(new Intent("vod_load_complete"));
        }
        return error;
    }

    protected void setVodLastModifiedDate(String date, String provider) {
        String key = getLastModifiedKey(getVodRequestName(), provider);
        if (key != null) {
            MoxiSharedPreferences.getInstance().putString(key, date);
        }
    }

    protected String getVodLastModifiedDate() {
        return MoxiSharedPreferences.getInstance().getString(getLastModifiedKey(getVodRequestName(), null), null);
    }

    private void cleanUpVOD(final long currentFileTime) {
        // No VOD file remaining clears the stored date, so the next loadVOD requests the full file
        // without If-Modified-Since.
        if (cleanUpDbFiles(currentFileTime, VOD_DATABASE_NAME) == 0) {
            setVodLastModifiedDate(null, null);
        }
    }

    private void indexVOD(SQLiteDatabase tmpDB) {
        if (tmpDB != null) {
            try {
                Log.i(TAG, "CREATE INDEX VOD");
                // One transaction for all VOD indexes; IF NOT EXISTS makes repeated runs harmless.
                tmpDB.beginTransaction();
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cat_parent on vod_category (parent_id)");
                Log.i(TAG, "CREATE INDEX ik_vod_cat_parent");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cat_service on vod_category (service_id)");
                Log.i(TAG, "CREATE INDEX ik_vod_cat_service");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_service_type_code on vod_service (type,cmm_service_code)");
                Log.i(TAG, "CREATE INDEX ik_vod_service_type_code");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cast_person_person on vod_castperson (person_id)");
                Log.i(TAG, "CREATE INDEX ik_vod_cast_person_person");
                tmpDB.execSQL("CREATE INDEX IF NOT EXISTS ik_vod_cast_credit_person_asset on vod_castcredit (person_id,asset_id)");
                Log.i(TAG, "CREATE INDEX ik_vod_cast_credit_person_asset");
                tmpDB.setTransactionSuccessful();
                tmpDB.endTransaction();
                Log.i(TAG, "CREATE INDEX VOD - complete");
            } catch (Exception e) {
                Log.e(TAG, "failed to execute sql", e);
                if (tmpDB.inTransaction()) {
                    tmpDB.endTransaction();
                }
            }
        }
    }
}
