/*
 * Models one portal account: it builds a Basic authorization header, sends account.get and
 * account.refresh requests through its own MessageManager, and rebuilds its moxis, settings,
 * streaming devices and station table from each reply. A successful setup writes settings into
 * shared preferences, picks an active moxi, stores streamable and subscribed stations in the local
 * station_attribute table, saves the account configuration and broadcasts account.activate. On
 * failure, setup or handleResponse sets a status code, and displayStatusAlert maps that code to an
 * alert. activate removes the account returned by activeAccount, stores this one on
 * BaseApplication, registers a deauthorize receiver and starts UPnP discovery, whose callbacks
 * attach local addresses to known moxis. deauthorize either posts an unpair request on a
 * background task or clears the account at once.
 */
package com.brivivik.whs.model.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.commands.DeviceResponseDelegate;
import com.brivivik.whs.model.account.commands.StreamDeviceDeleteCommand;
import com.brivivik.whs.model.account.commands.StreamDeviceSetEntitleCommand;
import com.brivivik.whs.model.account.commands.StreamDeviceSetNicknameCommand;
import com.brivivik.whs.model.account.commands.TermsOfServiceResponseDelegate;
import com.brivivik.whs.model.account.commands.TermsValidationCommand;
import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.message.MessageManager;
import com.brivivik.whs.model.message.RCCIncomingMessage;
import com.brivivik.whs.util.RootDeviceChecker;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.ProgramQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.IUpnpDiscoveryDelegate;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.util.network.UpnpDevice;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.preferences.Development;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.util.vodapps.VODAppCatalog;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

public class MoxiAccount implements IMoxiAccount, IURLResponseDelegate, IMessageReceiver, IUpnpDiscoveryDelegate
{
    private static final String TAG = MoxiAccount.class.getSimpleName();
    /**
     * Shared-preference keys used by writeConfiguration to persist the account; checkAccountChange
     * reads the LAST_PORTAL_ID and LAST_ENV pair to decide whether databases must be reset, and
     * the unpair task empties USER and PASS.
     */
    public static final String PREF_ACCOUNT_PORTAL_ID = "account_portal_id";
    public static final String PREF_ACCOUNT_LAST_PORTAL_ID = "account_last_portal_id";
    public static final String PREF_ACCOUNT_ENV = "account_environment";
    public static final String PREF_ACCOUNT_ACTIVE_MOXI = "account_active_moxi";
    public static final String PREF_ACCOUNT_MSO = "account_mso";
    public static final String PREF_ACCOUNT_PAIRED = "account_paired";
    public static final String PREF_ACCOUNT_USER = "account_username";
    public static final String PREF_ACCOUNT_PASS = "account_password";
    public static final String PREF_ACCOUNT_CODE = "account_code";
    public static final String PREF_ACCOUNT_TYPE = "account_type";
    public static final String PREF_ACCOUNT_LAST_ENV = "account_last_environment";

    /**
     * Setting identities looked up in the settings map or in preferences. writeAccountSetting
     * copies only keys without a dot into preferences, so dotted keys such as the vod ones are
     * reachable only through getSettingValue, while dotless ones like the terms-of-service URL are
     * read back from preferences.
     */
    public static final String ACCOUNT_SETTING_HEAD_END_ID = "headend.id";
    public static final String ACCOUNT_SETTING_PORTAL_LOGO_URL = "webservice_url_portal_logo";
    public static final String ACCOUNT_SETTING_PORTAL_LOGOS_URL = "webservice_url_portal_logos";
    public static final String ACCOUNT_SETTING_PORTAL_TERMS_OF_SERVICE = "webservice_url_portal_phone_termsofservice";
    public static final String ACCOUNT_SETTING_PORTAL_EXTERNAL_DVR_URL = "webservice_url_portal_dvr_remotecc";
    public static final String ACCOUNT_SETTING_PORTAL_DVR_REC_URL = "webservice_url_portal_dvr_recordings";
    public static final String ACCOUNT_SETTING_PORTAL_POSTER_ART_URL = "webservice_url_portal_posterart";
    public static final String ACCOUNT_SETTING_PORTAL_GUIDE_URL = "webservice_url_portal_guide";
    public static final String ACCOUNT_SETTING_PORTAL_GUIDE_ID = "guide_identifier";
    public static final String ACCOUNT_SETTING_PORTAL_LOCAL_TZ = "locale_timezone";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_URL = "webservice.url.portal.vod.metadata";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_APPCATALOG_URL = "webservice_url_portal_vod_appcatalog";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_INFO_URL = "webservice.url.portal.vod.info";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_BOOKMARK_INFO_URL = "webservice.url.portal.vod.bookmarkinfo";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_IMAGE_URL = "webservice.url.portal.vod.image";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_PURCHASE_URL = "webservice.url.portal.vod.purchase";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_REMOVE_URL = "webservice.url.portal.vod.remove";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_BOOKMARK_URL = "webservice.url.portal.vod.bookmark";
    public static final String ACCOUNT_SETTING_PORTAL_VOD_ACTIVITY_URL = "webservice.url.portal.vod.activity";
    public static final String ACCOUNT_SETTING_PORTAL_DEVICE_SET_NICKNAME = "webservice_url_portal_phone_setnickname";
    public static final String ACCOUNT_SETTING_PORTAL_DEVICE_DELETE = "webservice_url_portal_phone_removedevice";
    public static final String ACCOUNT_SETTING_PORTAL_DEVICE_ENTITLE = "webservice_url_portal_phone_entitle";
    public static final String ACCOUNT_SETTING_PORTAL_DEVICE_DISENTITLE = "webservice_url_portal_phone_disentitle";

    /**
     * Columns of the station_attribute table in the local database; DB_INSERT binds its eight
     * values positionally in exactly this column order.
     */
    public static final String DB_COLUMN_STATION_ID = "station_id";
    public static final String DB_COLUMN_STREAMABLE = "streamable";
    public static final String DB_COLUMN_STREAM_URL = "stream_url";
    public static final String DB_COLUMN_SUBSCRIBED = "subscribed";
    public static final String DB_COLUMN_PLATFORMS = "platforms";
    public static final String DB_COLUMN_STREAM_WAN_LIVE = "stream_wan_live";
    public static final String DB_COLUMN_STREAM_WAN_INPROGRERESS = "stream_wan_dvr_inprogress";
    public static final String DB_COLUMN_STREAM_WAN_COMPLETE = "stream_wan_dvr_complete";

    /**
     * Up to three decryption keys collected by getEncryptionKeys; their keys contain dots, so they
     * live only in the settings map and never reach preferences.
     */
    public static final String ACCOUNT_SETTING_PORTAL_DECRYPT_KEY1 = "cmap.decrypt.key1";
    public static final String ACCOUNT_SETTING_PORTAL_DECRYPT_KEY2 = "cmap.decrypt.key2";
    public static final String ACCOUNT_SETTING_PORTAL_DECRYPT_KEY3 = "cmap.decrypt.key3";

    public static final String DB_TABLE_NAME = "station_attribute";
    /**
     * station_id is the primary key and also unique with ON CONFLICT IGNORE, so a second insert
     * for the same id is dropped without an error; upsertLocalDB therefore checks for an existing
     * row and uses DB_UPDATE instead of relying on insert.
     */
    private static final String DB_TABLE_CREATE = "CREATE TABLE " + DB_TABLE_NAME + " (" +
            DB_COLUMN_STATION_ID + " TEXT PRIMARY KEY NOT NULL, " +
            DB_COLUMN_STREAMABLE + " INTEGER, " +
            DB_COLUMN_STREAM_URL + " TEXT, " +
            DB_COLUMN_SUBSCRIBED + " INTEGER, " +
            DB_COLUMN_PLATFORMS + " TEXT, " +
            DB_COLUMN_STREAM_WAN_LIVE + " INTEGER, " +
            DB_COLUMN_STREAM_WAN_INPROGRERESS + " INTEGER, " +
            DB_COLUMN_STREAM_WAN_COMPLETE + " INTEGER, " +
            "UNIQUE (" + DB_COLUMN_STATION_ID + ") ON CONFLICT IGNORE)";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;
    /**
     * Eight positional parameters: station id, streamable, stream URL, subscribed, platforms, then
     * the three WAN flags, matching the table's column order.
     */
    public static final String DB_INSERT =
            "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?)";
    /**
     * The station id is the last parameter, bound to the WHERE clause, so updateDB passes it after
     * the seven column values.
     */
    public static final String DB_UPDATE =
            "UPDATE " + DB_TABLE_NAME + " SET " +
                    DB_COLUMN_STREAMABLE + " = ?, " +
                    DB_COLUMN_STREAM_URL + " = ?, " +
                    DB_COLUMN_SUBSCRIBED + " = ?, " +
                    DB_COLUMN_PLATFORMS + " = ?, " +
                    DB_COLUMN_STREAM_WAN_LIVE + " = ?, " +
                    DB_COLUMN_STREAM_WAN_INPROGRERESS + " = ?, " +
                    DB_COLUMN_STREAM_WAN_COMPLETE + " = ? " +
                    "WHERE " + DB_COLUMN_STATION_ID + " = ?";
    public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME;

