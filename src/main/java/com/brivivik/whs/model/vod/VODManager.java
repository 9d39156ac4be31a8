/*
 * Manages video-on-demand data for the active account. It starts the metadata database download,
 * builds in-memory service and category caches from that database, and answers asset, resource and
 * cast queries. It also keeps a local rental and subscription table in step with the portal web
 * services. Portal calls go out as named URLRequests on a single-thread executor, and
 * handleResponse routes each finished request by its name prefix to processBookmarkInfo or
 * processPortalInfo, which write the rental tables, send app notifications and re-arm the rental
 * expiry timer. Loading and portal refresh stay off until account.activate sets the supported
 * flag, and query methods return null until loadDb marks the VOD database as present.
 */
package com.brivivik.whs.model.vod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.model.vod.model.IVODRental;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODAssetCache;
import com.brivivik.whs.model.vod.model.VODCastCrew;
import com.brivivik.whs.model.vod.model.VODCategory;
import com.brivivik.whs.model.vod.model.VODMyRentalCategory;
import com.brivivik.whs.model.vod.model.VODRental;
import com.brivivik.whs.model.vod.model.VODResource;
import com.brivivik.whs.model.vod.model.VODService;
import com.brivivik.whs.model.vod.queries.VODQuery;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. It also implements IURLResponseDelegate, and its
 * handleResponse parses portal replies for the request names built in this class, so the request
 * and response halves share the same caches, tables and timer.
 */
public class VODManager implements IVODManager, IURLResponseDelegate {
    /**
     * Column names of the local rental table. A rental row is matched to a vod_asset row either by
     * the pair (paid, pid) or by asset_id, which is why every rental statement below stores or
     * compares all three.
     */
    public static final String DB_COLUMN_RENTAL_ASSET_ID = "asset_id";
    public static final String DB_COLUMN_RENTAL_EXPIRES = "expires";
    public static final String DB_COLUMN_RENTAL_PAID = "paid";
    public static final String DB_COLUMN_RENTAL_PID = "pid";
    public static final String DB_COLUMN_RENTAL_POSITION = "position";
    public static final String DB_COLUMN_RENTAL_SUBSCRIPTION_ID = "id";
    public static final String DB_COLUMN_RENTAL_SUBSCRIPTION_SERVICE_CODE = "service_code";
    /**
     * These index the columns that the rental statements filter or sort on: the (pid, paid) pair
     * used in the matching clauses and joins, the expiry used by getNextExpiredRental's ORDER BY,
     * and the subscription service code used by the sub-select in getMyRentalCategoryAssets.
     */
    public static final String DB_INDEX_CREATE_RENTAL_EXPIRES = "CREATE INDEX IF NOT EXISTS ik_rental_expires ON rental(expires)";
    public static final String DB_INDEX_CREATE_RENTAL_PID_PAID = "CREATE INDEX IF NOT EXISTS ik_rental_pid_paid ON rental(pid,paid)";
    public static final String DB_INDEX_CREATE_RENTAL_SUBSCRIPTION_CODE = "CREATE INDEX IF NOT EXISTS ik_rental_sub_code ON rental_subscription(service_code)";
    public static final String DB_INDEX_DROP_RENTAL_EXPIRES = "DROP INDEX IF EXISTS ik_rental_expires";
    public static final String DB_INDEX_DROP_RENTAL_PID_PAID = "DROP INDEX IF EXISTS ik_rental_pid_paid";
    public static final String DB_INDEX_DROP_RENTAL_SUBSCRIPTION_CODE = "DROP INDEX IF EXISTS ik_rental_sub_code";
    public static final String DB_INDEX_NAME_RENTAL_EXPIRES = "ik_rental_expires";
    public static final String DB_INDEX_NAME_RENTAL_PID_PAID = "ik_rental_pid_paid";
    public static final String DB_INDEX_NAME_RENTAL_SUBSCRIPTION_CODE = "ik_rental_sub_code";
    /**
     * asset_id is the primary key, so the INSERT OR REPLACE in setRentals overwrites an earlier
     * row for the same asset instead of adding a second one.
     */
    public static final String DB_TABLE_CREATE_RENTAL = "CREATE TABLE IF NOT EXISTS rental (asset_id TEXT PRIMARY KEY, paid TEXT, pid TEXT, position INTEGER, expires TEXT)";
    /**
     * id is an autoincrement key and service_code has no unique constraint, so INSERT OR REPLACE
     * never finds a conflict here, and a code that arrives twice is stored as two rows.
     */
    public static final String DB_TABLE_CREATE_RENTAL_SUBSCRIPTION = "CREATE TABLE IF NOT EXISTS rental_subscription (id INTEGER PRIMARY KEY AUTOINCREMENT, service_code TEXT NOT NULL)";
    public static final String DB_TABLE_DROP_RENTAL = "DROP TABLE IF EXISTS rental";
    public static final String DB_TABLE_DROP_RENTAL_SUBSCRIPTION = "DROP TABLE IF EXISTS rental_subscription";
    public static final String DB_TABLE_NAME_RENTAL = "rental";
    public static final String DB_TABLE_NAME_RENTAL_CREDIT = "rental_credit";
    public static final String DB_TABLE_NAME_RENTAL_SUBSCRIPTION = "rental_subscription";
    public static final String DB_TABLE_SET_RENTAL = "INSERT OR REPLACE INTO rental(asset_id,paid,pid,position,expires) VALUES (?,?,?,?,?)";
    public static final String DB_TABLE_SET_RENTAL_SUBSCRIPTION = "INSERT OR REPLACE INTO rental_subscription(service_code) VALUES (?)";
    public static final String DB_TABLE_TRUNCATE_RENTAL = "DELETE FROM rental";
    public static final String DB_TABLE_TRUNCATE_RENTAL_SUBSCRIPTION = "DELETE FROM rental_subscription";
    /**
     * The WHERE clause hits a row when either its paid/pid pair or its asset_id matches, so
     * callers bind all of position, paid, pid and asset id in that order. A statement that matches
     * no row changes nothing.
     */
    public static final String DB_TABLE_UPDATE_RENTAL_BOOKMARK = "UPDATE OR IGNORE rental SET position=? WHERE (paid=? AND pid=?) OR asset_id=?";
    public static final String DB_TABLE_UPDATE_RENTAL_EXPIRY = "UPDATE OR IGNORE rental SET expires=? WHERE (paid=? AND pid=?) OR asset_id=?";

    private static final String TAG = VODManager.class.getSimpleName();
    /**
     * Sent as the v= query parameter of the metadata download URL that createRequest builds.
     */
    private static final Object VOD_VERSION = "2";

    /**
     * Written only by heedAccountActivate from a preference. Both queryPortal and loadDb check it,
     * so it must be set before either of them runs.
     */
    private boolean _vodSupported = false;

    /**
     * Each executor has a single thread. Portal requests therefore start one after another and off
     * the caller's thread, and cache rebuilds run on their own thread, separate from network work.
     */
    private ScheduledExecutorService _executorRequests = Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService _executorCaches = Executors.newSingleThreadScheduledExecutor();

