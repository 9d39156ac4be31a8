package com.brivivik.whs.util.db;

import android.database.Cursor;

import com.brivivik.whs.app.IMoxiError;

import java.net.URL;

/**
 * Access to the app's databases (main, with DVR, EPG, local and VOD attached) and to the
 * download of the EPG and VOD files.
 */
public interface ISQLiteManager {

    /**
     * Which database a statement is meant for. The ordinal is parcelled, so keep the order.
     */
    enum DatabaseSelector {
        DatabaseAll,
        DatabaseEPG,
        DatabaseDVR,
        DatabaseLocal,
        DatabaseVOD
    }

    Cursor query(DatabaseSelector queryType, String query);
    Cursor query(DatabaseSelector queryType, String query, String[] selectionArgs);
    Cursor query(DatabaseSelector queryType, String sql, String selection, String[] selectionArgs, String orderBy);

    void execSQL(DatabaseSelector queryType, String query, Object... args);

    void beginTransaction(DatabaseSelector queryType);
    void setTransactionSuccessful(DatabaseSelector queryType);
    void endTransaction(DatabaseSelector queryType);

    boolean exists(DatabaseSelector selector);

    void resetDatabasesAll(String identity);
    void onLocaleChanged();

    void loadEPG(URL url);
    void cancelLoadEPG();
    IMoxiError getLoadEPGError();
    boolean isLoadingEPG();

    /**
     * Reloads the guide from the named EPG database file.
     */
    void reloadEPG(String name);
    boolean setInitalEpgDatabaseName(String name);

    void loadVOD(URL url);
    void cancelLoadVOD();
    IMoxiError getLoadVODError();
    boolean isLoadingVOD();
}