    /**
     * Sets the subscribed column to NULL on every row while keeping the streaming columns.
     */
    public static final String DB_DELETE_TUNABLE = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_SUBSCRIBED + " = NULL";
    /**
     * Selects by a single station id; upsertLocalDB uses it only to learn whether a row exists.
     */
    public static final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME +
            " WHERE " + DB_COLUMN_STATION_ID + " = ?";


    /**
     * Marker searched for in the locale_timezone setting; the text after its last occurrence is
     * used as the time zone ID.
     */
    private static final String ZONEINFO = "zoneinfo/";
    private String _username;
    private String _password;
    private String _mso;
    /**
     * Keyed by each moxi's identity as addMoxi stores it; setup rebuilds the contents on every
     * account.get reply.
     */
    private ConcurrentHashMap<String, IMoxi> _moxis;
    /**
     * Portal identity joined to the environment name with " - "; stays null until a portal
     * identity is known.
     */
    private String _identity;
    private IPortalEnvironment _environment;
    /**
     * Identity that setup tries first when choosing the active moxi, used only if that moxi is
     * headed.
     */
    private String _lastActiveMoxi;
    /**
     * Rebuilt from _moxis on every successful setup; getSortedHeadedMoxis and moxiWithName read
     * it.
     */
    private List<IMoxi> _headedMoxis;
    /**
     * Cleared by remove; UPnP callbacks then do nothing and getStatus can report
     * ACCOUNT_STATUS_REMOVED.
     */
    private boolean _valid;
    private String _portalIdentity;
    /**
     * Cached moxi that provides recordings; setup resets it when that moxi disappears and
     * getMoxiWithDVR fills it lazily.
     */
    private IMoxi _moxiWithDVR;
    /**
     * Account settings by identity; set to null by remove, after which getSettingValue returns
     * null for every key.
     */
    private Map<String, IValueSetting> _settings;
    /**
     * Mobile settings written to preferences before account settings, and used by
     * removeDeletedPreferences to decide which stored mobile_ keys survive.
     */
    private Map<String, IValueSetting> _mobileSettings;
    /**
     * Decides both the preference prefix and how the authorization header is built, and whether
     * deauthorize sends an unpair request.
     */
    private boolean _paired;
    private BroadcastReceiver _broadcastReceiver;
    /** Set when the portal refused the account, so that the login screen says so. */
    private boolean _refused;
    private UpnpDiscoveryManager _upnpDiscoveryManager;
    /**
     * Together these keep at most one account.refresh request in flight: a call while one runs
     * only sets the pending flag, and handleRefreshSettings sends one more refresh when the reply
     * arrives.
     */
    boolean _refreshSettingsMessageInProgress = false;
    boolean _pendingRefreshSettingsMessage = false;
    private VODAppCatalog _vodAppCatalog;
    /**
     * Streamable stations keyed by tmsid string; emptied at the start of setup and again after
     * commitStreamableAndTunableStations writes them.
     */
    private Map<String, IStationChannel> _streamableStations;
    /**
     * Subscribed station ids; each becomes a tunable, subscribed row when committed.
     */
    private List<String> _subscribedStations;
    /**
     * Snapshot of the moxis taken at the start of setup; whatever is still in it after parsing is
     * removed and deactivated, and it is null outside setup.
     */
    private List<IMoxi> _oldMoxis;
    /**
     * Created in the constructor and nulled by remove; most methods check getMessageQueue for
     * null, which is how replies arriving after removal are ignored.
     */
    IMessageManager _messageQueue;
    /**
     * Ensures category initializers are invoked only on the first activation of this account.
     */
    private boolean _invokedInitializers;
    /**
     * Session value from the response header of the last successful account.get; sent back with
     * later requests by addAuthentication and the unpair task.
     */
    private String _accessCode;
    /**
     * Cached account time zone; clearTimeZone resets it so the next lookup reparses the setting.
     */
    private TimeZone _timezone;
    private String _type;
    /**
     * Devices reported for the account; handleRefreshSettings replaces the list with a new one, so
     * a reference obtained earlier will not see later updates.
     */
    ArrayList<StreamingDevice> _streamingDevices;
    private StreamingDevice _currentStreamingDevice ;
    private ParentalControls _parentalControls;
    private Development _developmentSettings;

    /**
     * "Basic " plus base64 credentials, built once in the constructor and attached to requests by
     * addAuthentication and the unpair task.
     */
    private String _authHeader;

    /**
     * Sends the unpair request off the main thread, then finishes deauthorization in onPostExecute
     * on the main thread. The single Boolean argument is the clearAuth flag passed on to
     * clearAndDeactivateAccount.
     */
    private class SendUnpairCommandTask extends AsyncTask<Boolean, Void, Integer> {
        boolean _clearAuth = true;
        int _result = -1;
        @Override
        protected Integer doInBackground(Boolean... params) {
            // Expects exactly one Boolean argument; deauthorize always passes one.
            _clearAuth = params[0];
            // Without an unpair URL setting no request is sent, the stored credentials are left in
            // place and the result stays -1.
            String unpairURL = getSettingValue("webservice.url.portal.unpair");
            if (unpairURL != null) {
                Log.d(TAG, "To send unpair command: " + unpairURL);
                HttpURLConnection urlConnection = null;
                try {
                    // The endpoint is the setting value with "/1" appended; the headers match
                    // those of addAuthentication, except that Authorization is always included.
                    URL url = new URL(unpairURL + "/1");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Authorization", _authHeader );
                    urlConnection.setRequestProperty("ARRIS_UUID", MoxiDefaults.defaults().UUID());
                    urlConnection.setRequestProperty("ARRIS_SESSION", _accessCode);

                    urlConnection.setRequestProperty("ARRIS_MSO", _mso);
                    if (_type != null) {
                        urlConnection.setRequestProperty("SHAW_SSO_METHOD", _type);
                    }

                    // Any failure while connecting or reading the code is logged and leaves
                    // _result at -1; the connection is closed in every case.
                    urlConnection.connect();
                    _result = urlConnection.getResponseCode();
                } catch (Exception e) {
                    Log.d(TAG, "Unpairing Exception: " + e.getMessage() );

                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // clear up the username and password.
                MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
                // Runs after the request whether it succeeded or not, so the saved credentials are
                // emptied even when the server could not be reached.
                preferences.putString(PREF_ACCOUNT_USER, "");
                preferences.putString(PREF_ACCOUNT_PASS, "");
            }
            // HTTP response code of the unpair request, or -1 if it was not sent or failed
            return _result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d(TAG, "Unpair --> Handling response: " + result);
            // Only HTTP 200 counts as success; the code, or -1, is sent as the event value. Local
            // clean-up follows regardless of what the server answered.
            UsageTracker.getSharedTracker().sendEventWithCategory("setup", "unpairing", result == 200 ? "succeeded" : "failed", result.longValue());
            clearAndDeactivateAccount(_clearAuth);
            super.onPostExecute(result);
        }
    }

    public MoxiAccount()
    {}

    /**
     * Prepares an account for activation. A null portal identity leaves _identity null so
     * setIdentity can fill it later; for portal "abc" in environment "prod" the identity is "abc -
     * prod". A null or empty mso falls back to the default_mso preference.
     */
    public MoxiAccount(String portalIdentity, String username, String password, String mso, IPortalEnvironment environment, String lastActiveMoxi, boolean paired, String type)
    {
        _identity = portalIdentity != null ? getIdentity(portalIdentity, environment) : null;
        _valid = true;

        if (mso == null || mso.length() ==  0)
        {
            MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();
            mso = preferences.getString("default_mso", null);
        }

        // Lowercased with Locale.US so the value does not depend on the device language;
        // getMessageFrom uppercases it again.
        mso = mso.toLowerCase(Locale.US);

        _username = username;
        _password = password;
        _environment = environment;
        _mso = mso;
        _type = type;
        _portalIdentity = portalIdentity;
        _lastActiveMoxi = lastActiveMoxi;
        _moxis = new ConcurrentHashMap<>();
        _headedMoxis = new ArrayList<>();
        _requestStatusCode = 0;
        // Requests sent through this queue name this account as their delegate, so their replies
        // reach handleResponse.
        _messageQueue = new MessageManager(this);
        _paired = paired;
        _settings = new ConcurrentHashMap<>();
        _mobileSettings = new ConcurrentHashMap<>();
        _upnpDiscoveryManager = UpnpDiscoveryManager.getSharedSingleton();
        _vodAppCatalog = new VODAppCatalog();
        _streamableStations = new ConcurrentHashMap<>();
        _subscribedStations  = new ArrayList<>();
        _streamingDevices  = new ArrayList<>();

        // Prefix for account-specific settings
        String prefix = environment.getName();
        // Paired accounts share one prefix per environment; unpaired ones add the username, so
        // environment "prod" and user "ann" give "prod_ann" and each user keeps separate account
        // settings.
        if (!_paired)
        {
            prefix += "_" + _username;
        }
        MoxiSharedPreferences.getInstance().registerCustomPrefix("%%prefix:account%%", prefix);

        _parentalControls = ParentalControls.getInstance();
        _developmentSettings  = Development.getInstance();

        String base64encoded = null;
        // For paired accounts the password holds base64 of raw bytes; those bytes are decoded and
        // placed after "username:" before the whole is encoded again, so the header carries the
        // binary secret and not its base64 text.
        if(paired){

            // Paired accounts carry a base64 encoded binary password
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            try {

                output.write(username.getBytes("UTF-8"));
                output.write(":".getBytes("UTF-8"));
                output.write(Base64.decode(password,Base64.DEFAULT));

                byte[] authHeader = output.toByteArray();

                base64encoded = Base64.encodeToString(authHeader, Base64.NO_WRAP );

            } catch (Exception e) {
                e.printStackTrace();
            }

            _authHeader = "Basic " + base64encoded;

        }
        else {
            // Unpaired accounts use plain Basic credentials: "user:pass" in the default charset,
            // base64 without line wrapping. Example: user "ann" and password "pw" give "Basic
            // YW5uOnB3".
            base64encoded = String .format ( "%s:%s", username, password );
            base64encoded = Base64.encodeToString(base64encoded.getBytes(), Base64.NO_WRAP );
            _authHeader = "Basic " + base64encoded;
        }

    }