    /**
     * Becomes true only in loadDb, once the VOD database is found. While it is false, almost every
     * query method returns null without touching the database.
     */
    private boolean _hasVodDb;
    /**
     * Both info fields are read lazily from vod_info. loadDb sets them back to null so that a
     * newly downloaded database gets read again.
     */
    private Calendar _infoBuildDate;
    private Integer _infoVersion;
    /**
     * Keyed by identity. buildCaches fills these maps in bulk, and getServiceForIdentity and
     * getCategory add single entries on a miss. getServiceForIdentity reads and writes its map
     * without holding the instance lock, which is why concurrent maps are used.
     */
    private Map<String, VODService> _servicesCache;
    private Map<String, VODCategory> _categoriesCache;
    /**
     * The value passed to VODAssetCache is 200 * 1024 = 204,800. The cache holds assets fetched by
     * getCategoryAssetsForIds and any asset passed to addAssetToCache.
     */
    private VODAssetCache _assetsCache;

    public static IVODManager s_manager = null;
    /**
     * A null value means the list is reloaded from rental_subscription on the next
     * getSubscriptions call. setSubscriptions sets it back to null after rewriting the table.
     */
    private List<String> _subscriptions;
    /**
     * Holds at most one pending expiry timer. updateExpiryTimer cancels the previous timer before
     * it schedules a new one.
     */
    private Timer _expiryTimer;

