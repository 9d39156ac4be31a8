/*
 * Keeps one process-wide ISQLiteManager, created lazily on first use. The "app_mode" preference
 * chooses its type: "moxi" is the default, and both modes are compared ignoring case. Once set,
 * the same instance is returned even if the preference changes later. An unrecognised mode leaves
 * it null, so getSQLiteManager returns null. None of these methods is synchronized.
 */
package com.brivivik.whs.util.db;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class SQLiteManagerFactory {

    private static ISQLiteManager s_manager = null;

    public static ISQLiteManager getSQLiteManager(){
        if(s_manager == null){
            String mode = MoxiSharedPreferences.getInstance().getString("app_mode", "moxi");
            if(mode.equalsIgnoreCase("moxi")){
                createMoxiSQLiteManager();
            } else if (mode.equalsIgnoreCase("DreamGallery")){
                createDreamGallerySQLiteManager(true);
            }
        }
        return s_manager;
    }

    public static ISQLiteManager createMoxiSQLiteManager(){
        if(s_manager == null)
            s_manager = new MoxiSQLiteManager();
        return s_manager;
    }

    public static ISQLiteManager createDreamGallerySQLiteManager(boolean fromStart){
        if(s_manager == null)
            s_manager = new DreamGallerySQLiteManager();
        // Databases are opened whenever _mainDb is null, even on an instance that already exists.
        if(((SQLiteManager)s_manager)._mainDb == null){
            ((DreamGallerySQLiteManager)s_manager).openDatabasesAll(true);
        }
        return s_manager;
    }
}