    /**
     * Absolute path of the application's private files directory.
     */
    public static String filepath()
    {
        return BaseApplication.getAppContext().getFilesDir().getAbsolutePath();
    }

    /** Send RCC refresh message (create settings list on account)
     */
    public void sendRefreshSettingsMessage()
    {

        // A call while a refresh is outstanding only records that another one is wanted. The
        // request itself asks only for the mobile, mobilesettings and drm keys, with the same
        // retry policy as account.get.
        if (!_refreshSettingsMessageInProgress)
        {
            _pendingRefreshSettingsMessage = false;
            _refreshSettingsMessageInProgress = true;
            String get = "<key>mobile</key>" +
                    "<key>mobilesettings</key>" +
                    "<key>drm</key>";
            // The name must start with account.refresh: handleResponse routes replies by that
            // prefix to handleRefreshSettings instead of the full setup path.
            String requestName = "account.refresh";


            // Nothing is sent once remove has nulled the queue.
            if (_messageQueue != null)
            {

                _messageQueue.message(requestName, "get", 1, get, this,
                        MoxiSharedPreferences.getInstance().getString("message.account.get", "get account"),
                        new URLRetryPolicy(1, 15, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear), true, false, false);

            }

        }
        else
        {
            _pendingRefreshSettingsMessage = true;
        }
    }

    // IMessageReceiver
    public String getMessageTo()
    {
        return "account.%account%";
    }

    // IMessageReceiver
    public String getMessageFrom()
    {
        // The sender is "partner." plus the MSO in upper case; mso "abc" gives "partner.ABC".
        return "partner." + getMso().toUpperCase(Locale.US);
    }


    public IMoxiAccount getAccount(){

        return this;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<StreamingDevice> getStreamingDevices() {return  _streamingDevices ;}
    public StreamingDevice getCurrentStreamingDevice() {return  _currentStreamingDevice; }

    /**
     * Sends the account.get request. Its reply carries devices with their features and the guide,
     * locale, portal URL, proxy, mobile, secure media and drm keys, and handleResponse passes it
     * to setup.
     */
    public void sendInitialMessage()
    {
        if (LogManager.isDebug())
        {
            Log.d(TAG, "sendInitialMessage");
        }

        String get = "<devices>" +
                "<features>true</features>" +
                "</devices>"+
                "<key>guide.identifier</key>" +
                "<key>guide.key</key>" +
                "<key>guide.streamstation</key>" +
                "<key>locale</key>" +
                "<key>webservice.url.portal</key>" +
                "<key>webservice.proxy</key>" +
                "<key>mobile</key>" +
                "<key>mobilesettings</key>" +
                "<key>dg.securemedia</key>" +
                "<key>drm</key>";


        if (_messageQueue != null)
        {
            _messageQueue.message("account.get", "get", 1, get, this,
                    MoxiSharedPreferences.getInstance().getString("message_account_get", "get account"),
                    new URLRetryPolicy(1, 15, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear), true, false, false);


        }


    }


    // Set this account as the account that we're trying to activate
    public void setPendingAccount()
    {
        // These four methods write the pending and active fields on the BaseApplication instance;
        // the static activeAccount and pendingAccount read them back through AccountFactory.
        BaseApplication application = getBaseApplication();
        application._pendingAccount = this;
    }

    public void clearPendingAccount()
    {
        BaseApplication application = getBaseApplication();
        application._pendingAccount = null;
    }

    public void setActiveAccount()
    {
        BaseApplication application = getBaseApplication();
        application._activeAccount = this;
    }

    public void clearActiveAccount()
    {
        BaseApplication application = getBaseApplication();
        application._activeAccount = null;
    }

    /**
     * Requires the application context to be a BaseApplication; any other application class fails
     * the cast with ClassCastException.
     */
    private static BaseApplication getBaseApplication()
    {
        BaseApplication application = ((BaseApplication)BaseApplication.getAppContext());
        return application;
    }


    /**
     * Checks run in priority order. Any status other than 200 means FAILED, except 0 while this is
     * the pending account, which means the reply has not come yet and falls through to
     * AUTHENTICATING. Examples: 7005 gives FAILED even for the active account; 0 on an account
     * that is not pending also gives FAILED; 200 on the valid active account gives ACTIVE.
     */
    public EAccountStatus getStatus()
    {
        EAccountStatus status;
        if (_requestStatusCode != 200 && !(_requestStatusCode == 0 && pendingAccount() == this))
        {
            status =  EAccountStatus.ACCOUNT_STATUS_FAILED;
        }
        else if (pendingAccount() == this)
        {
            status =  EAccountStatus.ACCOUNT_STATUS_AUTHENTICATING;
        }
        else if (!_valid)
        {
            status =  EAccountStatus.ACCOUNT_STATUS_REMOVED;
        }
        else if (MoxiAccount.activeAccount() == this)
        {
            status =  EAccountStatus.ACCOUNT_STATUS_ACTIVE;
        }
        else
        {
            status =  EAccountStatus.ACCOUNT_STATUS_UNKNOWN;
        }

        return status;
    }

    /**
     * Only the first identity sticks, and _portalIdentity changes together with it; the result has
     * the same "portal - environment" form as the constructor's.
     */
    public void setIdentity(String environmentIdentity)
    {
        // Only set identity if not already set
        if (_identity == null)
        {
            _portalIdentity = environmentIdentity;
            _identity = identityForEnvironment(environmentIdentity, _environment);
        }
    }

    public static String identityForEnvironment(String environmentIdentity, IPortalEnvironment environment)
    {
        return String.format("%s - %s", environmentIdentity, environment.getName());
    }

    /**
     * Taking a moxi out of _oldMoxis during setup keeps setup's clean-up loop from removing and
     * deactivating it; outside setup _oldMoxis is null and nothing happens.
     */
    public void reuseMoxi(IMoxi moxi)
    {
        if (_oldMoxis != null)
        {
            _oldMoxis.remove(moxi);
        }
    }

    /**
     * A moxi already stored under the same identity is replaced by the new one.
     */
    public IMoxi addMoxi(String moxiIdentity)
    {
        IMoxi moxi = new Moxi(moxiIdentity, this);
        _moxis.put(moxi.getIdentity(), moxi);
        return moxi;
    }

    /**
     * Synchronized with remove and deauthorize. Does nothing if this is already the active
     * account. Otherwise it removes the previous account, makes this one active and no longer
     * pending, runs the moxi category initializers once, registers a receiver for
     * account.deauthorize and kAuthorizationFailedNotification, enables queue notifications and
     * starts UPnP discovery with this account as the delegate.
     */
    public synchronized void activate()
    {
        Log.i(TAG, "activate");
        if (MoxiAccount.activeAccount() != this)
        {
            // Deactivate old account
            if (MoxiAccount.activeAccount() != null)
            {
                Log.i(TAG, "Removing current active account");
                MoxiAccount.activeAccount().remove();
            }
            // Activate new account
            setActiveAccount();
            if (this == MoxiAccount.pendingAccount())
            {
                // Account is now active, no longer pending
                clearPendingAccount();
            }

            // Runs only on the first activation, for the moxis present at that moment; moxis added
            // later are not initialized from here.
            if (!_invokedInitializers)
            {
                _invokedInitializers = true;
                for (IMoxi moxi : _moxis.values())
                {
                    moxi.invokeCategoryInitializers();
                }

            }
            _broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "onReceive: " + intent.getAction());
                    // remove nulls _broadcastReceiver, so a notification delivered after removal
                    // is ignored.
                    if (_broadcastReceiver != null)
                    {
                        // True only for the authorization-failed action, so
                        // clearAndDeactivateAccount adds the login-failure extras only then; a
                        // plain account.deauthorize resets it to false.
                        _refused = "kAuthorizationFailedNotification".equals(intent.getAction());
                        heedAccountDeauthorize(intent.getExtras());
                    }
                }
            };
            IntentFilter filter = new IntentFilter("account.deauthorize");
            filter.addAction("kAuthorizationFailedNotification");
            BaseApplication.registerNotificationReceiver(_broadcastReceiver, filter);

            if(getMessageQueue() != null ) {
                getMessageQueue().setNotificationReceiverEnabled(true);
            }

