/*
 * Downloads the EPG SQLite file in the background and swaps it in when a new copy arrives, on top
 * of the shared SQLiteManager base. loadEPG builds an authenticated request whose delegate saves
 * the body to a timestamped temp file using the active account's encryption keys, then runs it on
 * the download executor. handleResponse, on the same monitor, resets the loading state, reopens
 * the EPG from the saved file when it changed, stores the Last-Modified value and broadcasts an
 * epg_load_complete or epg_load_failed intent. cancelLoadEPG only raises a flag and cancels the
 * request on another executor, and handleResponse then discards the result. _isLoadingEPG,
 * _cancelLoadingEPG and _epgRequest carry the state shared by all three.
 */
package com.brivivik.whs.util.db;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.IURLSQLFileDelegate;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.util.network.URLSQLFileDelegate;

import java.io.File;
import java.net.URL;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Concrete {@link ISQLiteManager} for Moxi applications.
 */
public class MoxiSQLiteManager extends SQLiteManager {

    static {
        // Loads the native library behind the org.sqlite.database bindings once per class load,
        // before the constructor opens any database.
        System.loadLibrary("sqliteX");
    }

    public MoxiSQLiteManager() {
        // The name is assigned before openDatabasesAll runs in the constructor; loadEPG and the
        // response handling also build file and request data from it.
        _epgDatabaseName = "epg.sqlite";
        openDatabasesAll();
    }

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    protected SQLiteDatabase openEpg(Context context) throws SQLException {
        // Yields null when getRealEPGName finds no name, so callers must accept a missing EPG
        // database; otherwise it delegates to the two-argument openEpg.
        SQLiteDatabase epgDb = null;
        String dbName = getRealEPGName(context);
        if (dbName != null)
            epgDb = openEpg(context, dbName);
        return epgDb;
    }

