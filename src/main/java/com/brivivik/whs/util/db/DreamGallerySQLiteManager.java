/*
 * Manages the app's SQLite files: a DVR, a local and an EPG database, plus a main database opened
 * with their paths. All opening waits until an EPG name is set, because the constructor leaves it
 * null. Reset and background reload both hold the shared write lock while closing, deleting or
 * swapping files. A reload opens the new EPG file, attaches it to the main database under a
 * path-derived alias, detaches the old one and reports the outcome by broadcast and to the guide
 * event delegate.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DreamGallerySQLiteManager extends SQLiteManager {
    /**
     * The running or last reload task; it is cancelled when a new reload starts while one is
     * loading.
     */
    protected ReloadDBTask _reloadDB;

    /**
     * default constructor
     */
    public DreamGallerySQLiteManager() {

        super();

        // Guide db, which one?
        _epgDatabaseName = null;

        // With the name still null this call opens nothing; setInitalEpgDatabaseName triggers the
        // real open.
        openDatabasesAll(true);

    }

    /**
     * Opens DVR and local first, then EPG, whose failure is caught so the main database still
     * opens; any database that failed is passed to openMain as a null path.
     */
    void openDatabasesAll(boolean isStartup) {

        if (_epgDatabaseName != null) {

            Exception loadEx = null;

            _dvrDb = openDvr(BaseApplication.getAppContext());
            _localDb = openLocal(BaseApplication.getAppContext());

            try {
                _epgDb = openEpg(BaseApplication.getAppContext());
            }
            catch (Exception ex) {
                Log.i(TAG, "open EPG DB error=" + ex.getMessage());

                if (isStartup) {
                    loadEx = ex;
                }
            }

            _mainDb =
                            openMain(BaseApplication.getAppContext(), _dvrDb != null ? _dvrDb.getPath() : null,
                                            _localDb != null ? _localDb.getPath() : null, _epgDb != null ? _epgDb
                                                            .getPath() : null, null);

            // At startup the delegate always hears about the load, with the caught exception or
            // null on success.
            if (isStartup) {

                //
                // Notify event if startup sequence...
                //
                if (loadEx != null) {
                    GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_epgDatabaseName, loadEx);
                }
                else {
                    GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_epgDatabaseName, null);
                }
            }
        }
    }

    /**
     * @see com.brivivik.whs.util.db.SQLiteManager#resetDatabasesAll()
     */
    @Override
    public void resetDatabasesAll(String lineup) {

        Context appContext;

        // Taking the write lock keeps a reload task, which takes the same lock, from swapping
        // files mid-reset.
        _sqliteFileLock.writeLock().lock();

        try {

            if (_mainDb != null) {
                // close the database
                _mainDb.close();
                _mainDb = null;
            }

            if (_epgDb != null) {
                // close the database
                _epgDb.close();
                _epgDb = null;
            }

            if (_dvrDb != null) {
                // close the database
                _dvrDb.close();
                _dvrDb = null;
            }

            if (_localDb != null) {
                // close the database
                _localDb.close();
                _localDb = null;
            }

            setEpgLastModifiedDate(null, lineup);
            appContext = BaseApplication.getAppContext();
            // remove all epg files
            File[] files = getSortedEPGFiles(appContext);
            int count = files.length;
            for (int i = 0; i < count; i++) {
                File file = files[i];
                appContext.deleteDatabase(file.getName());
            }

            // remove the dvr and local databases
            appContext.deleteDatabase("dvr.sqlite");
            appContext.deleteDatabase("local.sqlite");

            // reopen the databases
            openDatabasesAll(false);

        }
        finally {
            _sqliteFileLock.writeLock().unlock();
        }

    }

    /*
     * (non-Javadoc)
     * @see com.brivivik.whs.util.db.SQLiteManager#openEpg(android.content.
     * Context)
     */
    @Override
    protected SQLiteDatabase openEpg(Context context) throws SQLException {
        // With the debug preference, the file name comes from getRealEPGName; if that is null, no
        // EPG database is opened.
        if (MoxiSharedPreferences.getInstance().getBoolean("use_debug_epg", false)) {
            String epgName = getRealEPGName(context);
            return epgName != null ? openEpg(context, epgName) : null;
        }
        return openEpg(context, _epgDatabaseName);
    }

    protected File[] getSortedEPGFiles(final Context context) {

        if (LogManager.isDebug()) {
            Log.d(TAG, "getSortedEPGFiles");
        }
        final String name = _epgDatabaseName;
        File base;
        final String regex;
        if (MoxiSharedPreferences.getInstance().getBoolean("use_debug_epg", false)) {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            base = new File(downloadDir, name);
            // In debug mode the name with zero or more trailing digits matches, so for a name
            // "guide" both "guide" and "guide3" qualify; otherwise at least one digit is needed
            // and "guide" alone is excluded.
            regex = _epgDatabaseName + "(\\d*)";
        }
        else {
            // Determine base directory using original name (without
            // appended digits)...
            base = context.getApplicationContext().getDatabasePath(name);
            regex = _epgDatabaseName + "(\\d+)";
        }

        final Pattern pattern = Pattern.compile(regex);

        File[] files = base.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                Matcher matcher = pattern.matcher(filename);
                return matcher.matches();
            }
        });

        // Sort newest file names first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                Long l1 = Long.valueOf(file2.lastModified());
                Long l2 = Long.valueOf(file1.lastModified());
                return l1.compareTo(l2);
            }
        });

        if (LogManager.isDebug()) {
            for (File file : files) {
                Log.d(TAG, "EPG db files: " + file.getName() + ", size: " + file.length());
            }
        }
        if (MoxiSharedPreferences.getInstance().getBoolean("use_debug_epg", false)) {
            // In debug mode the newest downloaded file is copied to the app database path
            // "epg.sqlite" and that path replaces the first entry; a failed copy is only logged,
            // leaving the replaced entry in place.
            File originalEPGFile = files[0];
            File newEPGFile = context.getApplicationContext().getDatabasePath("epg.sqlite");
            files[0] = newEPGFile;
            try {
                copyFile(originalEPGFile, newEPGFile);
            }
            catch (IOException e) {
                Log.e(TAG, "loadEPG ", e);
            }
        }

        return files;
    }

    /**
     * @see com.brivivik.whs.util.db.SQLiteManager#reloadEPG(java.lang.String)
     */
    @Override
    public void reloadEPG(String path) {

        // A reload needs an open EPG database; otherwise this becomes a first full open with
        // startup notification.
        if (_epgDb != null) {

            if (_reloadDB != null && isLoadingEPG()) {
                _reloadDB.cancel(true);
            }

            // Set here before the task starts so isLoadingEPG is true at once; the task clears it
            // in its finally block.
            _isLoadingEPG = true;

            _reloadDB = new ReloadDBTask(path);
            _reloadDB.execute();

        }
        else {
            // Otherwise the databases are not open yet
            openDatabasesAll(true);
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.brivivik.whs.util.db.SQLiteManager#setInitalEpgDatabaseName(java.lang
     * .String )
     */
    @Override
    public boolean setInitalEpgDatabaseName(String name) {
        // Only the first call takes effect and opens everything; later calls return false and
        // change nothing.
        if (_epgDatabaseName == null) {
            // never called yet
            _epgDatabaseName = name;
            openDatabasesAll(true);
            return true;
        }
        return false;
    }

    /**
     * Background swap of the EPG database to the file given to the constructor.
     */
    class ReloadDBTask extends AsyncTask<Void, Void, Void> {

        private String _name;

        public ReloadDBTask(String name) {
            _name = name;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            String currentDbPath = null;
            String currentAttachName = null;
            try {
                // The write lock is held for the whole swap so no other locked work sees a
                // half-changed set of databases.
                _sqliteFileLock.writeLock().lock();

                // open the new EPG database first, so that a failed open keeps the current one
                SQLiteDatabase epgDb = openEpg(BaseApplication.getAppContext(), _name);
                if (epgDb == null) {
                    throw new SQLException("open EPG DB failed: " + _name);
                }

                if (_epgDb != null) {
                    currentDbPath = _epgDb.getPath();
                    // The old alias is derived before closing so it can be detached afterwards.
                    currentAttachName = getAttachEPGName(currentDbPath);
                    Log.d(TAG, "currentDbPath: " + currentDbPath);
                    _epgDb.close();
                }

                // rewrite database name
                _epgDatabaseName = _name;

                _epgDb = epgDb;
                if (LogManager.isDebug()) {
                    Log.d(TAG, "Reattaching EPG: " + _epgDb.getPath());
                }
                // attach the new database if its path changed
                if (currentDbPath == null || !currentDbPath.equals(_epgDb.getPath())) {
                    _mainDb.execSQL("ATTACH DATABASE ? as ?",
                                                                new String[] {
                                                                                _epgDb.getPath(),
                                                                                getAttachEPGName(_epgDb.getPath()) });
                    if (currentAttachName != null) {
                        _mainDb.execSQL("DETACH DATABASE ?", new String[] { currentAttachName });
                    }
                }

                // add any stations into station_major_attribute that are in the
                // lineup but not in the attribute table
                String lineupSQL =
                                "INSERT OR IGNORE INTO station_major_attribute ( station_id, major_channel, hidden, user_hidden, favorite, blocked, suspended, visible, tunable ) SELECT station_id, major_channel, 0, 0, 0, 0, 0, 0, 0 FROM station_channel "
                                                + " WHERE EXISTS (SELECT * FROM station_major_attribute)";
                // The EXISTS guard means rows are only added when the attribute table already has
                // at least one row; an empty table stays empty.
                execSQL(DatabaseSelector.DatabaseAll, lineupSQL, new Object[] {});

                // set the final database name
                _epgDatabaseName = _name;

                // notify of swap
                BaseApplication.sendNotification(new Intent("epg_load_complete"));
                GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_name, null);
            }
            catch (Exception e) {

                // Any failure sends "epg_load_failed" and passes the exception to the delegate.
                BaseApplication.sendNotification(new Intent("epg_load_failed"));
                GuideEventDelegateFactory.getGuideEventDelegate().epgSQLiteLoaded(_name, e);
                return null;

            }
            finally {

                // Runs on success and failure alike, so the loading flag is cleared and the lock
                // released.
                _isLoadingEPG = false;
                _sqliteFileLock.writeLock().unlock();
            }

            return null;
        }

    }

}