            _upnpDiscoveryManager.setDelegate(this);
            _upnpDiscoveryManager.startSearch();
        }
    }

    /**
     * Tears the account down. It marks the account invalid, deactivates the DVR of the DVR moxi,
     * cancels queued messages and disables notifications before dropping the queue. It then
     * empties the moxi, station and device collections, drops settings, unregisters the receiver
     * and shuts down parental controls and development settings. The active account is cleared
     * only if it is still this one.
     */
    public synchronized void remove()
    {
        Log.i(TAG, "remove");
        _valid = false;
        if (_moxiWithDVR != null)
        {
            if (_moxiWithDVR.getDvr() != null)
            {
                _moxiWithDVR.getDvr().deactivate();
            }
            _moxiWithDVR = null;
        }
        if (_messageQueue != null)
        {
            _messageQueue.cancelMessages(true);
            _messageQueue.setNotificationReceiverEnabled(false);
            _messageQueue = null;
        }
        if (_moxis != null)
        {
            _moxis.clear();
        }
        if (_headedMoxis != null)
        {
            _headedMoxis.clear();
        }
        // Set to null rather than emptied, so getSettings returns null and getSettingValue then
        // yields null for every key.
        _settings = null;
        if (_streamableStations != null)
        {
            _streamableStations.clear();
        }
        if (_subscribedStations != null)
        {
            _subscribedStations.clear();
        }

        if (_streamingDevices != null)
        {
            _streamingDevices.clear();
        }

        if (_broadcastReceiver != null)
        {
            BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }

        if (_parentalControls != null)
        {
            _parentalControls.shutdown();
            _parentalControls = null;
        }

        if (_developmentSettings != null)
        {
            _developmentSettings.shutdown();
            _developmentSettings = null;
        }

        if (MoxiAccount.activeAccount() == this)
        {
            Log.i(TAG, "clearing active account");
            clearActiveAccount();
        }
    }

    /**
     * Acts only on the active account. Paired accounts first send the unpair request on a
     * background task, which calls clearAndDeactivateAccount when it finishes; unpaired accounts
     * log out locally at once. clearAuth decides whether the saved portal ID is wiped.
     */
    public synchronized void deauthorize(boolean clearAuth)
    {
        if (this == MoxiAccount.activeAccount())
        {
            if (paired())
            {
                new SendUnpairCommandTask().execute(Boolean.valueOf(clearAuth));
            }
            else {
                UsageTracker.getSharedTracker().sendEventWithCategory("setup", "logout", "succeeded", null);
                clearAndDeactivateAccount(clearAuth);
            }
        }
    }

    /**
     * The saved portal ID is cleared first, then the account is removed and its app cache emptied,
     * then its pending status is dropped. The account.deauthorized broadcast goes out last,
     * carrying login-failure extras only when the portal refused the account.
     */
    private void clearAndDeactivateAccount(boolean clearAuth) {
        if (clearAuth)
        {
            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putString(PREF_ACCOUNT_PORTAL_ID, null);
        }
        remove();

        _vodAppCatalog.clearAppCache();

        // Remove if was pending
        if (this == pendingAccount())
        {
            clearPendingAccount();
        }

        // Broadcast deauthorize
        Intent deauthorized = new Intent("account.deauthorized");
        if (_refused)
        {
            LoginActivity.addLoginFailureIntent(deauthorized);
        }
        BaseApplication.sendNotification(deauthorized);
    }

    /**
     * The broadcast extras are not read; every deauthorize notification clears the saved portal
     * ID.
     */
    private void heedAccountDeauthorize(Bundle extras)
    {
        deauthorize(true);
    }

    /**
     * Compares the saved last portal ID and environment with the current ones. A missing value or
     * any difference resets all databases for the current portal; for example, last environment
     * "prod" and current "test" forces a reset. writeConfiguration then saves the new pair, so the
     * next login with the same pair skips the reset.
     */
    private void checkAccountChange()
    {
        // If portal ID or environment have changed, purge the database.
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        String lastPortalId = prefs.getString(PREF_ACCOUNT_LAST_PORTAL_ID, null);
        String lastAccountEnv = prefs.getString(PREF_ACCOUNT_LAST_ENV, null);
        if (lastPortalId == null ||
                lastAccountEnv == null ||
                !lastPortalId.contentEquals(getPortalIdentity()) ||
                !lastAccountEnv.contentEquals(getEnvironment().getName()))
        {
            if (LogManager.isDebug())
            {
                Log.d(TAG,"Account/environment changed - resetting databases.");
            }

            ISQLiteManager manager = SQLiteManagerFactory.getSQLiteManager();

            manager.resetDatabasesAll(getPortalIdentity());
        }
    }

    /**
     * Parses a refresh reply against the queue's active outgoing message and starts a fresh device
     * list before parsing. Only a clean parse broadcasts account.refresh and
     * streaming_devices_update. Whatever the outcome, while the queue exists the in-flight flag is
     * cleared, the request is removed and any pending refresh is sent.
     */
    private void handleRefreshSettings(IURLRequestDelegate response)
    {
        IMessageManager messageQueue = getMessageQueue();
        if (messageQueue != null)
        {
            if (response.getError() == null)
            {
                byte [] buffer = ((URLDataDelegate)response).getBuffer();
                _streamingDevices = new ArrayList<>();
                IRCCIncomingMessage message = new RCCIncomingMessage(buffer, (IRCCOutgoingMessage) messageQueue.getActiveMessage(),true);

                    IMoxiError error = message.getParserError();
                if (error != null)
                {
                    Log.e(TAG, "Account setup error: " + error.getErrorString());
                }
                if (error == null)
                {
                    BaseApplication.sendNotification(new Intent("account.refresh"));
                    BaseApplication.sendNotification(new Intent("streaming_devices_update"));
                }
            }

            _refreshSettingsMessageInProgress = false;
            if (messageQueue != null)
            {
                messageQueue.removeMessageForRequest(response.getRequest(), false);
            }
            if (_pendingRefreshSettingsMessage)
            {
                sendRefreshSettingsMessage();
            }
        }
    }

    /**
     * Persists the account in shared preferences: portal ID, environment, active moxi if any, MSO,
     * paired flag, credentials, access code and sign-on type, plus the last portal ID and
     * environment that checkAccountChange compares against next time.
     */
    private void writeConfiguration()
    {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        prefs.putString(PREF_ACCOUNT_PORTAL_ID, getPortalIdentity());
        prefs.putString(PREF_ACCOUNT_ENV, getEnvironment().getName());

        if (Moxi.activeMoxi() != null)
        {
            prefs.putString(PREF_ACCOUNT_ACTIVE_MOXI, Moxi.activeMoxi().getIdentity());
        }

        prefs.putString(PREF_ACCOUNT_MSO, getMso());
        prefs.putBoolean(PREF_ACCOUNT_PAIRED, _paired);

        prefs.putString(PREF_ACCOUNT_USER, getUsername());
        prefs.putString(PREF_ACCOUNT_PASS, getPassword());

        // static account settings
        prefs.putString(PREF_ACCOUNT_CODE, _accessCode);
        prefs.putString(PREF_ACCOUNT_TYPE, _type);
        prefs.putString(PREF_ACCOUNT_LAST_PORTAL_ID, getPortalIdentity());
        prefs.putString(PREF_ACCOUNT_LAST_ENV, getEnvironment().getName());

    }

    /**
     * Mobile settings are written first so that account settings with the same key overwrite them.
     * mobile_settings_loaded is broadcast between the two passes and setting_loaded at the end;
     * keys containing a dot are never written.
     */
    private void createSettings()
    {

        IMoxiSharedPreferences defaults = MoxiSharedPreferences.getInstance();

        // Removes stored mobile_ preferences that the new mobile settings no longer contain,
        // before any new values are written.
        removeDeletedPreferences(defaults);

        //write the mobile settings first so they can be overwritten by account settings if needed.
        for (String key : _mobileSettings.keySet())
        {
            writeAccountSetting(defaults, key, _mobileSettings.get(key).getValue());
        }
        BaseApplication.sendNotification(new Intent("mobile_settings_loaded"));

        for (String key : getSettings().keySet())
        {
            writeAccountSetting(defaults, key, getSettingValue(key));
        }

        for (String key : getSettings().keySet())
        {
            if (!key.contains("."))
            {
                String value = getSettingValue(key);
                if (value==null)
                {
                    value = "";
                }
                if (LogManager.isDebug())
                {
                    Log.d(TAG, "Adding account key: "+key+", value size: "+value.length());
                }

                // Only the exact texts "true" and "false" become booleans; a null value has
                // already become an empty string, and every other value is stored as a string.
                if (value.contentEquals("true"))
                {
                    defaults.putBoolean(key, true);
                }
                else if (value.contentEquals("false"))
                {
                    defaults.putBoolean(key, false);
                }
                else
                {
                    defaults.putString(key, value);
                }
            }
        }
        BaseApplication.sendNotification(new Intent("setting_loaded"));

    }

    /**
     * Merges subscribed ids into a copy of the streamable map and marks each one tunable and
     * subscribed; an id with no streamable entry gets a new StationChannel. Example: streamable
     * {A} and subscribed [A, B] give A updated plus a new B. Because the copy is shallow, station
     * objects shared with _streamableStations are changed too.
     */
    private void commitStreamableAndTunableStations()
    {
        Map<String, IStationChannel> accountStations = new HashMap<>(_streamableStations);

        if (_subscribedStations.size() > 0)
        {
            IStationChannel temp;
            for (String tmsid : _subscribedStations)
            {
                temp = accountStations.get(tmsid);
                if (temp == null)
                {
                    temp = new StationChannel(tmsid, 0, 0); // placeholder values
                    temp.setTunable(true);
                    temp.setSubscribed(true);
                    accountStations.put(tmsid, temp);
                }
                else
                {
                    temp.setTunable(true);
                    temp.setSubscribed(true);
                }
            }
        }
        // With no stations at all, the table and both lists are left untouched.
        if (accountStations.size() > 0)
        {
            ISQLiteManager sqlm = SQLiteManagerFactory.getSQLiteManager();

            // setTransactionSuccessful is reached only if every statement ran; endTransaction in
            // finally closes the transaction either way. The table is emptied and refilled inside
            // the same transaction.
            try
            {
                sqlm.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
                deleteLocalDB(sqlm);
                for (IStationBase station : accountStations.values())
                {
                    Log.d(TAG, "writeAccountSettings tmsid="+station.getTmsid()+" tunnable="+station.isTunable()+" subscribed="+station.isSubscribed());
                    upsertLocalDB(sqlm, station);
                }
                sqlm.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }
            finally
            {
                sqlm.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }

            // Both source collections are emptied only after the rows are written.
            _streamableStations.clear();
            _subscribedStations.clear();
        }
    }

    /**
     * Copies one setting into preferences when its key has no dot. "true" and "false" become
     * booleans, null becomes an empty string and anything else is stored as text. Example: key
     * mobile_allow_rooted with value "true" is stored as boolean true, which setup later reads
     * with getBoolean.
     */
    private void writeAccountSetting(IMoxiSharedPreferences defaults, String key, String value)
    {

        if (!key.contains("."))
        {
            if (value==null)
            {
                value = "";
            }
            if (LogManager.isDebug())
            {
                Log.d(TAG, "Adding account key: "+key+", value size: "+value.length());
            }

            if (value.contentEquals("true"))
            {
                defaults.putBoolean(key, true);
            }
            else if (value.contentEquals("false"))
            {
                defaults.putBoolean(key, false);
            }
            else
            {
                defaults.putString(key, value);
            }
        }

    }

    /**
     * Collects every stored key that starts with mobile_ and only then removes, so nothing is
     * deleted while the getAll map is being scanned. A stored key survives only if the new mobile
     * settings contain exactly the same key.
     */
    private void removeDeletedPreferences(IMoxiSharedPreferences defaults)
    {
        Log.d(TAG,"removeDeletedPreferences");
        ArrayList<String> mobileKeys = new ArrayList<>();

        Map<String, ?> keyValues = defaults.getAll();
        for (String key : keyValues.keySet())
        {
            if (key.startsWith("mobile_"))
            {
                Log.d(TAG, "removeDeletedPreferences old pref="+key);
                mobileKeys.add(key);
            }
        }
        Set <String>newKeys = _mobileSettings.keySet();
        Log.d(TAG, "removeDeletedPreferences new settings length="+newKeys.size());
        for(String key: mobileKeys)
        {
            if(!newKeys.contains(key))
            {
                Log.d(TAG,"removing preference"+key);
                defaults.remove(key);
            }
        }
    }

    /**
     * Ignores replies once the queue is gone. Requests whose name starts with account.refresh go
     * to handleRefreshSettings; every other reply is treated as the account.get reply.
     */
    public void handleResponse(IURLRequestDelegate response)
    {
        if (getMessageQueue() != null)
        {
            boolean isAutoRefresh = response.getRequest().getName().startsWith("account.refresh");
            if (isAutoRefresh)
            {
                handleRefreshSettings(response);
            }
            else
            {
                HttpResponse httpResponse = response.getHttpResponse();
                if (response.getError() == null)
                {
                    // On success the reply must carry the session header; its value becomes the
                    // access code sent by addAuthentication and the unpair task.
                    _accessCode =  httpResponse.getFirstHeader("ARRIS_SESSION").getValue();

                    if (LogManager.isDebug())
                    {
                        Log.d(TAG, "current access code received");
                    }

                    byte [] buffer = ((URLDataDelegate)response).getBuffer();
                    // A parse error from setup is recorded as 7005. account.failure is sent
                    // synchronously, and a pending account stops receiving notifications and is no
                    // longer pending.
                    IMoxiError error = setup(buffer);
                    if (error != null)
                    {
                        _requestStatusCode = 7005;
                        BaseApplication.sendNotificationSync(new Intent("account.failure"));
                        if (this == MoxiAccount.pendingAccount())
                        {
                            pendingAccount().getMessageQueue().setNotificationReceiverEnabled(false);
                            clearPendingAccount();
                        }
                    }

                    IMessageManager messageQueue = getMessageQueue();
                    if (messageQueue != null)
                    {
                        messageQueue.removeMessageForRequest(response.getRequest(), false);
                    }
                }
                else
                {
                    // Failures are reported only once no retry is left. A zero HTTP status becomes
                    // 7002, or 7014 when the error code is -1, or 7016 when the error code is
                    // 7016. Example: no HTTP answer and error code -1 give 7014, which
                    // displayStatusAlert shows as a lost connection.
                    if (!response.getRequest().willRetry())
                    {
                        _requestStatusCode = response.getStatusCode();
                        if (_requestStatusCode == 0)
                        {
                            _requestStatusCode = 7002;
                            if (response.getError() != null)
                            {
                                if (response.getError().getErrorCode() == -1 )
                                {
                                    _requestStatusCode = 7014;
                                }
                                else if (response.getError().getErrorCode() == 7016) {
                                    _requestStatusCode = response.getError().getErrorCode();
                                }
                            }
                        }

                        Log.e(TAG, "Account response error: " + _requestStatusCode);

                        BaseApplication.sendNotification(new Intent("account.failure"));

                        if (MoxiAccount.pendingAccount() == this)
                        {
                            IMessageManager pendingMessageQueue = MoxiAccount.pendingAccount().getMessageQueue();
                            if (pendingMessageQueue != null)
                            {
                                pendingMessageQueue.setNotificationReceiverEnabled(false);
                            }
                            clearPendingAccount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the nickname on the first device whose UUID matches; an unknown UUID changes nothing.
     */
    public void mobileNicknameDetected(String nickNameString, String uuid)
    {
        for(StreamingDevice device : _streamingDevices)
        {
            if(device.getUUID().equals(uuid))
            {
                device.setNickname(nickNameString);
                break;
            }
        }
    }

    /**
     * Builds a device from the reported fields, where only the exact text "true" marks it
     * entitled. It is added only if no listed device has the same UUID, so the first entry for a
     * UUID is kept. The current-device check uses the newly built object whether or not it was
     * added.
     */
    public void startMobileDeviceDetection(String identifier, String entitled, String uuid, String devicetype )
    {

        //RCC Detected Mobile Device
        StreamingDevice newDevice = new StreamingDevice();


        newDevice.setEntitled( entitled.equals("true") );
        newDevice.setUUID(uuid);
        newDevice.setType(devicetype);
        newDevice.setInternalId(identifier);

        boolean deviceFound=false;
        for(StreamingDevice device : _streamingDevices)
        {
            if(device.getUUID().equals(uuid))
            {
                deviceFound=true;
                break;
            }
        }

        if(!deviceFound)
        {

            _streamingDevices.add(newDevice) ;
        }

        if ( newDevice.isCurrentDevice()) {
           _currentStreamingDevice = newDevice;
        }

    }

    /**
     * Rebuilds the account from an account.get reply. After a clean parse it writes settings,
     * drops moxis missing from the reply, rebuilds the headed list and picks an active moxi. It
     * then either fails with 403 or 499, or activates that moxi, commits stations, saves the
     * configuration and checks for a rooted device. A parse error is returned to handleResponse;
     * with no queue nothing is parsed and null is returned.
     */
    private IMoxiError setup(byte [] buffer)
    {
        IMoxiError error;
        // Array of currently residing moxis - used if the account.get message
        // does not include a moxi ID present in a moxi on the old list,
        // to make sure that moxi disappears
        _oldMoxis = new ArrayList<>(_moxis.values());

        // Recreate settings and streamable station list
        _streamableStations.clear();
        _subscribedStations.clear();
        _mobileSettings.clear();


        IMessageManager messageQueue = getMessageQueue();
        if (messageQueue != null)
        {

            IRCCIncomingMessage message = new RCCIncomingMessage(buffer, (IRCCOutgoingMessage) messageQueue.getActiveMessage(),true);
            error = message.getParserError();
            if (error != null)
            {
                Log.e(TAG, "Account setup error: " + error.getErrorString());
            }
            if (error == null)
            {
                // Set to 200 before the later checks, which may still overwrite it with 403, 499
                // or 7017.
                _requestStatusCode = 200;

                createSettings();

                ProgramQuery.setup();

                if (_headedMoxis != null)
                {
                    _headedMoxis.clear();
                }

                // When no device is expected, old and current moxis are all discarded, so the
                // active moxi comes from the fallback further down.
                boolean deviceExpected = MoxiDefaults.defaults().deviceExpected();
                if (!deviceExpected)
                {
                    if (_oldMoxis != null)
                    {
                        _oldMoxis.clear();
                    }
                    if (_moxis != null)
                    {
                        _moxis.clear();
                    }

                }
                // Run through the old moxis and remove any moxi not in the new moxi list
                for (IMoxi moxi : _oldMoxis)
                {
                    // Each remaining old moxi loses its map entry, stops being the DVR moxi if it
                    // was, and is deactivated if active.
                    _moxis.remove(moxi.getIdentity());
                    if (moxi == _moxiWithDVR)
                    {
                        _moxiWithDVR = null;
                    }
                    if (moxi.isActive())
                    {
                        moxi.deactivate();
                    }
                }

                // Run through the moxi list and put heads in their own list
                for (IMoxi moxi : _moxis.values())
                {
                    // Set nickname to identity if missing
                    if (moxi.getNickname() == null)
                    {
                        moxi.setNickname(moxi.getIdentity());
                    }
                    if (moxi.isHeaded())
                    {
                        _headedMoxis.add(moxi);
                    }
                    // The first moxi found with a dvr feature becomes the DVR moxi; with several
                    // candidates, map iteration order decides.
                    if (_moxiWithDVR == null)
                    {
                        if (moxi.getFeatures().containsKey("dvr"))
                        {
                            _moxiWithDVR = moxi;
                        }
                    }
                }

                IMoxi activeMoxi = null;

                // first try to make the last active Moxi active
                if (_lastActiveMoxi != null)
                {
                    activeMoxi = _moxis.get(_lastActiveMoxi);
                    if (activeMoxi != null)
                    {
                        // A last-active moxi that is not headed is dropped, so the first headed
                        // moxi is tried instead.
                        if (!activeMoxi.isHeaded())
                        {
                            activeMoxi = null;
                        }
                    }
                }
                if (activeMoxi == null)
                {
                    // try to activate the first headed moxi
                    if (_headedMoxis != null)
                    {
                        if (_headedMoxis.size() >= 1)
                        {
                            activeMoxi = _headedMoxis.get(0);
                        }
                    }
                }
                // With no headed moxi and no device expected, a mobile_dvr_source of "mr" in any
                // case creates an "External" moxi that is also the DVR moxi; any other value,
                // "moxi" by default, uses dummyMoxiOnAccount.
                if (activeMoxi == null)
                {
                    if (!deviceExpected)
                    {
                        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
                        String dvrPrefSource = prefs.getString("mobile_dvr_source", "moxi");

                        if (dvrPrefSource.equalsIgnoreCase("mr"))
                        {
                            activeMoxi = new Moxi("External", this);
                            _moxiWithDVR = activeMoxi;
                        }
                        else
                        {
                            activeMoxi = Moxi.dummyMoxiOnAccount(this);
                        }
                    }
                    else
                    {
                        Log.w(TAG, "no moxi present");
                    }
                }

                // When a device is expected, a missing DVR moxi gives 403, otherwise a missing
                // active moxi gives 499; a headed moxi without a dvr feature therefore gives 403.
                // The alert is shown and a pending account stops listening before account.failure
                // is sent.
                if (deviceExpected && (activeMoxi == null ||_moxiWithDVR == null))
                {
                    _requestStatusCode = (_moxiWithDVR == null) ? 403 : 499;
                    displayStatusAlert();
                    if (MoxiAccount.pendingAccount() == this)
                    {
                        IMessageManager pendingMessageQueue = MoxiAccount.pendingAccount().getMessageQueue();
                        if (pendingMessageQueue != null)
                        {
                            pendingMessageQueue.setNotificationReceiverEnabled(false);
                        }
                        clearPendingAccount();
                    }
                    BaseApplication.sendNotification(new Intent("account.failure"));
                }
                else
                {
                    // Fire preactivate notification prior to activation, so that some initialization can occur.
                    BaseApplication.sendNotification(new Intent("account.preactivate"));

                    // Must run before writeConfiguration, which overwrites the last portal ID and
                    // environment that it compares against.
                    checkAccountChange();
                    activeMoxi.activate();
                    commitStreamableAndTunableStations();
                    writeConfiguration();

                    MoxiSharedPreferences sharedPreferences = MoxiSharedPreferences.getInstance();
                    Boolean allowRootedDevice = sharedPreferences.getBoolean("mobile_allow_rooted", false);

                    // Rooted devices are refused unless mobile_allow_rooted is true. The refusal
                    // sets 7017, shows the alert, sends account.failure and calls
                    // deauthorize(true), which has an effect only if this account is active by
                    // then.
                    if (allowRootedDevice == false && RootDeviceChecker.isDeviceRooted()){
                        _requestStatusCode = 7017;
                        displayStatusAlert();

                       if (MoxiAccount.pendingAccount() == this)
                       {
                           IMessageManager pendingMessageQueue = MoxiAccount.pendingAccount().getMessageQueue();
                           if (pendingMessageQueue != null)
                           {
                                pendingMessageQueue.setNotificationReceiverEnabled(false);
                           }

                           clearPendingAccount();
                       }

                        BaseApplication.sendNotification(new Intent("account.failure"));
                        deauthorize(true);

                    }
                    else {
                        BaseApplication.sendNotification(new Intent("account.activate"));
                    }
                }

            }

            // Discard old moxi list
            _oldMoxis = null;

        }
        else
        {
            // No queue means the account was removed; nothing is parsed and no error is reported.
            error = null;
        }

        return error;
    }

    public void sendTermsCheck()
    {
        Log.i(TAG, "sendTermsCheck");
        TermsOfServiceResponseDelegate delegate = new TermsOfServiceResponseDelegate();
        TermsValidationCommand command = new TermsValidationCommand(delegate);

        command.setOnBlockChangeListener(new TermsValidationCommand.OnBlockChangeListener() {
            @Override
            public void onBlockChange(boolean block, boolean blocked) {
                Log.d(TAG, "onBlockChange " + block + ", " + blocked);
                if (MoxiSharedPreferences.getInstance().getBoolean("pending_accept_mso_terms_of_use", false))
                {
                    MoxiSharedPreferences.getInstance().putBoolean("pending_accept_mso_terms_of_use", false);
                    Intent intent = new Intent("new_mso_terms_of_service");
                    intent.putExtra("EULA_PATH", "file://" + TermsValidationCommand.eulaFilePath());
                    BaseApplication.sendNotification(intent);
                }
            }
        });


        String testTemplate = MoxiSharedPreferences.getInstance().getString(ACCOUNT_SETTING_PORTAL_TERMS_OF_SERVICE, null);
        command.sendTestForMso(_mso, testTemplate);

    }

    /**
     * 0 until a reply arrives and 200 after a good setup. On failure it holds the HTTP status or
     * one of 7002, 7005, 7014, 7016, 7017, 403 or 499; getStatus and displayStatusAlert read it.
     */
    private int _requestStatusCode;
    public int getRequestStatusCode()
    {
        return _requestStatusCode;
    }

    // Returns whether message was displayed
    public boolean displayStatusAlert()
    {
        return displayStatusAlert(_requestStatusCode);
    }

    /**
     * Maps a status to an alert. 401, 490 and 491 show the invalid-account message, or the
     * unpaired message for paired accounts; 7002 chooses between no network and a generic network
     * error; 7017 alerts only if a moxi is active. 7006 shows nothing but still returns true; 0
     * and 200 return false; unknown codes go to URLDataDelegate.displayError.
     */
    public boolean displayStatusAlert(int status)
    {
        boolean displayed = true;
            if (status == 401 || status == 490 || status == 491)
            {
                String userMessage = "alert_invalid_account";
                if (paired())
                {
                    userMessage = "alert_unpaired_error";
                }
                MoxiSharedPreferences.displayAlert(userMessage, null);
            }
            else if (status == 403)
            {
                MoxiSharedPreferences.displayAlert("alert_invalid_account_no_mg", null);
            }
            else if (status == 495)
            {
                MoxiSharedPreferences.displayAlert("alert_max_activated_devices", null);
            }
            else if (status == 496)
            {
                MoxiSharedPreferences.displayAlert("alert_max_activation_operations", null);
            }
            else if (status == 499)
            {
                MoxiSharedPreferences.displayAlert("alert_invalid_account_no_mp", null);
            }
            else if (status == 7002)
            {
                if (!UpnpDiscoveryManager.getSharedSingleton().isNetworkConnected())
                {
                    MoxiSharedPreferences.displayAlert("alert_network_not_available_error", null);
                }
                else {
                    MoxiSharedPreferences.displayAlert("alert_network_error", null, String.valueOf(7002));
                }

            }

            else if (status == 7014)
            {
                MoxiSharedPreferences.displayAlert("alert_network_connection_lost", null);
            }
            else if (status == 7005)
                {
                    MoxiSharedPreferences.displayAlert("alert_portal_parsing_error", null, String.valueOf(7005));
                }
        else if( status == 7017 )
        {
                    if(Moxi.activeMoxi() != null) {
                        MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_rooted_device", null, Moxi.activeMoxi().getMso());
                    }
        }
            else if (status == 7006) {

                // no alert for this status
            }
            else if (status == 0 || status == 200)
            {
                // No error.
                displayed = false;
            }
            else
            {
                URLDataDelegate.displayError(status, null, "account");
            }

        return displayed;
    }

    /**
     * Both static lookups go through AccountFactory instead of reading the BaseApplication fields
     * directly.
     */
    public static IMoxiAccount activeAccount()
    {
        return AccountFactory.activeAccount();
    }

    public static IMoxiAccount pendingAccount()
    {
        return AccountFactory.pendingAccount();
    }

    public void setPortalIdentity(String portalIdentity)
    {
        _portalIdentity = portalIdentity;
    }

    /**
     * Reads shared preferences rather than the settings map, so only keys that were copied there,
     * such as dotless account settings, are found.
     */
    public String valueForSetting(String key)
    {
        return MoxiSharedPreferences.getInstance().getString(key,null);
    }

    /**
     * Missing keys are skipped and the order key1, key2, key3 is kept; with none present the
     * method returns null rather than an empty list. Example: only key2 and key3 set gives a
     * two-element list.
     */
    public List<String> getEncryptionKeys()
    {
        ArrayList<String>keys = new ArrayList<>();

        String key1 = getSettingValue(ACCOUNT_SETTING_PORTAL_DECRYPT_KEY1);
        String key2 = getSettingValue(ACCOUNT_SETTING_PORTAL_DECRYPT_KEY2);
        String key3 = getSettingValue(ACCOUNT_SETTING_PORTAL_DECRYPT_KEY3);

        if (key1!=null)
        {
            keys.add(key1);
        }
        if (key2!=null)
        {
            keys.add(key2);
        }
        if (key3!=null)
        {
            keys.add(key3);
        }

        if (keys.size()==0)
        {
            keys = null;
        }

        return keys;
    }

    // Returns true if the mobile has not sent all issued messages to RCC.
    public boolean anyOutgoingMesssages()
    {
        // The account queue is checked first, then each moxi's queue, stopping at the first that
        // is not empty; the result is false once the account queue is gone.
        boolean anyOutgoingMesssages = false;

        if (_messageQueue != null)
        {

            anyOutgoingMesssages = _messageQueue.getQueue().size() > 0 ? true : false;

            if (!anyOutgoingMesssages)
            {
                for (IMoxi moxi : _moxis.values())
                {
                    anyOutgoingMesssages = moxi.getMessageQueue().getQueue().size() > 0 ? true : false;

                    // No need for full iteration once we find our first message (obviously)
                    if(anyOutgoingMesssages)
                        break;
                }
            }
        }

        return anyOutgoingMesssages;
    }

    public void messageQueueStateChanged()
    {
        // Received unhalt - re-request guide and account settings
        if (getMessageQueue() != null)
        {
            // Only when the queue is no longer halted: the guide is reloaded, a full account.get
            // is sent and the active moxi's DVR is refreshed.
            if (!getMessageQueue().isHalted())
            {
                GuideManager.getInstance().reload();

                sendInitialMessage();

                // Re-send DVR message
                IMoxi activeMoxi = Moxi.activeMoxi();
                if (activeMoxi!=null)
                {
                    activeMoxi.getDvr().refresh();
                }
            }
        }
    }

    /**
     * Compares the first 18 characters of the UUID, ignoring case, with three fixed prefixes.
     * UUIDs of 18 characters or fewer give false, as does any exception, for example a null UUID.
     */
    public static boolean deviceIsAMoxi(UpnpDevice device)
    {
        boolean moxiDevice = false;
        try
        {
            // Moxi devices are recognised by known 18 character UUID prefixes
            if (device.getUuid().length() > 18)
            {


                if ( device.getUuid().substring(0,18).equalsIgnoreCase("1acd26b0-6c19-4dee") ||
                        device.getUuid().substring(0,18).equalsIgnoreCase("fe6bc4cb-1659-42ea") ||
                        device.getUuid().substring(0,18).equalsIgnoreCase("c23e21b9-e14a-45ec"))
                {
                    moxiDevice = true;
                }



            }
        }
        catch (Exception ex)
        {
        }
        return moxiDevice;
    }

    /**
     * Adds identification headers: Authorization unless willGetMws is set, the device UUID, the
     * session access code once known, the MSO, and the sign-on method when a type is set.
     */
    public void addAuthentication( HttpMessage request, boolean willGetMws)
    {

        if ( ! willGetMws ){
            request.addHeader( "Authorization", _authHeader);
        }

        request.addHeader( "ARRIS_UUID", MoxiDefaults.defaults().UUID());

        if(_accessCode != null) {
            request.addHeader( "ARRIS_SESSION",  _accessCode );
        }

        request.addHeader( "ARRIS_MSO",  _mso);

        if ( _type != null ) {
            request.addHeader("SHAW_SSO_METHOD", _type);
        }

    }

    public List<IMoxi> getSortedHeadedMoxis()
    {
        // Uses the collator for the default locale; nicknames are set by then because setup gives
        // every moxi without one its identity.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY); // ignore case, accents

        // Sort with nicknames, without changing the list of heads
        List<IMoxi> moxis = new ArrayList<>(_headedMoxis);

        Collections.sort(moxis, new Comparator<IMoxi>()
        {
            @Override
            public int compare(IMoxi lhs, IMoxi rhs)
            {
                return collator.compare(lhs.getNickname(), rhs.getNickname());
            }
        });

        return moxis;
    }

    /**
     * Keyed by the tmsid string, so a later station with the same id replaces the earlier one.
     */
    public void addStreamableStation(IStationChannel streamingStation)
    {
        _streamableStations.put(streamingStation.getTmsidString(), streamingStation);
    }

    /**
     * True only when the player preference is enabled and the DVR moxi exists and has a
     * transcoder.
     */
    public boolean isStreamingSupported(){

        boolean bMobileSettingsEnabled = MoxiSharedPreferences.getInstance().isPlayerEnabled();
        boolean bTranscoderAvailable = (_moxiWithDVR == null || _moxiWithDVR.getTranscoder() == null) ? false : true;

        if ( bMobileSettingsEnabled && bTranscoderAvailable ) {
            return true;
        }

        return false;
    }//isStreamingSupported

    /**
     * Searches only the headed moxis and needs an exact getName match; a null or empty name
     * returns null.
     */
    public IMoxi moxiWithName(String name)
    {
        if (name!=null && name.length()>0)
        {
            Iterator<IMoxi> moxiIterator = _headedMoxis.iterator();
            IMoxi moxi;
            while (moxiIterator.hasNext())
            {
                moxi = moxiIterator.next();
                if(name.equals(moxi.getName()))
                {
                    return moxi;
                }
            }
        }
        return null;
    }

    /**
     * Duplicates are kept, but the commit uses one map entry per id, so a repeated id still yields
     * a single row.
     */
    public void addSubscribedStation(String tmsid)
    {
        _subscribedStations.add(tmsid);
    }


    /**
     * Same "portal - environment" form as identityForEnvironment.
     */
    private static String getIdentity(String portalIdentity, IPortalEnvironment environment)
    {
        return portalIdentity + " - " + environment.getName();
    }

    // Portal identity combined with the environment name
    public String getIdentity()
    {
        return _identity;
    }


    public String getMso()
    {
        return _mso;
    }

    public void setMso(String mso) {
        _mso = mso;
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }


    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }


    /**
     * Returns the live map; setup and remove change its contents.
     */
    public Map<String, IMoxi> getMoxis()
    {
        return _moxis;
    }

    public IPortalEnvironment getEnvironment()
    {
        return _environment;
    }

    public String getPortalIdentity()
    {
        return _portalIdentity;
    }

    public TimeZone getAccountTimeZone()
    {
        // Computed once and cached. The text after the last "zoneinfo/" is used as the zone ID, so
        // ".../zoneinfo/America/Denver" gives "America/Denver". If the marker is absent,
        // lastIndexOf gives -1 and the text from index 8 onward is used. Unknown IDs resolve to
        // GMT, and without the setting the device default is used.
        if (_timezone == null)
        {
            String tzURL = getSettingValue(ACCOUNT_SETTING_PORTAL_LOCAL_TZ);
            if (tzURL != null)
            {
                int zoneindex = tzURL.lastIndexOf(ZONEINFO);
                String TZitem = tzURL.substring(zoneindex+ZONEINFO.length());

                _timezone =  TimeZone.getTimeZone(TZitem);
                }
                else
                {
                _timezone =  TimeZone.getDefault();
            }

            if (_timezone != null)
            {
                Log.i(TAG,"Account Time Zone ID = " + _timezone.getID());
            }
        }

        return _timezone;
    }

    // Obtain a Moxi with a recording
    public IMoxi getMoxiWithDVR()
    {

        // When nothing is cached, the first moxi whose dvr feature reports version 3 or higher is
        // cached and returned; a value already set by setup or setMoxiWithDVR is returned as it
        // is.
        if (_moxiWithDVR == null)
        {
            for (IMoxi moxi : _moxis.values())
            {
                IDeviceFeature feature = (IDeviceFeature) moxi.getFeatures().get("dvr");
                if (feature!=null)
                {
                    // Only DVR feature version 3 or higher is supported
                    if (feature.getVersion() >= 3)
                    {
                        _moxiWithDVR = moxi;
                        break;
                    }
                }
            }
        }

        if (_moxiWithDVR == null)
        {
            Log.w(TAG, "getMoxiWithDVR: No Moxi with DVR found");
        }

        return _moxiWithDVR;
    }

    public void setMoxiWithDVR(IMoxi moxi)
    {
        _moxiWithDVR = moxi;
    }


    // Headed moxis for the account
    public List<IMoxi> getHeadedMoxis()
    {
        return _headedMoxis;
    }

    public boolean paired()
    {
        return _paired;
    }


    /**
     * Any failure, such as a missing key, a null setting or settings dropped by remove, is logged
     * and gives null.
     */
    public String getSettingValue(String identity)
    {
        String value = null;
        try {
            // get value of key in settings HashMap
            value = getSettings().get(identity).getValue();


        }
        catch (Exception e) {
            Log.w(TAG, "key does not exist on account: " + identity );
        }
        return value;
    }


    /**
     * Returns the live map, or null after remove.
     */
    public Map<String, IValueSetting> getSettings()
    {
        Log.d(TAG, "getSetting");
        return _settings;
    }

    /**
     * Returns the setting previously stored under that identity, or null.
     */
    public IValueSetting addSetting(String identity, IValueSetting setting)
    {
        return _settings.put(identity, setting);
    }

    public IValueSetting addMobileSetting(String identity, IValueSetting setting)
    {
        return _mobileSettings.put(identity, setting);
    }

    public String getAccessCode() {
        return _accessCode;
    }

    public void setAccessCode(String accessCode) {
        this._accessCode = accessCode;
    }

    public String getLastActiveMoxi()
    {
        return _lastActiveMoxi;
    }

    /**
     * Identity that the next setup tries first when choosing the active moxi.
     */
    public void setLastActiveMoxi(String identity)
    {
        _lastActiveMoxi = identity;
    }

    /**
     * Null after remove; callers use that to ignore late replies.
     */
    public IMessageManager getMessageQueue()
    {
        if (_messageQueue == null)
        {
            Log.w(TAG, "getMessageQueue: returning null");
        }
        return _messageQueue;
    }

    public VODAppCatalog getVODAppCatalog()
    {
        return _vodAppCatalog;
    }

    /**
     * Falls back to the device default zone while no account is active.
     */
    public static TimeZone getTimeZone()
    {
        return AccountFactory.activeAccount() == null ? TimeZone.getDefault() : AccountFactory.activeAccount().getAccountTimeZone();
    }

    /**
     * Drops the cached zone so the next lookup reparses the setting; the active account is cast to
     * MoxiAccount.
     */
    public static void clearTimeZone()
    {
        MoxiAccount account = (MoxiAccount)MoxiAccount.activeAccount();
        if (account != null)
        {
            account._timezone = null;
        }
    }


    // IUPnPDiscoveryDelegate
    public void deviceAdded(UpnpDevice device)
    {
        Log.d(TAG, "deviceAdded "+device.getUuid());
        boolean found = false;
        // For a valid account and a recognised UUID, characters 24 to 35, the last 12-character
        // group of a standard 36-character UUID, are compared without case against each moxi
        // identity. Every match gets "host:port" from the device location as its IP address, and
        // usage tracking is told the network is "home".
        if (_valid)
        {
            if (deviceIsAMoxi(device))
            {
                for (IMoxi moxi : _moxis.values())
                {
                    if ( device.getUuid().substring(24,36).equalsIgnoreCase(moxi.getIdentity()) )
                    {
                        String ipAddress = String.format(Locale.ROOT,"%s:%d", device.getLocation().getHost(), device.getLocation().getPort());
                        moxi.setIpAddress(ipAddress);
                        Log.i(TAG, String.format("UPnP device detected: %s - Moxi %s IP: %s", device.getUuid() , moxi.getIdentity(), moxi.getIpAddress()) );
                        found = true;


                        UsageTracker tracker = UsageTracker.getSharedTracker();
                        tracker.updateNetwork("home");

                    }
                }
            }
        }
        if (!found)
        {
            Log.d(TAG, String.format("UPnP device detected: %s - not a Moxi", device.getUuid()));
        }
    }

    // IUPnPDiscoveryDelegate
    public void deviceUpdated(UpnpDevice device)
    {
        // Handled exactly like a new device, so a changed location refreshes the stored address.
        Log.d(TAG, "deviceUpdated "+device.getUuid());
        deviceAdded(device);
    }

    // IUPnPDiscoveryDelegate
    public void deviceRemoved(UpnpDevice device)
    {
        Log.d(TAG, "deviceRemoved "+device.getUuid());
        // Uses the same UUID matching as deviceAdded and clears the IP address of each matching
        // moxi that had one.
        if (_valid)
        {
            if (deviceIsAMoxi(device))
            {
                for (IMoxi moxi : _moxis.values())
                {
                    if ( device.getUuid().substring(24,36).equalsIgnoreCase(moxi.getIdentity()) )
                    {
                        if (moxi.getIpAddress() != null)
                        {
                            Log.i(TAG, String.format("UPnP device removed: %s - Moxi %s IP: %s -> nil", device.getUuid(), moxi.getIdentity(), moxi.getIpAddress()));
                            moxi.setIpAddress(null);

                            int ipsFound = 0;
                            for (IMoxi m : _moxis.values())
                            {
                                if (m.getIpAddress() != null)
                                {
                                    ++ipsFound;
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Each method returns a one-statement array: the table definition or its drop statement.
     */
    public static String[] getCreateTableDB()
    {
        String []statements = {DB_TABLE_CREATE};
        return statements;
    }

    public static String[] getDropTableDB()
    {
        String []statements = {DB_TABLE_DROP};
        return statements;
    }

    /**
     * Looks for the station's row first; a found row is updated, otherwise one is inserted, and a
     * null cursor counts as not found. This is needed because DB_INSERT's OR IGNORE would skip a
     * row that already exists.
     */
    public void upsertLocalDB(ISQLiteManager sqlm, IStationBase streamingStation)
    {
        boolean update = false;
        Cursor cursor = null;

        cursor = sqlm.query(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_SELECT_ALL, new String[] { streamingStation.getTmsidString() });
        if (cursor != null)
        {
            update = cursor.moveToFirst();
            cursor.close();
        }

        if(!update)
        {
            insertDB(sqlm, streamingStation);
        }
        else
        {
            updateDB(sqlm, streamingStation);
        }
    }

    /**
     * Empties the whole table and returns the account identity.
     */
    public String deleteLocalDB(ISQLiteManager sqlm)
    {
        // remove all station attributes
        sqlm.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_DELETE,
                new Object[]{}
        );
        return _identity;
    }

    /**
     * Binds values in the table's column order.
     */
    private void insertDB(ISQLiteManager sqlm, IStationBase streamingStation)
    {
        sqlm.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_INSERT,
                new Object[] {streamingStation.getTmsidString(), streamingStation.getStreamable(), streamingStation.getStreamUrl(false), streamingStation.isSubscribed(), streamingStation.getPlatforms(), streamingStation.getStreamWanLive(), streamingStation.getStreamWanDvrInprogress(), streamingStation.getStreamWanDvrComplete() }
        );
    }

    /**
     * Binds the seven column values and then the station id used in the WHERE clause.
     */
    private void updateDB(ISQLiteManager sqlm, IStationBase streamingStation)
    {
        sqlm.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_UPDATE,
                new Object[] {streamingStation.getStreamable(), streamingStation.getStreamUrl(false), streamingStation.isSubscribed(), streamingStation.getPlatforms(), streamingStation.getStreamWanLive(), streamingStation.getStreamWanDvrInprogress(), streamingStation.getStreamWanDvrComplete(), streamingStation.getTmsidString() }
        );
    }

    /**
     * Each device command reports back through a DeviceResponseDelegate bound to this account.
     */
    public void setStreamDeviceNickname( String nickname, StreamingDevice forDevice ){


        StreamDeviceSetNicknameCommand cmd = new StreamDeviceSetNicknameCommand( nickname, forDevice, new DeviceResponseDelegate(this));

        cmd.deviceSetNickname();
    }

    void setEntitleStreamingDevice( boolean entitled, StreamingDevice forDevice ) {

        StreamDeviceSetEntitleCommand cmd = new StreamDeviceSetEntitleCommand(  entitled, forDevice, new DeviceResponseDelegate(this));
        cmd.deviceSetEntitle();
    }

    /**
     * Passes null as the device to the entitle command.
     */
    @Override
    public void entitleStreamingDevice(){
        setEntitleStreamingDevice( true, null );
    }

    /**
     * Disentitles the given device through the same command with entitled set to false.
     */
    public void disentitleStreamingDevice(StreamingDevice forDevice) {
        setEntitleStreamingDevice( false, forDevice );
    }

    public void deleteStreamingDevice( StreamingDevice forDevice ){

        StreamDeviceDeleteCommand cmd = new StreamDeviceDeleteCommand( forDevice, new DeviceResponseDelegate(this));
        cmd.deviceDelete();
    }

    public void addStreamableStation(String tmsid, Integer streamable, String url){}




}