    /**
     * Creates the three caches and registers the receiver for five actions. _broadcastReceiver is
     * a field initializer, and Java runs those before the constructor body, so the receiver is
     * already non-null when it is registered here.
     */
    private VODManager() {
        _servicesCache = new ConcurrentHashMap<>();
        _categoriesCache = new ConcurrentHashMap<>();
        _assetsCache = new VODAssetCache(200 * 1024);

        final IntentFilter filter = new IntentFilter("account.activate");
        filter.addAction("vod_credit_change");
        filter.addAction("vod_subscription_change");
        filter.addAction("vod_load_complete");
        filter.addAction("enter.foreground");
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, filter);
    }

    /**
     * SQL that creates the local rental tables, each table listed before its indexes because
     * CREATE INDEX needs the table to exist. Every statement uses IF NOT EXISTS, so running the
     * list again leaves existing data alone.
     */
    public static String[] getCreateTableDB() {
        String[] sqlStrings = {
                DB_TABLE_CREATE_RENTAL,
                DB_INDEX_CREATE_RENTAL_PID_PAID,
                DB_INDEX_CREATE_RENTAL_EXPIRES,
                DB_TABLE_CREATE_RENTAL_SUBSCRIPTION,
                DB_INDEX_CREATE_RENTAL_SUBSCRIPTION_CODE,
        };

        return sqlStrings;
    }

    /**
     * Drops the same objects with IF EXISTS, so the list runs without error even when some of them
     * are already gone, including indexes that were removed along with their table.
     */
    public static String[] getDropTableDB() {
        String[] sqlStrings = {
                DB_TABLE_DROP_RENTAL,
                DB_INDEX_DROP_RENTAL_PID_PAID,
                DB_INDEX_DROP_RENTAL_EXPIRES,
                DB_TABLE_DROP_RENTAL_SUBSCRIPTION,
                DB_INDEX_DROP_RENTAL_SUBSCRIPTION_CODE,
        };

        return sqlStrings;
    }

    /**
     * Creates the instance lazily under the class lock, so two threads cannot each build one and
     * register the broadcast receiver twice.
     */
    public synchronized static IVODManager getInstance() {
        if (s_manager == null) {
            s_manager = new VODManager();
        }

        return s_manager;
    }

    /**
     * Returns a new formatter on every call because a SimpleDateFormat holds mutable parse state.
     * It formats as yyyy-MM-dd'T'HH:mm:ss in UTC with the US locale, so the output does not depend
     * on the device's time zone or language.
     */
    public static SimpleDateFormat getPortalDateFormatter() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf;
    }

    @Override
    public void queryPortal() {
        // When VOD is not supported, both the metadata database download and the vod_info rental
        // request are skipped.
        if (_vodSupported) {
            Log.i(TAG, "queryPortal");
            createRequest();
            getVodPortalInfo();
        }
    }

    private void createRequest() {
        // Returns early while a VOD load is already in progress, so repeated foreground events do
        // not start a second download.
        if (SQLiteManagerFactory.getSQLiteManager().isLoadingVOD()) {
            return;
        }

        try {
            IMoxiAccount account = MoxiAccount.activeAccount();
            if (account == null) {
                Log.i(TAG, "No account information (VOD)");
            } else {

                String vodURL = account.getSettingValue("webservice.url.portal.vod.metadata");
                String headEndId = account.getSettingValue("headend.id");
                if (vodURL == null || headEndId == null) {
                    Log.e(TAG, "No portal URL or Head End ID in account information to download VOD");
                } else {
                    // For example, a portal setting U and a headend id H give the URL
                    // "U/1?d_heid=H&v=2". When either setting is missing, only an error is logged.
                    String loadURL = String.format("%s/1?d_heid=%s&v=%s", vodURL, headEndId, VOD_VERSION);
                    // new URL throws MalformedURLException for a malformed setting value. The
                    // catch below logs it and does not retry. The receiver reloads the database
                    // when vod_load_complete arrives.
                    SQLiteManagerFactory.getSQLiteManager().loadVOD(new URL(loadURL));
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error reloading VOD", e);
        }
    }

    @Override
    public synchronized boolean hasVodDb() {
        return _hasVodDb;
    }

    /**
     * Clears the cached build date, version and present flag first, so a database that has
     * disappeared leaves the manager reporting no data.
     */
    public synchronized void loadDb() {
        _infoBuildDate = null;
        _infoVersion = null;
        _hasVodDb = false;

        if (_vodSupported && SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseVOD)) {
            // The flag must be set before the two getters below run, because each of them returns
            // null while the flag is false.
            _hasVodDb = true;

            Calendar buildDate = getInfoBuildDate();
            String dateString = "-unknown-";
            if (buildDate != null) {
                SimpleDateFormat sdf = VODManager.getPortalDateFormatter();
                dateString = sdf.format(buildDate.getTime());
            }
            Log.v(TAG, "VOD build date: " + dateString);
            Log.v(TAG, "VOD schema version: " + getInfoVersion());

            // The cache build is queued on its own thread. buildCaches is synchronized, so it
            // starts only after this method has released the instance lock.
            _executorCaches.execute(new Runnable() {
                public void run() {
                    buildCaches();
                }
            });
        }
    }

    /**
     * Rebuilds both caches from the VOD database. Asset entries are evicted, and each old category
     * is closed before the category map is cleared, so nothing built from the previous database
     * stays reachable through the maps.
     */
    private synchronized boolean buildCaches() {
        _assetsCache.evictAll();

        //! Delete all objects in the categories cache
        for (VODCategory category : _categoriesCache.values()) {
            category.close();
        }
        _servicesCache.clear();
        _categoriesCache.clear();

        Cursor cursor;
        // Services are loaded before categories so that the linking loop below can look up each
        // category's service.
        cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD,
                "SELECT vod_service.service_id AS svc_id, vod_service.type AS svc_type, vod_service.title AS svc_title, vod_service.description AS svc_descr, vod_service.cmm_service_code AS svc_code FROM vod_service");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VODService service = new VODService(cursor);
                _servicesCache.put(service.getIdentity(), service);
            }
            cursor.close();
        }

        // The ORDER BY on ordinal is lost once the rows go into the hash map. getCategoriesBase
        // sorts again with OrdinalSort.
        cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD,
                "SELECT vod_category.category_id AS cat_id, vod_category.name AS cat_name, vod_category.is_leaf AS cat_is_leaf, vod_category.service_id AS cat_service_id, vod_category.parent_id AS cat_parent_id, vod_category.channel_number AS cat_channel_number, vod_category.icon_small AS cat_icon_small, vod_category.icon_medium AS cat_icon_medium, vod_category.full_path AS cat_full_path, vod_category.type AS cat_type, vod_category.query AS cat_query, vod_category.number_assets AS cat_number_assets, vod_category.number_categories AS cat_number_categories, vod_category.seachange_context_id AS cat_seachange_context_id, vod_category.service_type AS cat_service_type, vod_category.ordinal AS cat_ordinal, vod_category.promotion AS cat_promotion FROM vod_category ORDER BY vod_category.ordinal ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VODCategory category = new VODCategory(cursor);
                _categoriesCache.put(category.getIdentity(), category);
            }
            cursor.close();
        }

        //! Connect the tree
        for (VODCategory category : _categoriesCache.values()) {
            // A category whose parent id is empty or not present in the map gets no parent link,
            // so getCategoriesBase treats it as top-level.
            String parentId = category.getParentCategoryId();
            if (!TextUtils.isEmpty(parentId)) {
                VODCategory parentCategory = _categoriesCache.get(parentId);
                if (parentCategory != null) {
                    //! Add the child to the parent
                    category.setParentCategory(parentCategory);
                    parentCategory.addChildCategory(category);
                }
            }

            // If the service id is absent from the services map, this sets the service to null.
            category.setService(_servicesCache.get(category.getServiceId()));
        }

        return true;
    }

    @Override
    public synchronized Calendar getInfoBuildDate() {
        // Without a loaded database, this returns null and runs no query.
        if (!_hasVodDb) {
            return null;
        }

        if(_infoBuildDate == null) {
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD, "SELECT build_date FROM vod_info");
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex("build_date");
                    // When the column is null, the field stays null, so the query runs again on
                    // the next call.
                    if(!cursor.isNull(columnIndex)) {
                        // build_date is stored in seconds. The cast to long before multiplying
                        // avoids int overflow: for example, 3,000,000 s times 1000 gives
                        // 3,000,000,000, which is above the int maximum of 2,147,483,647.
                        int buildDateSeconds = cursor.getInt(columnIndex);
                        Calendar infoBuildDate = new GregorianCalendar();
                        infoBuildDate.setTimeInMillis((long)buildDateSeconds * 1000);
                        _infoBuildDate = infoBuildDate;
                    }
                }

                cursor.close();
            }
        }

        return _infoBuildDate;
    }

    @Override
    public synchronized Integer getInfoVersion() {
        if (!_hasVodDb) {
            return null;
        }

        if(_infoVersion == null) {
            // Same lazy pattern as getInfoBuildDate. Only the first vod_info row is read.
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseVOD, "SELECT version FROM vod_info");
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    _infoVersion = cursor.getInt(cursor.getColumnIndex("version"));
                }

                cursor.close();
            }
        }

        return _infoVersion;
    }

    @Override
    public String getIdentity() {
        // Returns the headend id of the active account, or null when there is no account.
        IMoxiAccount account = MoxiAccount.activeAccount();
        return (account == null) ? null : account.getSettingValue("headend.id");
    }

    //region Portal Info

    private synchronized void processPortalInfo(String data, String responseName, boolean fullUpdate) {
        // Parses a portal reply. A reply that fails to parse returns here, so no rentals,
        // subscriptions or notifications change.
        JSONObject res = null;
        try {
            res = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (res == null) {
            return;
        }

        JSONArray rentals = res.optJSONArray("rentals");
        // This runs even when the reply has no rentals array, so a full update without that key
        // still empties the rental table.
        setRentals(rentals, fullUpdate);

        JSONArray subscriptions = res.optJSONArray("subscriptions");
        // Subscriptions are replaced only when the array is present and non-empty; an empty or
        // missing array keeps the stored list. If parsing fails partway, the IDs collected before
        // the failure are still written.
        if (subscriptions != null && subscriptions.length() > 0) {
            List<String> subscriptionIDs = new ArrayList<>();
            try {
                for (int i = 0; i < subscriptions.length(); i++) {
                    JSONObject object = subscriptions.getJSONObject(i);
                    String subscriptionId = (String)object.get("serviceCode");
                    subscriptionIDs.add(subscriptionId);
                }
            }
            catch (JSONException e) {
                Log.e(TAG, "Error parsing rental subscriptions");
            }
            
            setSubscriptions(subscriptionIDs);
        }
        
        if (responseName.startsWith("vod_remove")) {
            // "vod_remove_".length() is 11, so a request named "vod_remove_A12" yields the asset
            // id "A12" for the notification.
            String assetId = responseName.substring(String.format("%s_", "vod_remove").length());
            Intent intent = new Intent("vod_asset_change");
            intent.putExtra("vod_asset_id", assetId);
            BaseApplication.sendNotification(intent);
        }

        // Sent after every reply that parses, whatever the request. The expiry timer is then
        // re-armed, because the new rows may contain an earlier expiry.
        Intent intent = new Intent("vod_rentals_change");
        BaseApplication.sendNotification(intent);

        updateExpiryTimer();
    }

    /**
     * Marks a rental as ended by writing "0" into expires instead of deleting the row. A row
     * holding 0 drops out of getNextExpiredRental, which filters on expires<>0, and out of
     * getMyRentalCategoryAssets, which needs an expiry later than now.
     */
    private void invalidateRentalWithAssetId(String assetId, String paid, String pid) {
        String sql = "UPDATE OR IGNORE rental SET expires=? WHERE (paid=? AND pid=?) OR asset_id=?";
        Object[] bindArgs = new Object[] {"0", paid, pid, assetId};
        SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, bindArgs);
    }

    private void invalidateRental(IVODRental rental) {
        // A null rental is ignored, so callers may pass a failed lookup without checking it first.
        if (rental != null) {
            invalidateRentalWithAssetId(rental.getIdentity(), rental.getPAID(), rental.getPID());
        }
    }

    /**
     * For a full update, every row is deleted first, so the table mirrors the server's list.
     * Otherwise each rental is upserted by asset_id and other rows stay. One vod_asset_change
     * notification is sent for each rental.
     */
    private synchronized void setRentals(JSONArray rentals, boolean fullUpdate) {
        if (fullUpdate) {
            String sql = "DELETE FROM rental";
            SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, new Object[0]);
        }

        if (rentals == null) {
            return;
        }

        for (int i = 0; i < rentals.length(); i++) {
            JSONObject rental = rentals.optJSONObject(i);

            // org.json's optString returns an empty string for a missing key, so absent fields are
            // stored as '' rather than NULL. getMyRentalCategoryAssets treats an expires of '' as
            // not expired.
            String assetId = rental.optString("assetid");
            String paid = rental.optString("paid");
            String pid = rental.optString("pid");
            String position = rental.optString("position");
            String expires = rental.optString("expires");

            String sql = "INSERT OR REPLACE INTO rental(asset_id,paid,pid,position,expires) VALUES (?,?,?,?,?)";
            Object[] bindArgs = new Object[] {assetId, paid, pid, position, expires};

            SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, bindArgs);

            if (assetId != null) {
                Intent intent = new Intent("vod_asset_change");
                intent.putExtra("vod_asset_id", assetId);
                BaseApplication.sendNotification(intent);
            }
        }
    }

    @Override
    public synchronized List<String> getSubscriptions() {
        if (_subscriptions == null) {
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseLocal, "SELECT service_code FROM rental_subscription");
            if (cursor != null) {
                List<String> subscriptions = new ArrayList<>();
                
                while(cursor.moveToNext()) {
                    String serviceCode = cursor.getString(cursor.getColumnIndex("service_code"));
                    if (serviceCode != null) {
                        subscriptions.add(serviceCode);
                    }
                }

                _subscriptions = subscriptions;
                cursor.close();
            }
        }
        
        return _subscriptions;
    }
    
    private synchronized void setSubscriptions(List<String> subscriptions) {
        // The delete runs outside the transaction below, so it takes effect even if the inserts
        // that follow fail.
        String sql = "DELETE FROM rental_subscription";
        SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, new Object[0]);

        // On null, this returns right after the delete, without resetting the in-memory list or
        // sending a notification.
        if (subscriptions == null) {
            return;
        }
        
        ISQLiteManager manager = SQLiteManagerFactory.getSQLiteManager();
        
        // The inserts are grouped between beginTransaction and endTransaction, and
        // setTransactionSuccessful is reached only when the loop finishes without throwing.
        manager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
        try {
            for (int i = 0; i < subscriptions.size(); i++) {
                String serviceCode = subscriptions.get(i);
                if (serviceCode != null) { 
                    sql = "INSERT OR REPLACE INTO rental_subscription(service_code) VALUES (?)";
                    Object[] bindArgs = new Object[] {serviceCode};
                    manager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, bindArgs);
                }
            }
            manager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
        }
        finally {
            manager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
        }

        // Resetting the cache makes the next getSubscriptions re-read the table. The broadcast
        // reaches this class's own receiver, which sends vod_subscription_update in turn.
        _subscriptions = null;
        Intent intent = new Intent("vod_subscription_change");
        BaseApplication.sendNotification(intent);
    }    
    //endregion

    //region Portal Bookmark Info

    private synchronized void processBookmarkInfo(String data, String responseName) {
        // Parses a bookmark-info reply. If parsing fails, the position is not updated and no
        // notification is sent.
        JSONObject res = null;
        try {
            res = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (res == null) {
            return;
        }

        updateRentalBookmark(res);
        // "vod_bookmark_info".length() + 1 is 18, which skips the prefix and its underscore:
        // "vod_bookmark_info_A12" becomes "A12".
        String assetId = responseName.substring("vod_bookmark_info".length() + 1);
        Intent intent = new Intent("vod_bookmark_change");
        intent.putExtra("vod_asset_id", assetId);

        BaseApplication.sendNotification(intent);
    }
    //endregion

    //region Rental

    private synchronized void updateRentalBookmark(JSONObject res) {
        // optInt returns 0 for a missing key, so a reply without a position sets the stored
        // bookmark to 0.
        String assetId = res.optString("assetid");
        String paid = res.optString("paid");
        String pid = res.optString("pid");
        Integer position = res.optInt("position");

        String sql = "UPDATE OR IGNORE rental SET position=? WHERE (paid=? AND pid=?) OR asset_id=?";
        Object[] bindArgs = new Object[] {position, paid, pid, assetId};

        SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql, bindArgs);
    }

    /**
     * Works through rentals in expiry order. For example, take one rental that expired 10 s ago
     * and one due in 60 s. The first is past, so removeExpiredRental invalidates it and calls back
     * here. The next query finds the 60 s rental and schedules a timer for that moment, and when
     * it fires, this method runs again on the Timer's thread.
     */
    private void updateExpiryTimer() {
        if (_expiryTimer != null) {
            _expiryTimer.cancel();
            _expiryTimer = null;
        }

        VODRental rental = getNextExpiredRental();
        if (rental != null) {
            Calendar expiry = rental.getRentalExpiry();
            // Using <= means an expiry exactly equal to now is removed at once instead of being
            // scheduled.
            if (expiry.getTimeInMillis() <= System.currentTimeMillis()) {
                removeExpiredRental(rental);
            }
            else {
                // A new Timer is created for each schedule, and the cancel above ends the previous
                // timer's thread.
                _expiryTimer = new Timer();
                _expiryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateExpiryTimer();
                    }
                }, expiry.getTime());
            }
        }
    }

    private void removeExpiredRental(IVODRental rental) {
        // The recursion through updateExpiryTimer stops because the invalidated row, now holding
        // expires 0, is excluded from the next getNextExpiredRental query.
        invalidateRental(rental);

        Intent intent = new Intent("vod_rentals_change");
        BaseApplication.sendNotification(intent);
        
        updateExpiryTimer();
    }
    //endregion

    //region Categories

    @Override
    public synchronized List<IVODCategory> getCategories(Context context, IVODFilter filter) {
        // The My Rentals entry comes first, followed by the sorted base categories. The base part
        // is absent while no database is loaded.
        List<IVODCategory> categories = new ArrayList<>();

        IVODCategory myRental = getCategoryMyRentals(context);
        if (myRental != null) {
            categories.add(myRental);
        }

        List<IVODCategory> baseCategories = getCategoriesBase(filter);
        if (baseCategories != null) {
            categories.addAll(baseCategories);
        }

        return categories;
    }

    public IVODCategory getCategoryMyRentals(Context context) {
        // Builds a new category object on each call, titled from a string resource.
        return new VODMyRentalCategory(context.getString(R.string.vod_category_my_rentals));
    }

    private List<IVODCategory> getCategoriesBase(IVODFilter filter) {
        if (!_hasVodDb) {
            return null;
        }

        List<IVODCategory> baseCategories = new ArrayList<>();

        for (VODCategory category : _categoriesCache.values()) {
            // Only categories without a parent are kept. The filter applies only when it is
            // non-null and reports that it filters categories.
            if (category.getParentCategory() == null && (filter == null || !filter.filtersCategories() || filter.acceptsCategory(category))) {
                baseCategories.add(category);
            }
        }

        Collections.sort(baseCategories, VODCategory.OrdinalSort);

        // A single top-level category is replaced by its children
        if (baseCategories != null && baseCategories.size() == 1) {
            // The parent links are cleared on the cached child objects themselves, so from then on
            // those children also report no parent.
            baseCategories = baseCategories.get(0).getChildCategories();
            for (IVODCategory category : baseCategories) {
                category.setParentCategory(null);
            }
        }

        return baseCategories;
    }

    @Override
    public synchronized VODCategory getCategory(String categoryId) {
        // Returns null without a database or an id, and otherwise reads from the cache before the
        // database.
        if (!_hasVodDb || categoryId == null) {
            return null;
        }

        VODCategory category = null;
        category = _categoriesCache.get(categoryId);
        // On a miss the row is read and cached with its service, but it is not linked into the
        // category tree.
        if (category == null) {
            String sql = "SELECT vod_category.category_id AS cat_id, vod_category.name AS cat_name, vod_category.is_leaf AS cat_is_leaf, vod_category.service_id AS cat_service_id, vod_category.parent_id AS cat_parent_id, vod_category.channel_number AS cat_channel_number, vod_category.icon_small AS cat_icon_small, vod_category.icon_medium AS cat_icon_medium, vod_category.full_path AS cat_full_path, vod_category.type AS cat_type, vod_category.query AS cat_query, vod_category.number_assets AS cat_number_assets, vod_category.number_categories AS cat_number_categories, vod_category.seachange_context_id AS cat_seachange_context_id, vod_category.service_type AS cat_service_type, vod_category.ordinal AS cat_ordinal, vod_category.promotion AS cat_promotion FROM vod_category WHERE vod_category.category_id=?";

            String[] selectionArgs = {categoryId};
            // Unlike buildCaches, which queries DatabaseVOD, this single-row lookup goes through
            // DatabaseAll.
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    category = new VODCategory(cursor);
                    // The service is resolved through getServiceForIdentity, which may itself read
                    // and cache the service row.
                    category.setService(getServiceForIdentity(category.getServiceId()));
                    _categoriesCache.put(categoryId, category);
                }

                cursor.close();
            }
        }

        return category;
    }
    //endregion

    //region Services

    @Override
    public VODService getServiceForIdentity(String serviceId) {
        // Not synchronized. It reads and writes only the concurrent services map and runs its own
        // query.
        if (!_hasVodDb || serviceId == null) {
            return null;
        }

        VODService service = _servicesCache.get(serviceId);
        if (service == null) {
            String sql = "SELECT vod_service.service_id AS svc_id, vod_service.type AS svc_type, vod_service.title AS svc_title, vod_service.description AS svc_descr, vod_service.cmm_service_code AS svc_code FROM vod_service WHERE vod_service.service_id=?";

            String[] selectionArgs = {serviceId};
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    service = new VODService(cursor);
                    _servicesCache.put(serviceId, service);
                }

                cursor.close();
            }
        }

        return service;
    }
    //endregion

    //region Assets

    @Override
    public VODAsset checkCacheForAssetId(String assetId) {
        // Returns null on a miss, and callers fetch the asset from the database in that case.
        return _assetsCache.get(assetId);
    }

    @Override
    public void addAssetToCache(VODAsset asset) {
        // Assets are keyed by their identity, and a null asset is ignored.
        if (asset != null) {
            _assetsCache.put(asset.getIdentity(), asset);
        }
    }

    @Override
    public List<IVODAsset> getCategoryAssetsForIds(List<String> assetIds, Calendar currentDate) {
        // Returns null, not an empty list, for missing or empty input. Otherwise it serves cache
        // hits first and loads all misses with one IN query.
        if (!_hasVodDb || assetIds == null || assetIds.size() == 0 || currentDate == null) {
            return null;
        }

        List<IVODAsset> categoryAssets = new ArrayList<>(assetIds.size());
        List<String> assetIdsToFetch = new ArrayList<>();

        for (String assetId : assetIds) {
            VODAsset asset = checkCacheForAssetId(assetId);
            if (asset != null) {
                categoryAssets.add(asset);
            } else {
                assetIdsToFetch.add(assetId);
            }
        }

        // Epoch seconds, the unit of license_end in vod_asset.
        long currentEpochDate = (currentDate.getTimeInMillis() / 1000);

        // Drop cached assets whose license has ended
        Iterator<IVODAsset> iterator = categoryAssets.iterator();
        // The SQL license filter covers only fetched rows, so cached hits are checked here. An
        // asset whose license_end is below now is dropped, matching the SQL condition
        // license_end>=?.
        while (iterator.hasNext()) {
            IVODAsset asset = iterator.next();
            if (asset.getLicenseEnd() < currentEpochDate) {
                iterator.remove();
            }
        }

        if (assetIdsToFetch.size() > 0) {
            // One placeholder per missing id: for example, three misses give "?,?,?". Only
            // placeholders are spliced into the SQL text, and the ids are bound as arguments.
            StringBuilder bindString = new StringBuilder();
            for (int i = 0; i < assetIdsToFetch.size(); i++) {
                if (bindString.length() != 0) {
                    bindString.append(",");
                }
                bindString.append("?");
            }

            StringBuilder sql = new StringBuilder("SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres,rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id IN (${assetIds}) AND vod_asset.license_end>=? ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR");

            CharSequence replaceWhat = "${assetIds}";
            int start = sql.indexOf(replaceWhat.toString());
            sql.replace(start, start + replaceWhat.length(), bindString.toString());

            // The time is appended after the ids so that it binds to the trailing license_end>=?
            // placeholder. With three misses, the arguments are id1, id2, id3 and the time,
            // matching the four placeholders.
            assetIdsToFetch.add(String.valueOf(currentDate.getTimeInMillis() / 1000));
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql.toString(), assetIdsToFetch.toArray(new String[assetIdsToFetch.size()]));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each fetched asset is added to the cache, so the next call for the same id
                    // skips the query.
                    VODAsset asset = new VODAsset(cursor);
                    categoryAssets.add(asset);
                    addAssetToCache(asset);
                }

                cursor.close();
            }
        }

        // Cached hits were added before the fetched rows, so the SQL ORDER BY alone would not
        // order the merged list. This title sort covers all of it.
        Collections.sort(categoryAssets, ProgramBase.TitleSort);

        return categoryAssets;
    }

    @Override
    public List<IVODAsset> getMyRentalCategoryAssets(Calendar currentDate) {
        List<IVODAsset> categoryAssets = null;
        if (!_hasVodDb || currentDate == null) {
            return categoryAssets;
        }

        String sql = "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres,rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) INNER JOIN vod_category ON vod_asset.ref_category_id=vod_category.category_id INNER JOIN vod_service ON vod_category.service_id=vod_service.service_id WHERE (rental.paid IS NOT NULL AND rental.pid IS NOT NULL) AND (rental.expires>? OR rental.expires IS NULL OR rental.expires='') AND vod_asset.license_end>=? AND (vod_service.type<>2 OR vod_service.cmm_service_code IN (SELECT service_code from rental_subscription)) ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR";

        // The same seconds value is bound twice, once for rental.expires and once for license_end.
        String[] selectionArgs = {String.valueOf(currentDate.getTimeInMillis() / 1000),
                String.valueOf(currentDate.getTimeInMillis() / 1000)};
        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
        if (cursor != null) {
            // A non-null cursor gives a list, possibly empty. A null result means there is no
            // database, no date, or no cursor.
            categoryAssets = new ArrayList<>(20);
            while (cursor.moveToNext()) {
                categoryAssets.add(VODAsset.assetFromCursor(cursor, this));
            }

            cursor.close();
        }

        return categoryAssets;
    }

    @Override
    public List<IVODAsset> getCategoryAssets(VODCategory category, Calendar currentDate) {
        if (!_hasVodDb || category == null || currentDate == null) {
            return null;
        }

        List<IVODAsset> categoryAssets = null;

        String[] selectionArgs;

        String query = category.getQuery();
        if (!TextUtils.isEmpty(query)) {
            // The category's query is converted by VODQuery, and only the current time in seconds
            // is bound to it.
            query = VODQuery.convertVirtualAssetQuery(query);
            selectionArgs = new String[]{String.valueOf(currentDate.getTimeInMillis() / 1000)};
        } else {
            query = "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres,rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id IN (SELECT asset_id FROM vod_category_asset_map WHERE category_id=?) AND vod_asset.license_end>=? ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR";

            // The bind order matches the placeholders: the category id for category_id=?, then the
            // time for license_end>=?.
            selectionArgs = new String[] {category.getIdentity(), String.valueOf(currentDate.getTimeInMillis() / 1000)};
        }

        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, query, selectionArgs);
        if (cursor != null) {
            categoryAssets = new ArrayList<>();

            while (cursor.moveToNext()) {
                IVODAsset asset = VODAsset.assetFromCursor(cursor, this);
                categoryAssets.add(asset);
            }

            cursor.close();
        }

        return categoryAssets;
    }

    @Override
    public IVODAsset getAssetForIdentity(String identity) {
        if (!_hasVodDb || identity == null) {
            return null;
        }

        VODAsset asset = null;
        if (identity != null) {
            String sql = "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres,rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id=?";

            String[] selectionArgs = {identity};
            Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    asset = VODAsset.assetFromCursor(cursor, this);
                }

                cursor.close();
            }
        }

        return asset;
    }

    /**
     * Looks up an asset id from its provider ids. pid binds to adi_provider_id and paid binds to
     * adi_provider_asset_id, and only asset_id is read from the first matching row.
     */
    public String getAssetIdWithPid(String pid, String paid) {
        if (!_hasVodDb || pid == null || paid == null) {
            return null;
        }
        
        String assetID = null;

        String sql = "SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres,rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.adi_provider_id=? AND vod_asset.adi_provider_asset_id=?";

        String[] selectionArgs = { pid, paid };
        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
        if (cursor != null) {
            if(cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("asset_id");
                assetID = cursor.getString(columnIndex);
            }

            cursor.close();
        }

        return assetID;
    }

    @Override
    public List<VODResource> getAssetResources(VODAsset asset) {
        // Returns null without a database, an asset or a cursor. An asset that has no resource
        // rows gives an empty list.
        if (!_hasVodDb || (asset == null)) {
            return null;
        }

        List<VODResource> assetResources = null;

        String sql = "SELECT vod_resource.resource_id AS rsc_id, vod_resource.asset_id AS rsc_asset_id, vod_resource.type AS rsc_type, vod_resource.url AS rsc_url, vod_resource.is_hd AS rsc_is_hd, vod_resource.cmm_request_encrypted AS rsc_encrypted, vod_resource.trick_mode_restrict AS rsc_trick_mode_restrict, vod_resource.platforms AS rsc_platforms, vod_resource.audio_type AS rsc_audio_type, vod_resource.bitrate AS rsc_bitrate, vod_resource.geo_restrictions AS rsc_geo_restrict, vod_resource.countries AS rsc_countries, vod_resource.drm_type AS rsc_drum_type FROM vod_resource WHERE vod_resource.asset_id=?";

        String[] selectionArgs = {asset.getIdentity()};
        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
        if (cursor != null) {
            assetResources = new ArrayList<VODResource>();
            while (cursor.moveToNext()) {
                assetResources.add(new VODResource(cursor));
            }

            cursor.close();
        }

        return assetResources;
    }

    @Override
    public VODCastCrew getAssetCastCrew(VODAsset asset) {
        if (!_hasVodDb || (asset == null)) {
            return null;
        }

        VODCastCrew castCrew = null;

        String sql = "SELECT vod_castcredit.appearance_id AS credit_appearance_id, vod_castcredit.title AS credit_title, vod_castcredit.character AS credit_character, vod_castperson.person_id AS person_id, vod_castperson.celebrity_id AS person_celebrity_id, vod_castperson.name_first AS person_name_first, vod_castperson.name_last AS person_name_last FROM vod_castperson INNER JOIN vod_castcredit ON vod_castperson.person_id=vod_castcredit.person_id WHERE vod_castcredit.asset_id=?";

        String[] selectionArgs = {asset.getIdentity()};
        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
        if (cursor != null) {
            // A VODCastCrew is built from the cursor even when it has no rows, so null here means
            // only that there is no database, no asset or no cursor.
            castCrew = new VODCastCrew(cursor);

            cursor.close();
        }

        return castCrew;
    }
    //endregion

    //region Rental

    protected List<VODRental> getInvalidAndExpiredRentals() {
        // Used after each vod_info reply. It selects rentals whose non-null expiry is earlier than
        // now, or rows where vod_asset.asset_id is null.
        if (!_hasVodDb) {
            return null;
        }

        List<VODRental> rentals = null;

        String sql = "SELECT rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM rental JOIN vod_asset ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) WHERE (rental.expires IS NOT NULL AND rental.expires<?) OR vod_asset.asset_id IS NULL";

        String[] selectionArgs = {String.valueOf(GregorianCalendar.getInstance().getTimeInMillis() / 1000)};
        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, selectionArgs);
        if (cursor != null) {
            rentals = new ArrayList<>(1);
            while(cursor.moveToNext()) {
                rentals.add(new VODRental(cursor));
            }

            cursor.close();
        }

        return rentals;
    }

    /**
     * Returns the rental with the earliest expiry, skipping rows whose expiry is null or 0. The 0
     * rows are those already invalidated by invalidateRentalWithAssetId.
     */
    protected VODRental getNextExpiredRental() {
        if (!_hasVodDb) {
            return null;
        }

        VODRental rental = null;

        String sql = "SELECT rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM rental WHERE rental.expires IS NOT NULL AND rental.expires<>0 ORDER BY rental.expires ASC";

        Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, sql, null);
        if (cursor != null) {
            if(cursor.moveToNext()) {
                rental = new VODRental(cursor);
            }

            cursor.close();
        }

        return rental;
    }

    //endregion

    //region Requests

    @Override
    synchronized public void getVodPortalInfo() {
        final String requestName = "vod_info";
        IMoxiAccount account = MoxiAccount.activeAccount();

        // The lookup by name allows only one vod_info request at a time. It also returns when
        // there is no active account.
        if (URLRequest.requestForName(requestName) != null || account == null) {
            return;
        }

        String url = account.getSettingValue("webservice.url.portal.vod.info");
        if (url == null) {
            return;
        }

        // The request URL is the info setting followed by "/1".
        String fullURL = String.format(Locale.US, "%s/1", url);
        if (fullURL == null) {
            return;
        }

        URLRetryPolicy retries = new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
        IVODRentalRequestDelegate requestDelegate = new VODRentalRequestDelegate(this);
        final URLRequest request = new URLRequest(requestName, fullURL.toString(), (String)null, null, requestDelegate, retries);
        // Authentication is added to the request before it is handed to the executor, so it is in
        // place when the request starts.
        account.addAuthentication(request.getRequest(), false);

        _executorRequests.execute(new Runnable() {
            @Override
            public void run() {
                request.start();
            }
        });
    }

    /**
     * Joins the name and identity with an underscore, so "vod_purchase" and "A12" become
     * "vod_purchase_A12". handleResponse strips that prefix back off to recover the asset id.
     */
    private String getRequestName(String name, String identity) {
        return String.format("%s_%s", name, identity);
    }

    @Override
    synchronized public boolean trackActivityForRental(IVODAsset rental, Calendar startTime, Calendar endTime, long startNPT, long stopNPT) {
        // Returns true only when an activity request for this asset is already pending. It returns
        // false otherwise, including after it has started a new request.
        String requestName = getRequestName("vod_track_activity", rental.getIdentity());
        if (URLRequest.requestForName(requestName) != null) {
            return true;
        }

        IMoxiAccount account = MoxiAccount.activeAccount();
        String url = account.getSettingValue("webservice.url.portal.vod.activity");

        // Start and end times are formatted in UTC with the portal pattern. The NPT values and the
        // rating go into the URL through %d.
        String startTimeString = VODManager.getPortalDateFormatter().format(startTime.getTime());
        String endTimeString = VODManager.getPortalDateFormatter().format(endTime.getTime());

        String fullURL = null;

        if (url != null) {
            try {
                // Each text value is URL-encoded, so a title containing spaces or & does not break
                // the query string.
                fullURL = String.format(Locale.US, "%s/1?paid=%s&pid=%s&startTime=%s&assetid=%s&stopTime=%s&startNPT=%d&stopNPT=%d&title=%s&provider=%s&rating=%d",
                        url,
                        URLEncoder.encode(rental.getPAID(), "utf-8"),
                        URLEncoder.encode(rental.getPID(), "utf-8"),
                        startTimeString,
                        URLEncoder.encode(rental.getIdentity(), "utf-8"),
                        endTimeString,
                        startNPT,
                        stopNPT,
                        URLEncoder.encode(rental.getTitle(), "utf-8"),
                        URLEncoder.encode(rental.getProvider(), "utf-8"),
                        rental.getMpaaRating());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "trackActivityForRental", e);
            }

            if (fullURL != null) {
                URLRetryPolicy retries = new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                IVODRentalRequestDelegate requestDelegate = new VODRentalRequestDelegate(this);
                final URLRequest request = new URLRequest(requestName, fullURL.toString(), (String)null, null, requestDelegate, retries);
                MoxiAccount.activeAccount().addAuthentication(request.getRequest(), false);

                _executorRequests.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                });
            }
        }

        return false;
    }

    @Override
    synchronized public boolean purchaseVodAsset(VODAsset asset) {
        // Returns true both when a purchase of this asset is already pending and when there is no
        // active account.
        String requestName = getRequestName("vod_purchase", asset.getIdentity());
        IMoxiAccount account = MoxiAccount.activeAccount();
        if (URLRequest.requestForName(requestName) != null || account == null) {
            return true;
        }

        // For example, with a rental duration of 90 and a run time of 120, an alert is shown,
        // false is returned and no request is sent.
        if (asset.getRentalDuration() < asset.getRunTimeInt()) {
            MoxiSharedPreferences.displayAlert("alert_vod_purchase_window", null);
            return false;
        }

        boolean success = false;
        String url = account.getSettingValue("webservice.url.portal.vod.purchase");
        if (url != null) {
            String fullURL = null;

            try {
                fullURL = String.format(Locale.US, "%s/1?assetid=%s&paid=%s&pid=%s&duration=%d",
                        url,
                        URLEncoder.encode(asset.getIdentity(), "utf-8"),
                        URLEncoder.encode(asset.getPAID(), "utf-8"),
                        URLEncoder.encode(asset.getPID(), "utf-8"),
                        asset.getRentalDuration());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "purchaseVodAset", e);
            }

            if (fullURL != null) {
                URLRetryPolicy retries = new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                IVODRentalRequestDelegate requestDelegate = new VODRentalRequestDelegate(this);
                final URLRequest request = new URLRequest(requestName, fullURL.toString(), (String)null, null, requestDelegate, retries);
                account.addAuthentication(request.getRequest(), false);

                _executorRequests.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                });
                // True means the request was queued, not that the purchase succeeded. The result
                // arrives in handleResponse, which shows an alert on final failure.
                success = true;
            }
        }

        return success;
    }

    @Override
    public boolean isVodAssetPurchaseInProgress(VODAsset asset) {
        String requestName = getRequestName("vod_purchase", asset.getIdentity());
        return (URLRequest.requestForName(requestName) != null);
    }

    @Override
    synchronized public boolean removeVodRental(IVODRental rental) {
        // The local row is invalidated first, so the rental drops out of My Rentals even when a
        // remove request is already pending or there is no account.
        invalidateRental(rental);

        String requestName = getRequestName("vod_remove", rental.getIdentity());
        IMoxiAccount account = MoxiAccount.activeAccount();

        if (URLRequest.requestForName(requestName) != null || account == null) {
            return true;
        }

        boolean success = false;
        String url = account.getSettingValue("webservice.url.portal.vod.remove");
        if (url != null) {
            String fullURL = null;
            try {
                fullURL = String.format(Locale.US, "%s/1?assetid=%s&paid=%s&pid=%s",
                        url,
                        URLEncoder.encode(rental.getIdentity(), "utf-8"),
                        URLEncoder.encode(rental.getPAID(), "utf-8"),
                        URLEncoder.encode(rental.getPID(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (fullURL != null) {
                URLRetryPolicy retries = new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                IVODRentalRequestDelegate requestDelegate = new VODRentalRequestDelegate(this);
                final URLRequest request = new URLRequest(requestName, fullURL.toString(), (String)null, null, requestDelegate, retries);
                account.addAuthentication(request.getRequest(), false);

                success = true;

                _executorRequests.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                });
            }
        }

        return success;
    }

    @Override
    public boolean isVodRentalRemoveInProgress(IVODRental rental) {
        String requestName = getRequestName("vod_remove", rental.getIdentity());
        return (URLRequest.requestForName(requestName) != null);
    }

    @Override
    synchronized public boolean bookmarkVodRental(IVODRental rental, long bookMarkTime) {
        // Sends the playback position to the portal. Its reply takes the general path in
        // handleResponse, as a merge that does not clear the table.
        String requestName = getRequestName("vod_bookmark", rental.getIdentity());
        IMoxiAccount account = MoxiAccount.activeAccount();

        if (URLRequest.requestForName(requestName) != null || account == null) {
            return true;
        }

        boolean success = false;
        String url = account.getSettingValue("webservice.url.portal.vod.bookmark");
        if (url != null) {
            String fullURL = null;
            try {
                // bookMarkTime is sent as the position parameter, formatted with %d.
                fullURL = String.format(Locale.US, "%s/1?assetid=%s&paid=%s&pid=%s&position=%d",
                        url,
                        URLEncoder.encode(rental.getIdentity(), "utf-8"),
                        URLEncoder.encode(rental.getPAID(), "utf-8"),
                        URLEncoder.encode(rental.getPID(), "utf-8"),
                        bookMarkTime);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "bookmarkVodRental", e);
            }

            if (fullURL != null) {
                URLRetryPolicy retries = new URLRetryPolicy(1, 90, 5, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                IVODRentalRequestDelegate requestDelegate = new VODRentalRequestDelegate(this);
                final URLRequest request = new URLRequest(requestName, fullURL.toString(), (String)null, null, requestDelegate, retries);
                account.addAuthentication(request.getRequest(), false);

                _executorRequests.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                });
                success = true;
            }
        }

        return success;
    }

    @Override
    synchronized public boolean updateBookmarkVodRentalInfo(IVODRental rental) {
        boolean success = false;

        // The try covers the whole body, so an encoding failure returns false.
        try {
            String requestName = getRequestName("vod_bookmark_info", rental.getIdentity());
            IMoxiAccount account = MoxiAccount.activeAccount();

            if (URLRequest.requestForName(requestName) != null || account == null) {
                return true;
            }

            String url = account.getSettingValue("webservice.url.portal.vod.bookmarkinfo");
            if (url != null) {
                String fullURL = String.format("%s/1?assetid=%s&paid=%s&pid=%s",
                        url,
                        URLEncoder.encode(rental.getIdentity(), "UTF-8"),
                        URLEncoder.encode(rental.getPAID(), "UTF-8"),
                        URLEncoder.encode(rental.getPID(), "UTF-8")
                );

                URLRetryPolicy retries = new URLRetryPolicy(1, 90, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
                VODRentalRequestDelegate requestDelegate = new VODRentalRequestDelegate(this);
                final URLRequest request = new URLRequest(requestName, fullURL, (String)null, null, requestDelegate, retries);

                account.addAuthentication(request.getRequest(), false);
                _executorRequests.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                });

                success = true;
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "updateBookmarkVodRentalInfo", e);
        }

        return success;
    }

    @Override
    public void handleResponse(IURLRequestDelegate response) {
        // Logs the request name for every response, whether it succeeded or failed.
        Log.i(TAG, String.format("%s response", response.getRequest().getName()));

        // Only a response with no error and status 200 is parsed. Any other status, including
        // other 2xx codes, goes to the failure branch.
        if (response.getError() == null && response.getStatusCode() == 200) {
            StringBuilder responseStrBuilder = new StringBuilder();

            BufferedReader streamReader = null;
            try {
                // The body is read as UTF-8, and its lines are joined without separators. JSON
                // parses the same way, since line breaks between tokens are whitespace.
                streamReader = new BufferedReader(new InputStreamReader(response.getHttpResponse().getEntity().getContent(), "UTF-8"));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
            } catch (IOException e) {
                // If a read fails partway, the partial text is still passed on. A parse failure in
                // the handlers then drops it without changing anything.
                Log.e(TAG, "handleResponse", e);
            } finally {
                if (streamReader != null) {
                    try {
                        streamReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "handleResponse", e);
                    }
                }
            }

            String data = responseStrBuilder.toString();
            String requestName = response.getRequest().getName();

            // The bookmark-info prefix is tested first. Every other name, including vod_bookmark,
            // vod_purchase and vod_track_activity, falls through to processPortalInfo.
            if (requestName.startsWith("vod_bookmark_info")) {
                processBookmarkInfo(data, response.getRequest().getName());
            } else {
                boolean fullUpdate = false;
                // vod_info and vod_remove replies replace the whole rental table, while the other
                // replies merge into it.
                if (requestName.contentEquals("vod_info") || requestName.startsWith("vod_remove")) {
                    fullUpdate = true;
                }

                processPortalInfo(data, response.getRequest().getName(), fullUpdate);

                // After a vod_info reply, each expired or unmatched rental goes through
                // removeVodRental. That call invalidates the row locally and sends a remove
                // request, whose reply is itself a full update.
                if (requestName.startsWith("vod_info")) {
                    List<VODRental> rentalsToRemove = getInvalidAndExpiredRentals();
                    if (rentalsToRemove != null) {
                        for(VODRental rental : rentalsToRemove) {
                            removeVodRental(rental);
                        }
                    }
                }
            }
        }
        else {
            Log.i(TAG, String.format("%s failed to receive vod data: %s", response.getRequest().getName(), (response.getError() != null) ? response.getError().getErrorString() : String.valueOf(response.getStatusCode())));
            // Alerts and notifications wait until the last retry, so screens waiting on an asset
            // or bookmark hear about the failure once.
            if (!response.getRequest().willRetry()) {
                if (response.getRequest().getName().startsWith("vod_purchase")) {
                    MoxiSharedPreferences.displayAlert("alert_vod_purchase_request_failed", null);
                }
                else if (response.getRequest().getName().startsWith("vod_remove")) {
                    MoxiSharedPreferences.displayAlert("alert_vod_remove_request_failed", null);
                }

                String requestName = response.getRequest().getName();
                if (requestName.startsWith("vod_remove")) {
                    // "vod_remove_".length() is 11 and "vod_purchase_".length() is 13, which
                    // leaves only the asset id.
                    String assetId = requestName.substring(String.format("%s_", "vod_remove").length());
                    Intent intent = new Intent("vod_asset_change");
                    intent.putExtra("vod_asset_id", assetId);
                    BaseApplication.sendNotification(intent);
                }
                else if (response.getRequest().getName().startsWith("vod_purchase")) {
                    String assetId = requestName.substring(String.format("%s_", "vod_purchase").length());
                    Intent intent = new Intent("vod_asset_change");
                    intent.putExtra("vod_asset_id", assetId);
                    BaseApplication.sendNotification(intent);
                }
                else if (response.getRequest().getName().startsWith("vod_bookmark_info")) {
                    // A final bookmark-info failure still sends vod_bookmark_change, so whatever
                    // is waiting for the position stops waiting.
                    String assetId = requestName.substring(String.format("%s_", "vod_bookmark_info").length());
                    Intent intent = new Intent("vod_bookmark_change");
                    intent.putExtra("vod_asset_id", assetId);
                    BaseApplication.sendNotification(intent);
                }
            }
        }
    }

    //endregion

    //region Broadcast Receiver

    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes the five registered actions to their handlers. The credit and subscription
            // actions are turned into update notifications for other listeners.
            String action = intent.getAction();
            Log.i(TAG, "onReceive: " + action);

            if (intent.getAction().equals("account.activate")) {
                heedAccountActivate(intent);
            } else if (action.contentEquals("vod_credit_change")) {
                heedCreditChange(intent);
            } else if (action.contentEquals("vod_subscription_change")) {
                heedSubscriptionChange(intent);
            } else if (action.contentEquals("vod_load_complete")) {
                headLoadComplete(intent);
            } else if (intent.getAction().equals("enter.foreground")) {
                heedEnterForeground(intent);
            }
        }
    };

    private void heedAccountActivate(Intent intent) {
        // The flag is read before loadDb and queryPortal because both of them check it.
        _vodSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false);
        loadDb();
        queryPortal();
    }

    private void heedCreditChange(Intent intent) {
        Intent newIntent = new Intent("vod_credit_update");
        BaseApplication.sendNotification(newIntent);
    }

    private void heedSubscriptionChange(Intent intent) {
        Intent newIntent = new Intent("vod_subscription_update");
        BaseApplication.sendNotification(newIntent);
    }

    private void headLoadComplete(Intent intent) {
        // Runs after the metadata download: reloads the database state and caches, then announces
        // vod_db_load_complete. The cache rebuild may still be running on its executor when the
        // announcement goes out.
        loadDb();

        Intent broadcastIntent = new Intent("vod_db_load_complete");
        BaseApplication.sendNotification(broadcastIntent);
    }

    private void heedEnterForeground(Intent intent) {
        // Refreshes the VOD database and rentals each time the app returns to the foreground,
        // provided VOD is supported.
        queryPortal();
    }

    //endregion
}