    /**
     * Force the loading of the EPG SQLite.
     *
     * @param uri URL of the file to download
     */
    @Override
    public synchronized void loadEPG(final URL uri) {
        // The method is synchronized on the same monitor as the block in handleResponse, so
        // checking and setting _isLoadingEPG cannot interleave with a response being handled.
        Log.i(TAG, "loadEPG " + uri.toExternalForm());

        // A call made while a download is running is ignored; only handleResponse clears the flag.
        if (_isLoadingEPG) {
            Log.d(TAG, "Already loading");
            return;
        }
        // Clearing the cancel flag here keeps a cancel aimed at an earlier load from discarding
        // this one.
        _cancelLoadingEPG = false;
        _isLoadingEPG = true;
        Context context = BaseApplication.getAppContext();
        // Appending the current time in milliseconds gives each download its own file in the app
        // database directory, apart from the live EPG file.
        File newDbPath = context.getDatabasePath("tmp." + _epgDatabaseName + System.currentTimeMillis());
        Log.i(TAG, "newDbPath=" + newDbPath);
        IURLSQLFileDelegate delegate = new URLSQLFileDelegate(this, null, _epgDatabaseName, newDbPath);
        delegate.setEncryptionKeys(MoxiAccount.activeAccount().getEncryptionKeys());
        URLRetryPolicy retries = new URLRetryPolicy(1, 90, 1,
                IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
        _epgRequest = new URLRequest(getEpgRequestName(), uri.toString(), null, null, delegate, retries);
        // Authentication goes onto the underlying request before the request is started on the
        // executor.
        MoxiAccount.activeAccount().addAuthentication(_epgRequest.getRequest(), false);

        // Only add the If-Modified-Since header when an EPG file already exists locally,
        // so that a 304 response can fall back on that file.
        _sqliteFileLock.readLock().lock();
        // The local file and its stored date are read under the read lock, which the finally block
        // releases even if the lookup throws.
        try {
            File epgFile = getRealEPGFile(context);
            if (epgFile != null) {
                String lmd = getEpgLastModifiedDate();
                if (lmd != null) {
                    if (LogManager.isDebug())
                        Log.d(TAG, "if-modified-since:" + lmd);
                    _epgRequest.getRequest().addHeader("If-Modified-Since", lmd);
                }
            }
        } finally {
            _sqliteFileLock.readLock().unlock();
        }

        // Clears the error from a previous run so that only this download's outcome is reported.
        _errorEPGLoading = null;
        _executorEPGDownload.execute(new Runnable() {
            @Override
            public void run() {
                // A refresh runs at minimum thread priority while an EPG database is already open;
                // the first download keeps the default priority.
                if (_epgDb != null)
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                _epgRequest.start();
            }
        });
    }

    /**
     * If EPG is being loaded this method cancels the running request.
     * If EPG is not being loaded this method has no effect.
     */
    @Override
    public void cancelLoadEPG() {
        if (LogManager.isDebug())
            Log.d(TAG, "Cancelling EPG Load _isLoadingEPG=" + _isLoadingEPG + " _epgRequest=" + _epgRequest);

        // Returns without effect when nothing is loading, so repeated cancels are harmless.
        if (!_isLoadingEPG)
            return;

        // Once set, handleResponse drops the response whatever its status or error, and it clears
        // the loading state.
        _cancelLoadingEPG = true;

        if (_epgRequest != null) {
            // The cancel runs on _executorEPGCancel, not on the calling thread.
            _executorEPGCancel.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again because handleResponse may have cleared the request before
                    // this task runs.
                    if (_epgRequest != null) {
                        if (LogManager.isDebug()) Log.d(TAG, "Cancelling EPG Request");
                        _epgRequest.cancel();
                    }
                }
            });
        }
    }

    /**
     * {@link com.brivivik.whs.util.network.IURLRequestDelegate} implementation
     * that additionally handles the EPG download response.
     *
     * @param response Request
     */
    @Override
    public void handleResponse(IURLRequestDelegate response) {
        // The base class handles every response first; only the request whose name matches the EPG
        // request name goes on to the EPG handling.
        super.handleResponse(response);
        if (!response.getRequest().getName().contentEquals(getEpgRequestName()))
            return;
        synchronized (this) {
            Log.i(TAG, "handleResponse " + response.getStatusCode() + " _isLoadingEPG=" + _isLoadingEPG + " _epgRequest=" + _epgRequest);
            try {
                IURLSQLFileDelegate urlResponse = (IURLSQLFileDelegate) response;

                // Cancellation takes precedence over both the error and the status code.
                if (_cancelLoadingEPG) {
                    _isLoadingEPG = false;
                    _epgRequest = null;
                } else if (response.getError() != null) {
                    _errorEPGLoading = response.getError();
                    Log.e(TAG, "handleResponse " + _errorEPGLoading.getErrorString());
                    // When displayError is false the error is kept, but the loading flags stay set
                    // and no notification is sent.
                    if (response.displayError()) {
                        _isLoadingEPG = false;
                        _epgRequest = null;
                        BaseApplication.sendNotification(new Intent("epg_load_failed"));
                    }
                } else if (response.getStatusCode() == 200) {

                    Log.i(TAG, "EPG SQLite downloaded");
                    _epgRequest = null;
                    _isLoadingEPG = false;

                    // The flags are already reset, so this return leaves the manager idle without
                    // sending a notification.
                    if (Moxi.activeMoxi() == null || Moxi.activeMoxi().getAccount() == null)
                        return;

                    // Without an update the open EPG is kept. A reopen failure is stored in
                    // _errorEPGLoading, but epg_load_complete is still sent.
                    if (urlResponse.hasUpdated()) {
                        File downloaded = urlResponse.getSavedFile();
                        _errorEPGLoading = reOpenEPG(downloaded);
                    }

                    // A response without a Last-Modified header stores no date, but the
                    // notification is still sent.
                    if (response.getHttpResponse().getFirstHeader("last-modified") != null) {
                        String lmd = response.getHttpResponse().getFirstHeader("last-modified").getValue();
                        setEpgLastModifiedDate(lmd, null);
                    }

                    BaseApplication.sendNotification(new Intent("epg_load_complete"));

                } else {
                    // Any status other than 200 that arrives without an error clears the flags and
                    // is reported as a failure.
                    _isLoadingEPG = false;
                    _epgRequest = null;
                    BaseApplication.sendNotification(new Intent("epg_load_failed"));
                }
            } catch (Exception e) {
                // Exceptions are logged and reported as a failed load. Flags not yet reset stay as
                // they were.
                Log.e(TAG, "handleResponse ", e);
                // Whatever the loading state is at the point of failure, a failure notice is
                // broadcast.
                BaseApplication.sendNotification(new Intent("epg_load_failed"));
            }
        }
    }

    /**
     * Has no effect in this manager.
     */
    @Override
    public void reloadEPG(String seriesFilename) {
        // nothing to reload
    }

    /**
     * Always returns false and changes no state.
     */
    @Override
    public boolean setInitalEpgDatabaseName(String epgDatabaseName) {
        // nothing to set
        return false;
    }
}
